package com.ca.intertest.common;

import com.ca.intertest.attributes.Attribute;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.tools.MemberInfo;
import com.ca.intertest.tools.ProtsymMessage;

import java.util.HashMap;

/**
 * A listing member: its name, data set, directory date and time, the date and time of the version
 * wanted, and its directory attributes (name, gt_m_lang, time, gt_m_avr, gt_m_cty, gt_m_plc,
 * gt_m_xa, item_type). The name is kept as the attribute "name".
 */
public class Member {

	/** the member attributes a listing file keeps in its store */
	static final String[] KEYS = { "name", "gt_m_lang", "time", "gt_m_avr", "gt_m_cty", "gt_m_plc", "gt_m_xa", "item_type" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

	/**
	 * The name lives here as "name", so getAttributes() includes it and setName changes it.
	 */
	private final HashMap<String, String> attributes = new HashMap<String, String>();
	private String dsn = ""; //$NON-NLS-1$
	private int date;
	private int time;
	private int selectedDate;
	private int selectedTime;
	private boolean overwrite;
	private boolean monitor;
	private boolean statementTrace;

	public Member() {
		// The name starts as "", so getName() returns "" rather than null.
		setName(""); //$NON-NLS-1$
	}

	/**
	 * A member of a data set listing, as the host lists it.
	 */
	public Member(ProtsymMessage protsym, MemberInfo info) {
		// The attributes are copied first so that the setName below replaces any "name" the host
		// sent.
		attributes.putAll(info.getAttributes());
		setName(info.getMember());
		dsn = protsym.getDSN();
		date = info.getDate();
		time = info.getTime();
	}

	/**
	 * The member a listing file was loaded from: its data set, date, time and attributes come from
	 * the file's store.
	 */
	public Member(debugFile file) {
		ResourceProperty store = file.getStore();
		HashMap<String, String> stored = store.getAttributes();
		// Only the KEYS go into the attributes. The data set, date and time are read into their
		// own fields below.
		for (String key : KEYS) {
			if (stored.containsKey(key))
				attributes.put(key, stored.get(key));
		}
		// The name comes from the file name, overriding any "name" copied from the store.
		setName(decorator.getShortName(file.getResource()));
		dsn = Attribute.getValue("dsn", store).toString(); //$NON-NLS-1$
		date = (Integer) Attribute.getValue("gt_m_jul", store); //$NON-NLS-1$
		time = (Integer) Attribute.getValue("gt_m_tim", store); //$NON-NLS-1$
	}

	public String getName() {
		return attributes.get("name"); //$NON-NLS-1$
	}

	public void setName(String name) {
		attributes.put("name", name); //$NON-NLS-1$
	}

	public String getDsn() {
		return dsn;
	}

	public void setDsn(String dsn) {
		this.dsn = dsn;
	}

	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	/** @return the attribute, or null when the member has none */
	public String getAttribute(String key) {
		return attributes.get(key);
	}

	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public int getDate() {
		return date;
	}

	public int getTime() {
		return time;
	}

	public int getSelectedDate() {
		return selectedDate;
	}

	public void setSelectedDate(int date) {
		selectedDate = date;
	}

	public int getSelectedTime() {
		return selectedTime;
	}

	public void setSelectedTime(int time) {
		selectedTime = time;
	}

	/** @return the directory date and time as text that sorts in time order */
	public String getTimestamp() {
		// Each value is zero-padded to 10 digits, so date 12345 and time 678 give
		// "00000123450000000678". Text order matches time order only for values from 0 to
		// 9999999999.
		return String.format("%010d%010d", date, time); //$NON-NLS-1$
	}

	boolean isOverwrite() {
		return overwrite;
	}

	/**
	 * @param overwrite true when loading replaces an existing listing file as a new one, dropping
	 *            its markers; false keeps them
	 */
	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	boolean isMonitor() {
		return monitor;
	}

	public void setMonitor(boolean monitor) {
		this.monitor = monitor;
	}

	boolean isStatementTrace() {
		return statementTrace;
	}

	public void setStatementTrace(boolean statementTrace) {
		this.statementTrace = statementTrace;
	}
}
