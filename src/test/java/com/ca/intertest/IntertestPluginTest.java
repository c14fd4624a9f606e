/*
 * Checks that the plugin bundle is active and that its configuration store serves the expected
 * defaults. These are protocol HTTP, port 8080, no saved password and a 30000 response timeout,
 * and the bundle must contain the JCL file named by the preference.
 */
package com.ca.intertest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

class IntertestPluginTest {

	@Test
	void bundleStartsAndServesConfigurationDefaults() throws Exception {
		IPreferenceStore store = IntertestPlugin.getConfigurationPreferences();
		assertEquals(Bundle.ACTIVE, Platform.getBundle("com.ca.intertest").getState());
		assertEquals("HTTP", store.getString("DEFAULT_SERVER_PROTOCOL"));
		assertEquals(8080, store.getInt("DEFAULT_SERVER_PORT"));
		assertFalse(store.getBoolean("DEFAULT_SERVER_SAVE_PASSWD"));
		// getDefaultInt reads the registered default, not a value a user may have changed.
		assertEquals(30000, store.getDefaultInt("DEFAULT_SERVER_RESPONSE_TIMEOUT"));
		// the default JCL named by the preference ships in the bundle
		assertNotNull(IntertestPlugin.getDefault().getBundle()
				.getEntry(store.getDefaultString("DEFAULT_SERVER_JCL_FILENAME")).openStream().read());
	}
}
