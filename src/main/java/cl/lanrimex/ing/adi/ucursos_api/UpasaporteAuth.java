/*
 * Sends form-encoded POST requests to the ucampus auth endpoint and turns the replies into
 * UpasaporteCredentials. asyncLogin sends a username and password without blocking, stores the
 * result through UpasaporteAccountManagerHelper.addAccount and reports back through
 * UpasaporteAccessTokenCallback. renewTokens trades the stored secret token for new tokens and
 * blocks the calling thread. Both calls build their requests with createRequest, read the reply
 * with parseCredentials and write the same "lastRenewal" timestamp to the default shared
 * preferences.
 */
package cl.lanrimex.ing.adi.ucursos_api;

import android.accounts.Account;
import android.accounts.NetworkErrorException;
import android.content.Context;

import androidx.preference.PreferenceManager;

import cl.ucampus.gendarmeria.R;
import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteSecretTokenExpiredException;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase de Ucursos API
 * Encargada de realizar las peticiones tipo POST al servicio CHP
 */
class UpasaporteAuth {
    private static final String URL = "https://ucampus.example/auth/api";
    private static final String CHP_URL = "https://ucampus.example/auth/reset";

    /**
     * One OkHttpClient is built in the static initializer and shared by the login and renewal
     * calls.
     */
    private static OkHttpClient httpClient;
    static {
        httpClient = new OkHttpClient();
    }

    /**
     * Realiza la petición HTTP POST al CHP de LanriMex.  Utiliza el servicio ucampus
     */
    static void asyncLogin(Context context, String username, String password, int versionCode,
                           UpasaporteAccessTokenCallback callback) {

        // Numbers are sent as text, so a versionCode of 42 goes out as extras[v]=42.
        RequestBody reqBody = new FormEncodingBuilder()
                .add("servicio", "ucampus")
                .add("username", username)
                .add("password", password)
                .add("recordar", "1")
                .add("extras[os]", "android")
                .add("extras[v]", "" + versionCode)
                .build();

        Request req = createRequest(context, reqBody, URL);

        // enqueue returns at once, and the callback below runs later on an OkHttp worker thread,
        // not on the caller's thread.
        httpClient.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Request failedRequest, IOException e) {
                // Failures that leave no HTTP response, such as no connection, are reported as a
                // request error.
                UcursosError error = new UcursosError(context
                        .getResources().getString(R.string.api_error_connection), UcursosErrorCodes.UpasaporteRequestError);
                callback.onUpasaporteError(error);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    UpasaporteCredentials creds = null;

                    try {
                        // In this branch the status is already a success, so parseCredentials only
                        // parses the body, and a reply without "sc" or "token" ends in the
                        // IOException catch below.
                        creds = parseCredentials(response);
                    } catch (UpasaporteSecretTokenExpiredException e) {
                        callback.onUpasaporteError(new UcursosError(context.getResources()
                                .getString(R.string.api_error_secret_token_expired),
                                UcursosErrorCodes.UpasaporteSecretTokenExpired));
                        return;
                    } catch (IOException | NetworkErrorException e) {
                        callback.onUpasaporteError(new UcursosError(context.getResources()
                                .getString(R.string.api_error_server_error),
                                UcursosErrorCodes.UpasaporteRequestError));
                        return;
                    }

                    // Credentials that UpasaporteCredentials.areValid rejects are reported and no
                    // account is stored.
                    if (creds == null || !creds.areValid()) {
                        callback.onUpasaporteError(new UcursosError(context.getResources()
                        .getString(R.string.api_error_invalid_tokens), UcursosErrorCodes.UpasaporteAccessTokenInvalid));
                    } else {
                        Account account = UpasaporteAccountManagerHelper
                                .addAccount(context, username, creds.getSecretToken(),
                                        creds.getAccessToken());
                        // addAccount returns null when the AccountManager refuses both the plain
                        // username and the name with a random suffix.
                        if (account == null) {
                            callback.onUpasaporteError(new UcursosError(context.getResources()
                                    .getString(R.string.api_error_android_account_error),
                                    UcursosErrorCodes.UpasaporteAuthenticatorError));
                        } else {
                            // Stores the current time in milliseconds under the same key that
                            // renewTokens writes.
                            final String lastRenewalKey = "lastRenewal";
                            PreferenceManager.getDefaultSharedPreferences(context).edit()
                                    .putLong(lastRenewalKey, (new Date()).getTime()).apply();
                            callback.onUpasaporteAccessToken(creds.getAccessToken());
                        }
                    }
                } else {
                    try {
                        // Error replies are expected to be JSON with a message under "m". A body
                        // that is not JSON or has no "m" key falls through to the generic server
                        // error.
                        JSONObject results = new JSONObject(response.body().string());
                        callback.onUpasaporteError(new UcursosError(results.getString("m"),
                                UcursosErrorCodes.UpasaporteRequestError));
                    } catch (Exception e) {
                        callback.onUpasaporteError(new UcursosError(
                            context.getResources().getString(R.string.api_error_server_error),
                            UcursosErrorCodes.UpasaporteRequestError
                        ));
                    }

                }
            }
        });
    }

    /**
     * Renueva los tokens usando el secretToken
     * Este metodo debe invocarse desde un Thread separado
     * @throws UpasaporteSecretTokenExpiredException si el secretToken expiró
     */
    static UpasaporteCredentials renewTokens(Context context, int versionCode, String secretToken)
            throws IOException, UpasaporteSecretTokenExpiredException, NetworkErrorException {
        // Renewal sends the secret token as "sc" in place of the username and password.
        RequestBody reqBody = new FormEncodingBuilder()
                .add("servicio", "ucampus")
                .add("sc", secretToken)
                .add("extras[os]", "android")
                .add("extras[v]", "" + versionCode)
                .build();
        Request req = createRequest(context, reqBody, URL);

        // The timestamp is written before the request runs, so it changes even when the renewal
        // then fails.
        final String lastRenewalKey = "lastRenewal";
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(lastRenewalKey, (new Date()).getTime()).apply();

        // execute blocks until the reply arrives, which is why this method must not run on the
        // main thread.
        return parseCredentials(httpClient.newCall(req).execute());
    }

    private static UpasaporteCredentials parseCredentials(Response response)
                throws IOException, NetworkErrorException, UpasaporteSecretTokenExpiredException {
        // A success reply must be JSON with the keys "sc" and "token". A JSONException is turned
        // into an IOException, so callers see one error type for a bad body.
        if (response.isSuccessful()){
            try {
                JSONObject creds = new JSONObject(response.body().string());
                String secretToken = creds.getString("sc");
                String accessToken = creds.getString("token");

                return new UpasaporteCredentials(secretToken, accessToken);
            } catch (JSONException e) {
                throw new IOException();
            }
        } else {
            // HTTP 403 means the secret token has expired, and the reply body becomes the
            // exception message. peekOrRenewAccessToken clears the stored password when it catches
            // this.
            if (response.code() == HttpURLConnection.HTTP_FORBIDDEN){
                // el secretToken expiró, la app debe solicitar la contraseña
                throw new UpasaporteSecretTokenExpiredException(response.body().string());
            } else {
                // Any other failing status closes the body, so the connection is released, and the
                // method then throws.
                response.body().close();
                throw new NetworkErrorException();
            }
        }
    }

    /**
     * Every request is a POST that carries the User-Agent from
     * ApplicationUtilities.getUserAgentApi.
     */
    private static Request createRequest(Context context, RequestBody reqBody, String url) {
        return new Request.Builder().url(url).post(reqBody)
            .header("User-Agent", ApplicationUtilities.getUserAgentApi(context)).build();
    }
}
