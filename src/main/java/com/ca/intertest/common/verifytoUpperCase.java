package com.ca.intertest.common;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

/**
 * Turns the text typed or pasted into a field to upper case.
 */
public class verifytoUpperCase implements VerifyListener {

	@Override
	public void verifyText(VerifyEvent e) {
		// Replacing e.text changes what is inserted; nothing is ever refused.
		e.text = e.text.toUpperCase();
	}
}
