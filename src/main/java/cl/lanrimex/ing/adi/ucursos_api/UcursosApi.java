package cl.lanrimex.ing.adi.ucursos_api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import cl.ucampus.gendarmeria.R;
import cl.lanrimex.ing.adi.ucursos.BuildConfig;
import cl.lanrimex.ing.adi.ucursos.auth.UPasaporteAuthenticatorActivity;
import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.NetworkUtilities;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.ImpossibleAndroidException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteAccountNotPresentException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteSecretTokenExpiredException;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosHashChangedCallback;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Punto de entrada a Ucursos API: cuenta de U-Pasaporte, login, tokens de sesión y peticiones
 * al servidor (BuildConfig.SERV).
 * Hay una instancia por contexto de aplicación (getInstance).
 */
public class UcursosApi {
    private static final String TAG = "UcursosApi";

    private static final String PREFERENCES_NAME = "UCURSOS_API";
    private static final String KEY_LAST_HASH = "LAST_HASH";

    /**
     * Serializa la lectura y renovación del accessToken entre todas las peticiones: el servidor
     * retira el secretToken al renovar, así que dos renovaciones simultáneas con el mismo
     * secretToken harían fallar a la segunda.
     */
    private static final Object TOKEN_LOCK = new Object();

    private static UcursosApi instance;

    private final Context context;
    private final OkHttpClient httpClient;
    private UcursosRequestAgent userAgent;
    private UcursosHashChangedCallback hashChangedCallback;

    private UcursosApi(Context context) {
        this.context = context;
        this.httpClient = new OkHttpClient();
        this.httpClient.interceptors().add(new SessionInterceptor());
    }

    /**
     * @return la instancia asociada al contexto de aplicación de context. Con un context null se
     * entrega la última instancia creada (null si no hay ninguna).
     */
    public static synchronized UcursosApi getInstance(Context context) {
        if (context == null) {
            return instance;
        }
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        if (instance == null || instance.context != appContext) {
            instance = new UcursosApi(appContext);
        }
        return instance;
    }

    public void setUcursosUserAgent(UcursosRequestAgent userAgent) {
        this.userAgent = userAgent;
    }

    public void setUcursosHashChangedCallback(UcursosHashChangedCallback callback) {
        this.hashChangedCallback = callback;
    }

    /**
     * @return la cuenta de U-Pasaporte del dispositivo
     */
    public Account getAccount() throws UpasaporteAccountNotPresentException, ImpossibleAndroidException {
        return UpasaporteAccountManagerHelper.getAccount(context);
    }

    public int getAccountsCount() {
        return UpasaporteAccountManagerHelper.getAccountsCount(context);
    }

    /**
     * Intent con el username y el accessToken para el resultado de UPasaporteAuthenticatorActivity
     */
    public static Intent getAuthenticatorResultOkIntent(String username, String accessToken) {
        return UpasaporteAccountManagerHelper.getAuthenticatorResultOkIntent(username, accessToken);
    }

    /**
     * @return el accessToken guardado en la cookie de sesión del WebView, o null
     */
    public String getCurrentCookiesAccessToken() {
        return UpasaporteAccountManagerHelper.getCurrentCookiesAccessToken(context);
    }

    /**
     * Ingresa con usuario y contraseña en U-Pasaporte. Si resulta, la cuenta queda en el
     * AccountManager y el accessToken como cookie de sesión. El callback corre en el thread
     * principal.
     */
    public void asyncLogin(String username, String password, final UpasaporteAccessTokenCallback callback) {
        if (!NetworkUtilities.isConnected(context)) {
            final UcursosError error = getNoNetworkError();
            ApplicationUtilities.postOnMainThread(() -> callback.onUpasaporteError(error));
            return;
        }
        UpasaporteAuth.asyncLogin(context, username, password, BuildConfig.VERSION_CODE,
                new UpasaporteAccessTokenCallback() {
                    @Override
                    public void onUpasaporteAccessToken(final String accessToken) {
                        UpasaporteAccountManagerHelper.setTokenAsCookie(context, accessToken);
                        ApplicationUtilities.postOnMainThread(
                                () -> callback.onUpasaporteAccessToken(accessToken));
                    }

                    @Override
                    public void onUpasaporteError(final UcursosError error) {
                        ApplicationUtilities.postOnMainThread(() -> callback.onUpasaporteError(error));
                    }
                });
    }

