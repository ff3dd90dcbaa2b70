package cl.lanrimex.ing.adi.ucursos.utilities;

import static cl.lanrimex.ing.adi.ucursos.testing.SettingsTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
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

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.testing.SettingsTesting;
import cl.lanrimex.ing.adi.ucursos.testing.StandInTestRunner;
import standin.StandInServer;

@RunWith(StandInTestRunner.class)
public class UpdateCheckerTest {
    private static final String CHECK = "GET updates.example /api/0/kernel/version.json";
    private final Application app = RuntimeEnvironment.getApplication();

    private static long checks() {
        return StandInServer.requests().stream().filter(CHECK::equals).count();
    }

    private static int shown() {
        return (int) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count();
    }

    /** Resumes the activity again and waits for the update dialog, or makes sure none comes. */
    private AlertDialog check(ActivityController<MainActivity> main, boolean expected) throws InterruptedException {
        waitFor(() -> true);
        int before = shown();
        long requests = checks();
        main.pause().resume();
        if (!expected) {
            Thread.sleep(1000);
            waitFor(() -> true);
            assertEquals(requests, checks());
            assertEquals(before, shown());
            return null;
        }
        waitFor(() -> shown() > before);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    @Test
    public void newerVersionShowsTheDialogOnMainAndEitherButtonSnoozesForADay() throws Exception {
        SettingsTesting.signIn("jperez", "clave123");
        StandInServer.setVersion(300, "1.8");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> shown() == 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("1.8") && message.contains("1.7_299"));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        check(main, false);

        // a day later it asks again; the store button also snoozes
        app.getSharedPreferences("updatechecker", Context.MODE_PRIVATE).edit()
                .putLong("updatechecker_remember_tomorrow", System.currentTimeMillis() / 1000 - 24 * 3600 - 1).commit();
        check(main, true).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals("market://details?id=cl.ucampus.gendarmeria", shadowOf(app).getNextStartedActivity().getDataString());
        check(main, false);
    }
}
