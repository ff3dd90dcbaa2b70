package cl.lanrimex.ing.adi.ucursos.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.webkit.WebSettings;

import androidx.preference.PreferenceManager;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.auth.UPasaporteAuthenticatorActivity;
import cl.lanrimex.ing.adi.ucursos.models.Event;
import cl.lanrimex.ing.adi.ucursos.models.Feed;
import cl.lanrimex.ing.adi.ucursos.models.Menu;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.text.Normalizer;
import java.util.Locale;

/**
 * Provides different methods with intend to be used in different places of the app so they are
 * centered in a concrete place.
 */
public class ApplicationUtilities {
    private static final String PREFERENCES_LAST_ACCOUNT_NAME = "LAST_ACCOUNT_NAME";

    /**
     * When no account is registered, this opens the authenticator and finishes the calling
     * activity. Code that runs after this call then works on a finishing activity.
     */
    public static void secureActivity(Activity activity) {
        if (UcursosApi.getInstance(activity).getAccountsCount() == 0) {
            activity.startActivity(UPasaporteAuthenticatorActivity.getNewActivityIntent(activity));
            activity.finish();
        }
    }

    /**
     * Checks if Google Play Services are available, showing a new dialog if they are not.
     *
     * @param activity The calling activity
     * @return boolean True is Google Play Services are available and updated
     */
    public static boolean checkGooglePlayServices(Activity activity) {
        if (activity == null) {
            return false;
        }

        // Any result other than SUCCESS returns false. A dialog is shown only for errors the user
        // can resolve; 1001 is the request code passed with that dialog.
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int googlePlayServicesCheck = googleApiAvailability.isGooglePlayServicesAvailable(
                activity.getApplicationContext());

        if (googlePlayServicesCheck != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(googlePlayServicesCheck)) {
                googleApiAvailability.getErrorDialog(activity, googlePlayServicesCheck,
                        1001).show();
            }

            return false;
        }

