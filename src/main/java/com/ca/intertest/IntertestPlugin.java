package com.ca.intertest;

import java.util.Random;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.BundleContext;

/**
 * The activator of the plug-in: holds the shared instance, the configuration-scope preference
 * store, the image registry and the preference defaults of both scopes.
 */
public class IntertestPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.ca.intertest"; //$NON-NLS-1$

	private static IntertestPlugin plugin;
	private static ScopedPreferenceStore configurationStore;
	private static final Random uids = new Random();

	public IntertestPlugin() {
		// The framework creates the activator once; the static accessors read this instance.
		plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The default scope is not persisted, so these defaults are set again on every start.
		IEclipsePreferences defaults = DefaultScope.INSTANCE.getNode(PLUGIN_ID);
		// configuration scope (servers)
		defaults.put("DEFAULT_SERVER_PORT", "8080"); //$NON-NLS-1$
		defaults.putBoolean("DEFAULT_SERVER_SAVE_PASSWD", false); //$NON-NLS-1$
		defaults.put("DEFAULT_SERVER_PROTOCOL", "HTTP"); //$NON-NLS-1$
		defaults.putInt("DEFAULT_SERVER_REFRESH_TIME", 60); //$NON-NLS-1$
		defaults.putInt("DEFAULT_SERVER_CONNECT_TIMEOUT", 10000); //$NON-NLS-1$
		defaults.putInt("DEFAULT_SERVER_RESPONSE_TIMEOUT", 30000); //$NON-NLS-1$
		defaults.put("DEFAULT_SERVER_JCL_FILENAME", "jcl/server.jcl"); //$NON-NLS-1$
		defaults.put("DEFAULT_SERVER_FILE_NAME", "servers.xml"); //$NON-NLS-1$
		defaults.put("bookshelf.CICS", ""); //$NON-NLS-1$
		defaults.put("bookshelf.BATCH", ""); //$NON-NLS-1$
		// instance scope (PreferencePage)
		defaults.putInt("PROTSYM.MAX_MRU", 10); //$NON-NLS-1$
		defaults.putBoolean("MRU_CLEAR", false); //$NON-NLS-1$
		defaults.putInt("CORE_MEMLENGTH", 256); //$NON-NLS-1$
		defaults.putBoolean("logging", false); //$NON-NLS-1$
		defaults.putBoolean("addrsize", false); //$NON-NLS-1$
		defaults.putBoolean("SIZE_CLEAR", false); //$NON-NLS-1$
		defaults.putInt("DATAVIEW_ASM_VAR_DEFAULT_LENGTH", 32); //$NON-NLS-1$
		defaults.putBoolean("EXIT_WITHOUT_CONFIRMATION", false); //$NON-NLS-1$
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// The store exists only after getConfigurationPreferences was called; otherwise there is
		// nothing to save.
		if (configurationStore != null)
			configurationStore.save();
		// Saved before the bundle stops, while it is still active.
		super.stop(context);
	}

	public static IntertestPlugin getDefault() {
		return plugin;
	}

	/** The configuration-scope store shared by every workspace of this installation. */
	public static synchronized IPreferenceStore getConfigurationPreferences() {
		// Created lazily under the class lock, so concurrent callers share one store.
		if (configurationStore == null)
			configurationStore = new ScopedPreferenceStore(ConfigurationScope.INSTANCE, PLUGIN_ID);
		return configurationStore;
	}

	/** The plug-in's state location. */
	public static IPath getLocation() {
		return plugin.getStateLocation();
	}

	/** A new non-negative session id. */
	public static int generateUID() {
		// The bound keeps ids in 0 to Integer.MAX_VALUE - 1. They are random, not counted, so two
		// ids can be equal.
		return uids.nextInt(Integer.MAX_VALUE);
	}

	/** Brings the error log forward before an error is shown; may be called from any thread. */
	public static void startErrorLog() {
		// asyncExec runs the block on the UI thread and does not wait, so the view opens later and
		// callers on other threads never block.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				try {
					// Any failure here is swallowed: no window, no page or no view. The error is
					// still shown.
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
							.showView("org.eclipse.pde.runtime.LogView"); //$NON-NLS-1$
				} catch (Exception e) {
					// no error log view in this installation
				}
			}
		});
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/** True when this user may change the shared configuration of the installation. */
	public boolean isAdmin() {
		// A read-only configuration area means this user cannot change the shared settings.
		return !Platform.getConfigurationLocation().isReadOnly();
	}

	/** True when the installation was started in administrator mode. */
	public boolean isOldAdmin() {
		// Read from the framework or system properties. An absent value, or anything but "true" in
		// any case, gives false.
		return Boolean.parseBoolean(getBundle().getBundleContext().getProperty("com.ca.intertest.admin")); //$NON-NLS-1$
	}

	@Override
	protected void initializeImageRegistry(ImageRegistry reg) {
		String[] keys = { "BANNER_ICON_BREAKPOINT", "BANNER_ICON_NEW_ITEM", "CICS_ICON_32", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"BATCH_ICON_32", "MONITOR_ON_ICON", "MONITOR_OFF_ICON" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Each key names its file, e.g. CICS_ICON_32 gives icons/cics_icon_32.png.
		for (String key : keys)
			reg.put(key, getImageDescriptor("icons/" + key.toLowerCase() + ".png")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
