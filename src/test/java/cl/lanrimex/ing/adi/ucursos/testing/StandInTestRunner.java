package cl.lanrimex.ing.adi.ucursos.testing;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import standin.StandInServer;

/**
 * Robolectric runner for tests that reach the stand-in server. The server is started when this
 * class loads, before its sandbox exists, and package {@code standin} is left to the JVM's class
 * loader, so the test's {@code StandInServer} calls reach the running server's state instead of a
 * second copy loaded inside the sandbox.
 */
public class StandInTestRunner extends RobolectricTestRunner {
    static {
        StandInServer.start();
    }

    public StandInTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("standin")
                .build();
    }
}
