package com.ca.intertest.common;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Sizing of text fields.
 */
public class TextUtil {

	private TextUtil() {
	}

	/**
	 * Sets the width hint of the control's grid data (created if the control has none) to the
	 * width of the given number of average characters of its font.
	 */
	public static void setWidth(Control control, int chars) {
		GC gc = new GC(control);
		int width = Dialog.convertWidthInCharsToPixels(gc.getFontMetrics(), chars);
		// The GC holds a native resource, so it is disposed right after measuring.
		gc.dispose();
		Object layoutData = control.getLayoutData();
		// Existing GridData is reused, so its other settings are kept. Any other kind of layout
		// data is replaced.
		GridData data = (layoutData instanceof GridData) ? (GridData) layoutData : new GridData();
		data.widthHint = width;
		control.setLayoutData(data);
	}

	/**
	 * Sets the width as {@link #setWidth(Control, int)} and limits the text to limit characters.
	 */
	public static void setWidth(Text text, int chars, int limit) {
		// The limit is independent of the width shown.
		text.setTextLimit(limit);
		setWidth(text, chars);
	}
}
