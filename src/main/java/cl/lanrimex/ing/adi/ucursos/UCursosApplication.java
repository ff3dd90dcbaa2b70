/*
 * Runs at application start-up: it sets up crash reporting with the stored username, applies the
 * night mode chosen in preferences, and then configures the shared API client. The client gets a
 * supplier for its user-agent string and a callback that, when the API reports a changed hash,
 * asks the sync framework for an immediate sync of the menu content provider for the current
 * account.
 */
package cl.lanrimex.ing.adi.ucursos;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import cl.lanrimex.ing.adi.ucursos.providers.MenuContentProvider;
import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.CrashUtilities;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosRequestAgent;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.ImpossibleAndroidException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteAccountNotPresentException;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosHashChangedCallback;

/**
 * Toplevel application class.
 * Sets up crash reporting, applies the selected theme
 * and configures the API client.
 */
public class UCursosApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = ApplicationUtilities.getPreferences(getApplicationContext());
        // An empty string is passed when no username has been stored, so crash setup never
        // receives null.
        CrashUtilities.setup(prefs.getString("UCAMPUS_USERNAME", ""));
        // The theme key is read from the default shared preferences, while the username above
        // comes from the store returned by ApplicationUtilities.getPreferences.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String desiredTheme = preferences.getString(getString(R.string.preferences_key_theme),
                getString(R.string.preference_theme_default));
        // DARK and LIGHT force their mode, so a later system switch does not override them. SYSTEM
        // follows the system. Any other stored value leaves the default mode untouched.
        if (desiredTheme.equals("DARK")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else if (desiredTheme.equals("LIGHT")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (desiredTheme.equals("SYSTEM")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
        // When getInstance returns null, no user agent or hash callback is installed and the
        // client keeps its defaults.
        UcursosApi api = UcursosApi.getInstance(this);
        if(api != null) {
            api.setUcursosUserAgent(new UcursosRequestAgent() {
                @Override
                public String getString(final Context context) {
                    // The context given by the API is passed through, so the string is built for
                    // the caller's context each time a request asks for it.
                    return ApplicationUtilities.getUserAgentApi(context);
                }
            });
            api.setUcursosHashChangedCallback(new UcursosHashChangedCallback() {
                @Override
                public void onUcursosHashChanged(String newHash) {
                    try {
                        // The account is looked up when the hash changes rather than once at
                        // start-up, so the account present at that moment is the one synced; when
                        // none exists, the exception is swallowed and no sync is requested.
                        Account account = UcursosApi.getInstance(UCursosApplication.this).getAccount();
                        Bundle extras = new Bundle();
                        // EXPEDITED asks the framework to run the sync right away, and MANUAL
                        // makes it ignore the user's sync settings and any backoff.
                        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                        ContentResolver.requestSync(account, MenuContentProvider.AUTHORITY, extras);
                    } catch(UpasaporteAccountNotPresentException | ImpossibleAndroidException e) {
                        // Nothing to do
                    }
                }
            });
        }
    }

}
