package cl.lanrimex.ing.adi.ucursos.activities;

import static cl.lanrimex.ing.adi.ucursos.testing.SettingsTesting.waitFor;
import static cl.lanrimex.ing.adi.ucursos.testing.SettingsTesting.waitForSnackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.gcm.GcmUtilities;
import cl.lanrimex.ing.adi.ucursos.testing.SettingsTesting;
import cl.lanrimex.ing.adi.ucursos.testing.StandInTestRunner;
import cl.lanrimex.ing.adi.ucursos.utilities.MenuUtilities;
import standin.StandInServer;

@RunWith(StandInTestRunner.class)
public class PreferencesActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void systemThemeAgain() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    /** Opens the preferences as the drawer's preferences item does. */
    private PreferencesActivity openFromDrawer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONObject item = MenuUtilities.createPreferences(main);
        main.director(item.getString("u"), item.getString("t"), item.getString("c"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PreferencesActivity.class, next).setup().get();
    }

    private static PreferenceFragmentCompat fragment(PreferencesActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void showsTheEntriesAndDarkThemeAppliesAtOnceAndAtTheNextStart() throws Exception {
        SettingsTesting.signIn("jperez", "clave123");
        PreferencesActivity activity = openFromDrawer();
        PreferenceFragmentCompat fragment = fragment(activity);
        for (int key : new int[]{R.string.preferences_key_notifications_test, R.string.preferences_key_notifications_quiet_time,
                R.string.preferences_key_notifications_vibrate}) {
            assertNotNull(fragment.findPreference(app.getString(key)));
        }
        assertEquals("v1.7_299-android", fragment.findPreference(app.getString(R.string.preferences_key_version)).getSummary().toString());

        fragment.findPreference(app.getString(R.string.preferences_key_about)).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        ListPreference theme = fragment.findPreference(app.getString(R.string.preferences_key_theme));
        theme.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        int dark = theme.findIndexOfValue("DARK");
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(dark), dark, dark);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DARK", theme.getValue());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // the next start of the process
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void testEntryPingsTheDeviceKeyOnceAMinuteAndOnlyOnline() throws Exception {
        SettingsTesting.signIn("jperez", "clave123");
        PreferencesActivity activity = openFromDrawer();
        waitFor(() -> !StandInServer.pushKeys("jperez").isEmpty());
        String key = GcmUtilities.getRegistrationId(app);
        androidx.preference.Preference test = fragment(activity).findPreference(app.getString(R.string.preferences_key_notifications_test));

        test.performClick();
        waitFor(() -> !StandInServer.pings("jperez").isEmpty());
        assertEquals(Collections.singletonList(key), StandInServer.pings("jperez"));

        test.performClick();
        waitForSnackbar(activity, app.getString(R.string.preferences_notifications_test_wait));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        test.performClick();
        waitForSnackbar(activity, app.getString(R.string.preferences_notifications_test_no_connection));
        assertEquals(1, StandInServer.pings("jperez").size());
    }
}