        return true;
    }

    /**
     * Return a string with a custom User Agent including UTF-8 strings.
     *
     * @param webSettings The settings of the WebView whose User Agent is extended
     *
     * @return          String        With the new User Agent string
     */
    public static String getUserAgent(WebSettings webSettings, Context context) {
        if(context == null || webSettings == null){
            return null;
        }
        // Returns null when either argument is missing. NFD normalization splits an accented
        // letter into a base letter plus a combining mark, so the final filter keeps the base
        // letter (é becomes e) and drops the mark and any other non-ASCII character.
        String userAgent = webSettings.getUserAgentString();

        // .contains() verifica si la secuencia de caracteres esta dentro del String
        if (userAgent.contains(getOnlyAscii("Gendarmería"))) { // verifica si el texto ya contiene 'Gendarmeria'
            return userAgent;   // devuelve el texto original si ya contiene 'Gendarmeria'
        } else {
            // agregar 'Gendarmería' al UserAgent y descartar caracteres no-ASCII
            return Normalizer.normalize(userAgent + " " +
                            getOnlyAscii("Gendarmería") + "/" + getVersionName(context),
                    Normalizer.Form.NFD).replaceAll("[^\\x00-\\x7F]", "");
        }
    }

    /**
     * Get the user agent that could be send to the uCursos API server
     *
     * @param context Context for getting suffix
     *
     * @return User agent in the form `Gendarmería movil {Gendarmeria Version} ({Phone OS Version} /
     * 		{Android SDK Version} ) {Device Name}`
     */
    public static String getUserAgentApi(Context context) {
        if (context == null) {
            return null;
        }

        // The result has the form "<name> movil <version> (<release>/<sdk>) <device>". For
        // example, version "v2.0", release "13", SDK 33 and device "Maker M1" give "Gendarmera
        // movil v2.0 (13/33) Maker M1".
        return Normalizer.normalize(String.format(Locale.getDefault(),
                getOnlyAscii("Gendarmería") + " movil %s (%s/%d) %s",
                getVersionName(context), Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
                getDeviceName()), Normalizer.Form.NFD).replaceAll("[^\\x00-\\x7F]", "");
    }

    /**
     * Get the version code
     *
     * @param context Context for getting version code
     *
     * @return Version code as integer
     */
    public static int getVersionCode(Context context) {
        // A missing package becomes an unchecked exception here, while getVersionName falls back
        // to a resource string instead.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Get the version name
     *
     * @param context Context for getting version name
     *
     * @return Version name as string
     */
    public static String getVersionName(Context context) {
        if (context == null) {
            return null;
        }
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
            // Prefixes a "v", so versionName "1.4.0" gives "v1.4.0". UpdateChecker strips this
            // prefix again when it builds its message.
            return String.format(Locale.getDefault(), "v%s", pInfo.versionName);
        } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
            return context.getResources().getString(R.string.version_number_not_available);
        }
    }

    /**
     * Recovers the username of the last logged UPasaporte account
     * @param context Activity context
     * @return Username as string
     */
    public static String getLastAccountUsername(Context context) {
        // Returns null when no username has been stored yet.
        return getPreferences(context).getString(PREFERENCES_LAST_ACCOUNT_NAME, null);
    }

    /**
     * Save the username into the preferences as last account used
     * @param context Activity context
     * @param username Username to save
     */
    public static void setLastAccountUsername(Context context, String username) {
        SharedPreferences.Editor preferencesEditor = getPreferences(context).edit();
        preferencesEditor.putString(PREFERENCES_LAST_ACCOUNT_NAME, username);
        // apply() writes to disk in the background. Reads in this process see the new value at
        // once from memory.
        preferencesEditor.apply();
    }

    /**
     * Removes all model data of the application
     * @param context A new context to instantiate the models
     */
    public static void deleteAppData(Context context) {
        // Only Event, Feed and Menu data are removed. Preferences and accounts are not touched by
        // this method.
        Event.deleteAll(context);
        Feed.deleteAll(context);
        Menu.deleteAll(context);
    }

    /**
     * Obtain the shared preferences instance
     * @param context A context to recover the instance
     * @return The instance of SharePreferences
     */
    public static SharedPreferences getPreferences(Context context) {
        // A null context yields null, so callers that chain edit() or getString() need a non-null
        // context.
        if (context == null) {
            return null;
        }
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Obtains the display name of the file behind a given Uri, falling back to the last
     * segment of the Uri
     *
     * @param context The application context
     * @param contentUri The uri to extract the name from
     *
     * @return The file name
     */
    public static String getFileNameFromUri(Context context, Uri contentUri) {
        String result;

        try (Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null)) {
            cursor.moveToFirst();
            result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        } catch (Exception e) {
            File file = new File(contentUri.toString());
            result = file.getName();
        }

        return result;
    }

    /**
     * Get a pretty-looking model name of the phone
     *
     * @return The pretty-looking model name of the phone
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // This avoids repeating the maker. Manufacturer "maker" with model "maker X1" gives "Maker
        // X1", and with model "X1" it also gives "Maker X1". The comparison is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Capitalize a text
     *
     * @param s The text to capitalize
     *
     * @return The capitalized text
     */
    private static String capitalize(String s) {
        // Only the first character changes: "maker" becomes "Maker". Null or empty input gives "".
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Discard non-ASCII characters
     * @param sentence with non-ASCII characters
     * @return just ASCII characters
     */
    public static String getOnlyAscii(String sentence) {
        // Characters at 128 or above are dropped, not transliterated, so "Gendarmería" becomes
        // "Gendarmera". A null sentence throws.
        String res = "";
        for(int i = 0; i < sentence.length();i++) {
            if(sentence.charAt(i) < 128) {
                res += sentence.charAt(i);
            }
        }
        return res;
    }

    public static void postOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs before this returns. From any other thread it is
        // queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
