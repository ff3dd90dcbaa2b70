/*
 * Checks the update prompt that MainActivity raises when StandInServer reports a newer version.
 * After sign-in and a version bump, the activity shows an AlertDialog naming both versions.
 * Pressing either button snoozes the prompt, so the next resume neither requests the version file
 * nor shows a dialog. Moving the stored snooze time back by more than a day makes the next resume
 * ask again. Before each pause and resume, resume records how many version requests and shown
 * dialogs exist, so each check compares against the state just before it.
 */
package cl.lanrimex.ing.adi.ucursos.utilities;

import static cl.lanrimex.ing.adi.ucursos.testing.AuthTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.testing.AuthTesting;
import cl.lanrimex.ing.adi.ucursos.testing.StandInTestRunner;
import standin.StandInServer;

@RunWith(StandInTestRunner.class)
public class UpdateCheckerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static long checks() {
        // Counts exact matches in the server's request log, which StandInServer.requests returns
        // as "METHOD host path" strings recorded since its last reset.
        return StandInServer.requests().stream().filter("GET updates.example /api/0/kernel/version.json"::equals).count();
    }

    /** Comes back to the activity; returns the update dialog it shows, or null after making sure none comes. */
    private static AlertDialog resume(ActivityController<MainActivity> main, boolean expected) throws Exception {
        // The counts are taken after await() so they form the baseline that the assertions below
        // compare against.
        await();
        int dialogs = ShadowDialog.getShownDialogs().size();
        long requests = checks();
        main.pause().resume();
        if (!expected) {
            // When no dialog is expected there is nothing to wait for, so the test sleeps for a
            // second and then awaits. A late check or dialog would have time to appear and break
            // the equality checks below.
            Thread.sleep(1000);
            await();
            assertEquals(requests, checks());
            assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
            return null;
        }
        await(() -> ShadowDialog.getShownDialogs().size() > dialogs);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionShowsTheDialogOnMainAndEitherButtonSnoozesForADay() throws Exception {
        AuthTesting.signIn("jperez", "clave123");
        StandInServer.setVersion(300, "1.8");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message must carry both the offered name "1.8" and the installed "1.7_299". The
        // message itself is the failure text.
        assertTrue(message, message.contains("1.8") && message.contains("1.7_299"));

        // The negative button is the first way to snooze; the resume that follows must stay
        // silent.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        resume(main, false);

        // a day later it asks again; the store button also snoozes
        app.getSharedPreferences("updatechecker", Context.MODE_PRIVATE).edit()
                .putLong("updatechecker_remember_tomorrow", System.currentTimeMillis() / 1000 - 24 * 3600 - 1).commit();
        // The preference written just above holds epoch seconds from one day and one second ago,
        // so the snooze reads as expired and this resume must show the dialog again.
        resume(main, true).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await();
        // The positive button starts an activity whose data is the store URI;
        // getNextStartedActivity takes it off Robolectric's queue of started intents.
        assertEquals("market://details?id=cl.ucampus.gendarmeria", shadowOf(app).getNextStartedActivity().getDataString());
        // The store button snoozes too, so this resume must stay silent.
        resume(main, false);
    }
}
