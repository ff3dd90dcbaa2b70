package cl.lanrimex.ing.adi.ucursos.testing;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

import standin.StandInServer;

/**
 * Robolectric runner for tests that reach the stand-in server. The server is started when this
 * class loads, before its sandbox exists, and package {@code standin} is left to the JVM's class
 * loader, so the test's {@code StandInServer} calls reach the running server's state instead of a
 * second copy loaded inside the sandbox. Each test starts from the server's seeded state, as it
 * starts from a fresh device.
 */
public class StandInTestRunner extends RobolectricTestRunner {
    static {
        StandInServer.start();
    }

    public StandInTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        StandInServer.reset();
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // the class entry also keeps this sandbox apart from plain Robolectric ones: sandboxes are
        // reused by configuration, whose equality ignores the package list
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("standin")
                .doNotAcquireClass(StandInServer.class)
                .build();
    }
}