    /**
     * Obtiene un accessToken vigente fuera del thread principal y lo deja como cookie de sesión.
     * Si se entrega currentCookieToken, ese token se invalida antes, lo que obliga a renovarlo con
     * el secretToken. El callback corre en el thread principal.
     */
    public void asyncGetAccessToken(final UpasaporteAccessTokenCallback callback, final String currentCookieToken) {
        if (!NetworkUtilities.isConnected(context)) {
            final UcursosError error = getNoNetworkError();
            ApplicationUtilities.postOnMainThread(() -> callback.onUpasaporteError(error));
            return;
        }
        httpClient.getDispatcher().getExecutorService().execute(() -> {
            if (!TextUtils.isEmpty(currentCookieToken)) {
                UpasaporteAccountManagerHelper.invalidateAccessToken(context, currentCookieToken);
            }
            try {
                final String accessToken = obtainAccessToken();
                ApplicationUtilities.postOnMainThread(() -> callback.onUpasaporteAccessToken(accessToken));
            } catch (UcursosApiException e) {
                ApplicationUtilities.postOnMainThread(() -> callback.onUpasaporteError(e.getError()));
            }
        });
    }

    /**
     * Entrega el accessToken guardado o, si no hay, lo renueva con el secretToken y lo guarda en
     * el AccountManager. Hace peticiones de red: no debe llamarse en el thread principal.
     */
    public String peekOrRenewAccessToken() throws IOException, OperationCanceledException,
            NetworkErrorException, UpasaporteAccountNotPresentException,
            UpasaporteSecretTokenExpiredException, ImpossibleAndroidException {
        synchronized (TOKEN_LOCK) {
            String accessToken = UpasaporteAccountManagerHelper.peekOrRenewAccessToken(context,
                    BuildConfig.VERSION_CODE);
            if (!TextUtils.isEmpty(accessToken)) {
                // Un token renovado se guarda, así las siguientes peticiones lo usan hasta que
                // el servidor lo rechace (401) o se invalide.
                Account account = UpasaporteAccountManagerHelper.getAccount(context);
                AccountManager.get(context).setAuthToken(account, account.type, accessToken);
            }
            return accessToken;
        }
    }

    /**
     * GET a BuildConfig.SERV + path
     */
    public UcursosRequest makeGetRequest(String path) {
        Request request = newRequestBuilder(BuildConfig.SERV + path).get().build();
        return new UcursosRequest(this, request, false);
    }

