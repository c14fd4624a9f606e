/*
 * Implements a JUnit Platform LauncherInterceptor. When the eclipse.test.dir property is set, it
 * boots an OSGi framework once per JVM and finds the bundle named by eclipse.test.bundle. It then
 * builds a class loader that tries that bundle's classes first. Each launcher call made through
 * intercept runs with that loader as the thread's context class loader, and the old loader is
 * restored afterwards. When the workbench is enabled, a second thread runs the Eclipse
 * application, and boot waits for it through Workbench helpers reached by reflection. close then
 * shuts down the workbench and the framework.
 */
package eclipse.junit;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.osgi.container.Module;
import org.junit.platform.launcher.LauncherInterceptor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Boots Equinox and the IDE workbench inside Surefire's JVM, and runs test discovery and
 * execution with the plug-in's bundle class loader, so that the tests (target/test-classes, a
 * fragment of the plug-in) run inside OSGi against the running platform.
 */
public class EclipseRuntimeInterceptor implements LauncherInterceptor {

	/**
	 * Also serves as the booted flag. It stays null when the property is absent or boot has not
	 * finished, and intercept then passes calls straight through.
	 */
	private static ClassLoader testLoader;
	/**
	 * Set only when the UI is started, and close uses it to decide whether the workbench must be
	 * closed.
	 */
	private static Thread workbench;

	public EclipseRuntimeInterceptor() {
		// Locks on the class so that several interceptor instances boot the framework only once.
		synchronized (EclipseRuntimeInterceptor.class) {
			if (testLoader == null && System.getProperty("eclipse.test.dir") != null)
				boot();
		}
	}

	private static void boot() {
		try {
			String dir = System.getProperty("eclipse.test.dir");
			// The UI is on unless the property is exactly false.
			boolean ui = !"false".equals(System.getProperty("eclipse.test.workbench"));
			Map<String, String> p = new HashMap<>();
			p.put("osgi.parentClassloader", "app");
			String extra = System.getProperty("eclipse.test.bootdelegation");
			// Boot delegation makes bundles load the JUnit and opentest4j packages, plus any
			// listed in eclipse.test.bootdelegation, from the parent loader, so the tests and the
			// launcher share one copy of those classes.
			p.put("org.osgi.framework.bootdelegation", "org.junit,org.junit.*,org.opentest4j,org.opentest4j.*,org.apiguardian.*"
					+ (extra == null ? "" : "," + extra));
			p.put("osgi.compatibility.bootdelegation", "false");
			// Keeps the framework running after the application returns, so close decides when it
			// ends.
			p.put("osgi.noShutdown", "true");
			p.put("eclipse.consoleLog", "true");
			if (!ui)
				p.put("eclipse.application.launchDefault", "false");
			EclipseStarter.setInitialProperties(p);
			// Uses the configuration and workspace folders under eclipse.test.dir, with a clean
			// start and logging to the console.
			BundleContext ctx = EclipseStarter.startup(new String[] { "-configuration",
					new File(dir, "configuration").toURI().toString(), "-data", new File(dir, "workspace").getPath(),
					"-clean", "-consoleLog" }, null);
			String name = System.getProperty("eclipse.test.bundle");
			Bundle host = null;
			// If several bundles share the name, the last one found is used.
			for (Bundle b : ctx.getBundles())
				if (name.equals(b.getSymbolicName()))
					host = b;
			if (host == null)
				throw new IllegalStateException("bundle " + name + " is not installed");
			// Resolves every bundle, then reports each one still only INSTALLED with the
			// resolver's explanation. Boot carries on after printing.
			ctx.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(null);
			for (Bundle b : ctx.getBundles())
				if (b.getState() == Bundle.INSTALLED) {
					Module m = b.adapt(Module.class);
					System.err.println("[eclipse.junit] NOT RESOLVED " + b + ": "
							+ m.getContainer().resolve(List.of(m), false).getResolutionReportMessage(m.getCurrentRevision()));
				}
			ClassLoader bundleLoader = host.adapt(BundleWiring.class).getClassLoader();
			// The Workbench class must be defined by the bundle's own loader, not found through
			// its parent. That shows the test classes are attached to the bundle.
			if (bundleLoader.loadClass("eclipse.junit.ui.Workbench").getClassLoader() != bundleLoader)
				throw new IllegalStateException("the test fragment (target/test-classes) is not attached to " + name);
			testLoader = new BundleFirstClassLoader(bundleLoader, EclipseRuntimeInterceptor.class.getClassLoader());
			if (ui) {
				String display = System.getenv("DISPLAY");
				// For a display such as :1.0, it waits up to 150 × 100 ms, which is 15 s, for the
				// socket /tmp/.X11-unix/X1 to appear.
				if (display != null && display.startsWith(":")) {
					File socket = new File("/tmp/.X11-unix/X" + display.substring(1).split("\\.")[0]);
					for (int i = 0; i < 150 && !socket.exists(); i++)
						Thread.sleep(100);
				}
				// EclipseStarter.run runs the application and returns only when it ends, so it
				// gets its own thread.
				workbench = new Thread(() -> {
					try {
						EclipseStarter.run(null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}, "eclipse-workbench");
				workbench.start();
				// Waits up to 120,000 ms. The method is called by reflection so that Workbench
				// comes from the bundle loader, not this class's loader.
				helper("awaitWorkbench", Thread.class, long.class).invoke(null, workbench, 120_000L);
			}
		} catch (Throwable e) {
			System.err.println("[eclipse.junit] could not start the Eclipse runtime: " + e);
			throw new IllegalStateException(e);
		}
	}

	private static Method helper(String name, Class<?>... types) throws Exception {
		// Looks up a public static method on the Workbench class from the test loader. Callers
		// invoke it with a null target.
		return testLoader.loadClass("eclipse.junit.ui.Workbench").getMethod(name, types);
	}

	@Override
	public <T> T intercept(Invocation<T> invocation) {
		if (testLoader == null)
			return invocation.proceed();
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		// The old context loader is kept and restored in finally, even when proceed throws.
		t.setContextClassLoader(testLoader);
		try {
			return invocation.proceed();
		} finally {
			t.setContextClassLoader(old);
		}
	}

	@Override
	public void close() {
		try {
			if (workbench != null) {
				// The workbench is closed first, then the code waits up to 30 s for its thread,
				// and only then shuts the framework down.
				helper("closeWorkbench").invoke(null);
				workbench.join(30_000);
			}
			if (testLoader != null)
				EclipseStarter.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Bundle first for classes, Surefire's loader for resources (junit-platform.properties, services). */
	static class BundleFirstClassLoader extends ClassLoader {
		/**
		 * The plug-in's bundle class loader, which is asked first for each class.
		 */
		private final ClassLoader bundle;

		BundleFirstClassLoader(ClassLoader bundle, ClassLoader parent) {
			super(parent);
			this.bundle = bundle;
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			try {
				// The bundle is tried first, and the parent is asked only when the bundle cannot
				// find the class. Resource lookup is not overridden, so resources come from the
				// parent.
				return bundle.loadClass(name);
			} catch (ClassNotFoundException e) {
				return super.loadClass(name, resolve);
			}
		}
	}
}
