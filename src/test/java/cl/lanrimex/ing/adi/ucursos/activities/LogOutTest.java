/*
 * Checks that logging out from the drawer undoes what signing in set up. After sign-in, the
 * MainActivity launch registers the device's push key with the server, and the menu, feeds and
 * events providers are each synced so they hold rows. The drawer's log-out row is then handed to
 * director() and its confirmation dialog accepted. Afterwards the server must hold no push key for
 * the user and the account manager no accounts. Each provider must be empty, the unregister POST
 * must have reached the server, and the sign-in activity must be the next one started.
 */
package cl.lanrimex.ing.adi.ucursos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import cl.lanrimex.ing.adi.ucursos.auth.UPasaporteAuthenticatorActivity;
import cl.lanrimex.ing.adi.ucursos.providers.EventsContentProvider;
import cl.lanrimex.ing.adi.ucursos.providers.FeedsContentProvider;
import cl.lanrimex.ing.adi.ucursos.providers.MenuContentProvider;
import cl.lanrimex.ing.adi.ucursos.testing.AuthTesting;
import cl.lanrimex.ing.adi.ucursos.testing.StandInTestRunner;
import cl.lanrimex.ing.adi.ucursos.testing.SyncRunner;
import standin.StandInServer;

@RunWith(StandInTestRunner.class)
public class LogOutTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void logOutFromDrawerRemovesAccountPushKeyAndTheUsersData() throws Exception {
        Account account = AuthTesting.signIn("jperez", "clave123");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the launch syncs the device's push key to the server
        AuthTesting.await(() -> !StandInServer.pushKeys("jperez").isEmpty());
        List<String> keys = StandInServer.pushKeys("jperez");
        // Exactly one key: the launch registered once, not once per sync or view.
        assertEquals(1, keys.size());
        Uri[] data = {MenuContentProvider.CONTENT_URI, FeedsContentProvider.CONTENT_URI, EventsContentProvider.CONTENT_URI};
        for (Uri uri : data) {
            SyncRunner.sync(account, uri.getAuthority(), new Bundle());
            // Each provider must really hold rows, otherwise the emptiness check after log-out
            // would prove nothing.
            assertTrue(uri.toString(), rows(uri) > 0);
        }
        // only what the log out starts is of interest
        while (shadowOf(app).getNextStartedActivity() != null) {
        }

        // the drawer's "Salir" row, as the drawer hands it to the director
        activity.director("ucursos/salir/", "Salir", "ucursos.salir");
        // The confirmation dialog is only shown once the main looper has run, so it is idled
        // before the button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The key is removed asynchronously, so it is awaited before the other checks, which
        // expect the log-out to be over.
        AuthTesting.await(() -> StandInServer.pushKeys("jperez").isEmpty());
        assertEquals(0, AccountManager.get(app).getAccounts().length);
        for (Uri uri : data) {
            assertEquals(uri.toString(), 0, rows(uri));
        }
        assertTrue(StandInServer.requests().contains("POST campus.example /usuario/_/mis_canales/desregistrar"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(UPasaporteAuthenticatorActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Counts all rows behind the URI; try-with-resources closes the cursor even when the count
     * fails.
     */
    private int rows(Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }
}
