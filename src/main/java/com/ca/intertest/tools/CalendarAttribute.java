package com.ca.intertest.tools;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A date/time attribute. The raw text has the form yyyy-MM-dd HH:mm:ss.
 */
public class CalendarAttribute implements IAttribute
{
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss"; //$NON-NLS-1$

	private final String defaultValue;

	public CalendarAttribute(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/** The raw value (or the default when it is null or empty) as a Calendar; null if it does not parse. */
	@Override
	public Object setValue(String rawValue) {
		// A null or empty value falls back to the default given at construction.
		String raw = (rawValue == null || rawValue.length() == 0) ? defaultValue : rawValue;
		try {
			Calendar cal = Calendar.getInstance();
			// A new formatter is made for each call, since SimpleDateFormat instances are not
			// thread safe.
			cal.setTime(new SimpleDateFormat(FORMAT).parse(raw.trim()));
			return cal;
		} catch (ParseException e) {
			return null;
		}
	}

	/** The value in the local medium date/time format; text that does not parse is returned as it is. */
	@Override
	public String toString(String rawValue) {
		Calendar cal = (Calendar) setValue(rawValue);
		if (cal == null)
			return rawValue == null ? defaultValue : rawValue;
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(cal.getTime());
	}
}
