package com.ca.intertest.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;

class LoggerTest {

	@Test
	void hostLevelsMapToSeverities() {
		// Host levels: 0 is information, 2 and 4 are warnings, and 8 and above are errors.
		assertEquals(IStatus.INFO, Logger.getSeverity(0));
		assertEquals(IStatus.WARNING, Logger.getSeverity(2));
		// level 4 is a host warning, so IStatus.ERROR (also 4) is logged as a warning too
		assertEquals(IStatus.WARNING, Logger.getSeverity(IStatus.ERROR));
		assertEquals(IStatus.ERROR, Logger.getSeverity(8));
		assertEquals(IStatus.ERROR, Logger.getSeverity(32));
	}
}
