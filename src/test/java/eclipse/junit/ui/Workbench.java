package eclipse.junit.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/** Helpers that run inside OSGi: wait for the workbench, run blocks on the UI thread, close it. */
public final class Workbench {

	public interface Block {
		void run() throws Throwable;
	}

	private Workbench() {
	}

	/** Runs the block on the UI thread and rethrows what it threw. */
	public static void syncExec(Block block) throws Throwable {
		// A one-slot array carries the throwable out of the lambda, which can neither throw it nor
		// assign a local.
		Throwable[] thrown = new Throwable[1];
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				block.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		if (thrown[0] != null)
			throw thrown[0];
	}

	/** Runs the event loop until no event is pending (call on the UI thread). */
	public static void processEvents() {
		Display display = Display.getCurrent();
		while (display.readAndDispatch()) {
			// dispatch
		}
	}

	public static void awaitWorkbench(Thread thread, long millis) throws Throwable {
		long end = System.currentTimeMillis() + millis;
		while (!PlatformUI.isWorkbenchRunning()) {
			// A dead startup thread means the workbench will never run, so this fails at once
			// instead of waiting out millis.
			if (!thread.isAlive() || System.currentTimeMillis() > end)
				throw new IllegalStateException("the workbench did not start");
			Thread.sleep(50);
		}
		boolean[] ready = new boolean[1];
		while (!ready[0]) {
			if (System.currentTimeMillis() > end)
				throw new IllegalStateException("the workbench window did not open");
			Thread.sleep(50);
			syncExec(() -> {
				IWorkbench wb = PlatformUI.getWorkbench();
				ready[0] = !wb.isStarting() && wb.getActiveWorkbenchWindow() != null
						&& wb.getActiveWorkbenchWindow().getActivePage() != null;
			});
		}
	}

	public static void closeWorkbench() {
		IWorkbench wb = PlatformUI.getWorkbench();
		// The close is queued on the UI thread, and this returns without waiting for it.
		wb.getDisplay().asyncExec(wb::close);
	}
}
