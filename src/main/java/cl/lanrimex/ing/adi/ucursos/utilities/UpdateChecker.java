package cl.lanrimex.ing.adi.ucursos.utilities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.interfaces.ActivityRunningInterface;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks if a new version of the app has been released
 */
public class UpdateChecker {

    /**
     * In seconds, because it is compared with currentTimeMillis() / 1000.
     */
    private static final long DELTA_24H = 60 * 60 * 24;  // 24 hours in seconds
    private static final String CHECK_URL_STRING = "https://updates.example/api/0/kernel/version.json";

    //
    // 'almacen' keys
    private static final String KEY_UPDATECHECKER = "updatechecker";
    /**
     * Stored in seconds. When the key is absent the read gives 0, so the first check always runs.
     */
    private static final String KEY_LAST_REMEMBER_TOMORROW = "updatechecker_remember_tomorrow";

    //
    // Response keys
    private static final String KEY_MIN_SDK = "android_min_sdk";
    private static final String KEY_VERSION_CODE = "android_version_code";
    private static final String KEY_VERSION_NAME = "android_version_name";

    private static final String LOG_TAG = "UpdateChecker";
    private static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=%s";
    private static final String GOOGLE_PLAY_URI = "market://details?id=%s";
    private static UpdateChecker INSTANCE;

