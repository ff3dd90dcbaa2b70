/*
 * Launching MainActivity with no account must send the user to sign-in: after setup() runs the
 * launch, the next activity the application started has to be UPasaporteAuthenticatorActivity.
 */
package cl.lanrimex.ing.adi.ucursos.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cl.lanrimex.ing.adi.ucursos.auth.UPasaporteAuthenticatorActivity;
import cl.lanrimex.ing.adi.ucursos.testing.StandInTestRunner;

@RunWith(StandInTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void withoutAccountTheLauncherSendsToSignIn() {
        Robolectric.buildActivity(MainActivity.class).setup();

        // If nothing was started this is null and the test fails on the next line.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UPasaporteAuthenticatorActivity.class.getName(), next.getComponent().getClassName());
    }
}
