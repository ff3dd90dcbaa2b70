/*
 * Checks PreferencesActivity as the drawer opens it. openFromDrawer() signs in, launches
 * MainActivity, passes the menu item built by MenuUtilities to director(), and builds the activity
 * from the intent that starts. One test checks the entries, the version summary and the about
 * screen, then picks the dark theme. That theme must apply at once and again when the application
 * is created anew. The other test checks the notification test entry: the first click pings the
 * server with the device's registration id. A second click shows a wait message, and a click while
 * offline shows a no-connection message, with still one ping recorded. Night mode is reset after
 * each test.
 */
package cl.lanrimex.ing.adi.ucursos.activities;

import static cl.lanrimex.ing.adi.ucursos.testing.AuthTesting.await;
import static cl.lanrimex.ing.adi.ucursos.testing.SettingsTesting.waitForSnackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.gcm.GcmUtilities;
import cl.lanrimex.ing.adi.ucursos.testing.AuthTesting;
import cl.lanrimex.ing.adi.ucursos.testing.StandInTestRunner;
import cl.lanrimex.ing.adi.ucursos.utilities.MenuUtilities;
import standin.StandInServer;

@RunWith(StandInTestRunner.class)
public class PreferencesActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openFromDrawer(), which each test calls first; the snackbar checks read it.
     */
    private PreferencesActivity activity;

    @After
    public void systemThemeAgain() {
        // The default night mode is static and would otherwise carry into later tests run in the
        // same process.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    /** Signs in and opens the preferences as the drawer's preferences item does. */
    private PreferenceFragmentCompat openFromDrawer() throws Exception {
        AuthTesting.signIn("jperez", "clave123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONObject item = MenuUtilities.createPreferences(main);
        main.director(item.getString("u"), item.getString("t"), item.getString("c"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), next.getComponent().getClassName());
        activity = Robolectric.buildActivity(PreferencesActivity.class, next).setup().get();
        // The preference fragment fills the activity's content view, so that is where it is looked
        // up.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Preferences are keyed by string resources, so the id is resolved to its text first.
     */
    private Preference find(PreferenceFragmentCompat fragment, int key) {
        return fragment.findPreference(app.getString(key));
    }

    @Test
    public void showsTheEntriesAndDarkThemeAppliesAtOnceAndAtTheNextStart() throws Exception {
        // a theme change recreates every running activity: those earlier tests left in this
        // reused sandbox are not running on this device
        Field running = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        running.setAccessible(true);
        ((Collection<?>) running.get(null)).clear();
        PreferenceFragmentCompat fragment = openFromDrawer();
        assertNotNull(find(fragment, R.string.preferences_key_notifications_quiet_time));
        assertNotNull(find(fragment, R.string.preferences_key_notifications_vibrate));
        // The version entry and the about screen must show the same version string.
        assertEquals("v1.7_299-android", find(fragment, R.string.preferences_key_version).getSummary().toString());

        find(fragment, R.string.preferences_key_about).performClick();
        Intent about = shadowOf(app).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        TextView version = Robolectric.buildActivity(AboutActivity.class, about).setup().get().findViewById(R.id.about_app_version);
        assertEquals("v1.7_299-android", version.getText().toString());

        ListPreference theme = (ListPreference) find(fragment, R.string.preferences_key_theme);
        theme.performClick();
        // The theme list opens its choice dialog asynchronously.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        int dark = theme.findIndexOfValue("DARK");
        // The row index comes from the stored values, so the click picks DARK whatever its label
        // or position.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(dark), dark, dark);
        await();
        assertEquals("DARK", theme.getValue());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // the next start of the process
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void testEntryPingsTheDeviceKeyOnceAMinuteAndOnlyOnline() throws Exception {
        Preference test = find(openFromDrawer(), R.string.preferences_key_notifications_test);
        // The device key must be registered before the test entry can ping it.
        await(() -> !StandInServer.pushKeys("jperez").isEmpty());

        test.performClick();
        await(() -> !StandInServer.pings("jperez").isEmpty());
        // Exactly one ping, carrying the registration id the device holds.
        assertEquals(Collections.singletonList(GcmUtilities.getRegistrationId(app)), StandInServer.pings("jperez"));

        // A second click within the minute must only show the wait message.
        test.performClick();
        waitForSnackbar(activity, app.getString(R.string.preferences_notifications_test_wait));

        // A null active network makes the device offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        test.performClick();
        waitForSnackbar(activity, app.getString(R.string.preferences_notifications_test_no_connection));
        // Neither the rate-limited click nor the offline one reached the server.
        assertEquals(1, StandInServer.pings("jperez").size());
    }
}