    /**
     * Singleton getter. Do not use the default constructor, instead use this
     * method. It is not synchronized.
     *
     * @return The singleton.
     */
    public static UpdateChecker getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UpdateChecker();
        }
        return INSTANCE;
    }

    // OkHttp Client for the requests
    private OkHttpClient okHttpClient;

    /**
     * Constructor
     */
    private UpdateChecker() {
        this.okHttpClient = new OkHttpClient();
    }

    /**
     * Decides if should run check of not.
     *
     * @param activity The activity
     */
    public void check(final ActivityRunningInterface activity) {
        // Get the preferences
        SharedPreferences sp = getSharedPreferences(activity);
        if (sp == null) {
            return;
        }

        // Get last date (in seconds) the user hit 'remember tomorrow'
        long lastRememberTomorrow = sp.getLong(KEY_LAST_REMEMBER_TOMORROW, 0);

        // Run and show new version message, if passed 24hs since last hit
        long now = System.currentTimeMillis() / 1000;

        // The test is strictly greater: after a tap at second 1000, checks run again from second
        // 87401. The timestamp is written only by the dialog buttons, so each call makes a request
        // until one of them is tapped.
        if (now - lastRememberTomorrow > DELTA_24H) {
            makeCheckRequest(activity);
        }
    }

    /**
     * Makes a background request to the server to check for a new version of the app.
     *
     * @param activity The activity
     */
    private void makeCheckRequest(final ActivityRunningInterface activity) {

        // No request is made when the activity is gone or the device is offline.
        if (activity.getActivity() == null ||
                !NetworkUtilities.isConnected(activity.getActivity())) {
            return;
        }

        Request request = new Request.Builder()
                .addHeader("User-Agent", ApplicationUtilities.getUserAgentApi(
                        activity.getActivity().getApplicationContext()))
                .url(CHECK_URL_STRING)
                .build();

        // Both callbacks run on an OkHttp background thread, which is why the dialog is later
        // shown through runOnUiThread. A failure is only logged.
        this.okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {

                Log.e(LOG_TAG, "HTTP Request onFailure");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Non-2xx responses and bodies that are not valid JSON are dropped without notice.
                try {
                    if (response.isSuccessful()) {
                        JSONObject responseObject = new JSONObject(response.body().string());
                        checkAndNotify(activity, responseObject);
                    } else {
                        response.body().close();
                    }
                } catch(IOException | JSONException exc) { /* Unsuccessful */ }
            }
        });
    }

    /**
     * Compares the current app version with the version retrieved from the server
     *
     * @param activity The activity
     * @param data     The data fetched from the server
     */
    private static void checkAndNotify(final ActivityRunningInterface activity, JSONObject data) {

        // The activity may have gone while the request was in flight.
        if (activity.getActivity() == null) {
            return;
        }

        // Current sdk
        int sdkCurrent = Build.VERSION.SDK_INT;

        // Current app versionCode
        int currentVersionCode = ApplicationUtilities.getVersionCode(activity.getActivity().getApplicationContext());

        // Current app versionName
        String currentVersionName = ApplicationUtilities.getVersionName(activity.getActivity().getApplicationContext());

        // Min SDK
        int minSdk = data.optInt(KEY_MIN_SDK, Integer.MAX_VALUE);

        // New version data
        int newVersionCode = data.optInt(KEY_VERSION_CODE, Integer.MIN_VALUE);

        // Comparing
        if (sdkCurrent >= minSdk && currentVersionCode < newVersionCode) {
            // Reached only when the device SDK is at least the server minimum and the server code
            // is higher. A missing key defaults to MAX_VALUE or MIN_VALUE, which fails the test.
            // The anchored patterns turn "v1.4.0-android" into "1.4.0".
            String msg = String.format(Locale.getDefault(),
                    activity.getActivity().getApplicationContext().getString(R.string.updatechecker_new_version),
                    currentVersionName.replaceAll("-android$", "").replaceAll("^v", ""),
                    data.optString(KEY_VERSION_NAME));
            showDialogForUpdate(activity, msg);
        }
    }

    /**
     * Does 'remember tomorrow', i.e., stores the current timestamp in the almacen
     */
    private static void rememberTomorrow(ActivityRunningInterface activity) {
        SharedPreferences sp = getSharedPreferences(activity);
        if (sp == null) {
            return;
        }
        // Stored in seconds, to match the comparison in check().
        sp.edit().putLong(KEY_LAST_REMEMBER_TOMORROW, System.currentTimeMillis() / 1000).apply();
    }

    /**
     * Shows the dialog announcing a new update
     *
     * @param activity The activity
     * @param message  The message to show
     */
    private static void showDialogForUpdate(final ActivityRunningInterface activity, String message) {

        // Checked here and again on the UI thread, because the activity can stop before the
        // runnable runs.
        if (!activity.isActivityRunning() || activity.getActivity() == null ||
                activity.getActivity().isFinishing()) {
            return;
        }

        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity.getActivity());
        dialog
                .setMessage(message)
                .setTitle("Ucampus")
                .setPositiveButton(activity.getActivity().getApplicationContext()
                        .getString(R.string.updatechecker_go_to_playstore),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both buttons store the timestamp, so either choice hides the
                                // dialog for at least 24 hours.
                                rememberTomorrow(activity);
                                String packageName = activity.getActivity().getApplicationContext().getPackageName();
                                // The market: uri opens the store app. When no app handles it,
                                // ActivityNotFoundException leads to the web page instead.
                                try {
                                    activity.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(String.format(Locale.getDefault(), GOOGLE_PLAY_URI,
                                                    packageName))));
                                } catch (ActivityNotFoundException exc) {  // No playstore? Open the browser...
                                    activity.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(String.format(Locale.getDefault(), GOOGLE_PLAY_URL,
                                                    packageName))));
                                }
                            }
                        })
                .setNegativeButton(activity.getActivity().getString(R.string.updatechecker_remember_tomorrow),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                rememberTomorrow(activity);
                            }
                        });
        activity.getActivity().runOnUiThread(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     if (!activity.isActivityRunning() ||
                                                             activity.getActivity() == null ||
                                                             activity.getActivity().isFinishing()) {
                                                         return;
                                                     }
                                                     AlertDialog alertDialog = dialog.create();
                                                     activity.putDialog(alertDialog);
                                                     alertDialog.show();
                                                 }
                                             }
        );
    }

    /**
     * Returns the shared preferences
     * @param activity The Activity Context
     * @return The almacen object, or null if it cannot be obtained
     */
    private static SharedPreferences getSharedPreferences(ActivityRunningInterface activity) {
        // Returns null when the activity is gone. Using the application context keeps one
        // preferences file, whichever activity calls.
        if(activity.getActivity() == null) {return null;}
        return activity.getActivity().getApplicationContext().
                getSharedPreferences(KEY_UPDATECHECKER, Context.MODE_PRIVATE);
    }
}
