package cl.lanrimex.ing.adi.ucursos.testing;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import standin.StandInServer;

/**
 * Surefire listener: starts the stand-in server when the test run starts, before any Robolectric
 * sandbox installs Conscrypt (which breaks a JDK TLS server started after it).
 */
public class StandInListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        StandInServer.start();
    }
}