    /**
     * POST a BuildConfig.SERV + path, con params como formulario
     */
    public UcursosRequest makePostRequest(String path, Map<String, String> params) {
        FormEncodingBuilder body = new FormEncodingBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                body.add(param.getKey(), param.getValue() == null ? "" : param.getValue());
            }
        }
        Request request = newRequestBuilder(BuildConfig.SERV + path).post(body.build()).build();
        return new UcursosRequest(this, request, false);
    }

    /**
     * HEAD a la url completa. La petición responde los encabezados de la respuesta como un
     * objeto JSON (nombre -> valor).
     */
    public UcursosRequest getHeadersRequest(String url) {
        Request request = newRequestBuilder(url).head().build();
        return new UcursosRequest(this, request, true);
    }

    /**
     * Guarda el hash del menú informado por una página. Si difiere del último guardado se avisa
     * al UcursosHashChangedCallback.
     */
    public synchronized void checkHash(String hash) {
        if (TextUtils.isEmpty(hash)) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (hash.equals(preferences.getString(KEY_LAST_HASH, null))) {
            return;
        }
        preferences.edit().putString(KEY_LAST_HASH, hash).apply();
        if (hashChangedCallback != null) {
            hashChangedCallback.onUcursosHashChanged(hash);
        }
    }

    Context getContext() {
        return context;
    }

    OkHttpClient getHttpClient() {
        return httpClient;
    }

    UcursosError getNoNetworkError() {
        return new UcursosError(context.getString(R.string.api_error_no_network_connection),
                UcursosErrorCodes.UcursosNoNetworkConnectionError);
    }

    /**
     * Convierte una falla de la petición en el error que recibe el callback
     */
    UcursosError getErrorFor(IOException e) {
        if (e instanceof UcursosApiException) {
            return ((UcursosApiException) e).getError();
        }
        return new UcursosError(context.getString(R.string.api_error_connection),
                UcursosErrorCodes.UcursosRequestError);
    }

    private Request.Builder newRequestBuilder(String url) {
        Request.Builder builder = new Request.Builder().url(url);
        if (userAgent != null) {
            String agent = userAgent.getString(context);
            if (!TextUtils.isEmpty(agent)) {
                builder.header("User-Agent", agent);
            }
        }
        return builder;
    }

    /**
     * Como peekOrRenewAccessToken, pero cada falla se entrega como el UcursosError a informar.
     * Si el secretToken expiró se abre la pantalla de ingreso.
     */
    private String obtainAccessToken() throws UcursosApiException {
        UcursosError error;
        try {
            String accessToken = peekOrRenewAccessToken();
            if (!TextUtils.isEmpty(accessToken)) {
                return accessToken;
            }
            error = new UcursosError(context.getString(R.string.api_error_invalid_tokens),
                    UcursosErrorCodes.UpasaporteAccessTokenInvalid);
        } catch (UpasaporteSecretTokenExpiredException e) {
            error = new UcursosError(context.getString(R.string.api_error_secret_token_expired),
                    UcursosErrorCodes.UpasaporteSecretTokenExpired, e.getMessage());
            startSignIn();
        } catch (UpasaporteAccountNotPresentException e) {
            error = new UcursosError(context.getString(R.string.api_error_account_not_present),
                    UcursosErrorCodes.UpasaporteAccountNotPresent);
        } catch (ImpossibleAndroidException e) {
            error = new UcursosError(context.getString(R.string.api_error_android_account_error),
                    UcursosErrorCodes.UpasaporteAuthenticatorError);
        } catch (OperationCanceledException e) {
            error = new UcursosError(context.getString(R.string.error_no_request),
                    UcursosErrorCodes.UpasaporteAuthenticatorError);
        } catch (NetworkErrorException e) {
            error = new UcursosError(context.getString(R.string.api_error_server_error),
                    UcursosErrorCodes.UpasaporteRequestError);
        } catch (IOException e) {
            error = new UcursosError(context.getString(R.string.api_error_connection),
                    UcursosErrorCodes.UpasaporteRequestError);
        }
        throw new UcursosApiException(error);
    }

    /**
     * El secretToken ya no sirve: se pide al usuario ingresar de nuevo. La cuenta se mantiene, y el
     * nuevo login la reemplaza.
     */
    private void startSignIn() {
        Log.i(TAG, "secretToken expirado, se abre la pantalla de ingreso");
        context.startActivity(UPasaporteAuthenticatorActivity.getNewActivityIntent(context));
    }

    /**
     * @return true si la url es del servidor de Ucursos, el único que recibe la cookie de sesión
     */
    private static boolean isUcursosUrl(String url) {
        return url.equals(BuildConfig.SERV) || url.startsWith(BuildConfig.SERV + "/");
    }

    /**
     * Agrega la cookie de sesión a las peticiones a Ucursos. Si el servidor responde 401, invalida
     * el accessToken, lo renueva y repite la petición una vez.
     */
    private class SessionInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // Sin cuenta (al cerrar sesión, desregistrar la llave push) la petición sale sin cookie
            if (!isUcursosUrl(request.urlString()) || getAccountsCount() == 0) {
                return chain.proceed(request);
            }

            String accessToken = obtainAccessToken();
            Response response = chain.proceed(withSession(request, accessToken));
            if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                response.body().close();
                UpasaporteAccountManagerHelper.invalidateAccessToken(context, accessToken);
                accessToken = obtainAccessToken();
                response = chain.proceed(withSession(request, accessToken));
            }
            return response;
        }

        private Request withSession(Request request, String accessToken) {
            return request.newBuilder()
                    .header("Cookie", BuildConfig.SESSION_NAME + "=" + accessToken)
                    .build();
        }
    }

    /**
     * Falla de la sesión (cuenta o tokens) durante una petición. Es una IOException para que OkHttp
     * la entregue como falla de la llamada.
     */
    static class UcursosApiException extends IOException {
        private final UcursosError error;

        UcursosApiException(UcursosError error) {
            super(error.getDescription());
            this.error = error;
        }

        UcursosError getError() {
            return error;
        }
    }
}
