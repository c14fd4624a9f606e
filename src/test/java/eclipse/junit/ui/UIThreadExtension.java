/*
 * Before-all and after-all methods and test-class constructors are not overridden, so they run on
 * the thread that calls them. Each overridden hook hands its invocation to onUI.
 */
package eclipse.junit.ui;

import java.lang.reflect.Method;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;

/** Sends test, template, before-each and after-each invocations through {@link Workbench#syncExec}. */
public class UIThreadExtension implements InvocationInterceptor {

	private static <T> T onUI(Invocation<T> invocation) throws Throwable {
		// A one-element array carries the result out of the lambda, since the lambda cannot assign
		// to a local variable. The unchecked cast returns whatever proceed produced.
		Object[] result = new Object[1];
		Workbench.syncExec(() -> result[0] = invocation.proceed());
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	@Override
	public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
			ExtensionContext extension) throws Throwable {
		onUI(invocation);
	}

	@Override
	public void interceptTestTemplateMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
			ExtensionContext extension) throws Throwable {
		onUI(invocation);
	}

	@Override
	public void interceptBeforeEachMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
			ExtensionContext extension) throws Throwable {
		onUI(invocation);
	}

	@Override
	public void interceptAfterEachMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
			ExtensionContext extension) throws Throwable {
		onUI(invocation);
	}
}
