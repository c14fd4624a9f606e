import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts the workbench for start.sh (run as a source file on the class path of org.eclipse.osgi) and
 * ends the JVM when it closes: EclipseStarter.main keeps the framework running after File > Exit.
 */
public class Start {
	public static void main(String[] args) throws Exception {
		Object result = EclipseStarter.run(args, null);
		// The workbench's exit code when it returns an Integer; any other result exits with 0.
		System.exit(result instanceof Integer ? (Integer) result : 0);
	}
}
