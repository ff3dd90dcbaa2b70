package cl.lanrimex.ing.adi.ucursos_api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.NetworkErrorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import cl.ucampus.gendarmeria.R;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.ImpossibleAndroidException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteAccountNotPresentException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteSecretTokenExpiredException;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpasaporteAccountManagerHelper {
    private static final String COOKIES_URL = "https://campus.example";
    private static final String OLD_COOKIES_URL = "https://campus.example";

    private static final String KEY_ACCOUNT_TYPE = "cl.ucampus.gendarmeria.account";

    /**
     * Agrega una cuenta capaz de entregar access_token validos para las peticiones a Ucursos
     * @param context el contexto de la aplicacion
     * @return la cuenta añadida
     */
    static Account addAccount(Context context,
                                String username,
                                String secretToken,
                                String accessToken) {
        Log.i("U-Pasaporte", KEY_ACCOUNT_TYPE);
        AccountManager am = AccountManager.get(context.getApplicationContext());
        Account account = new Account(username, KEY_ACCOUNT_TYPE);
        boolean result = am.addAccountExplicitly(account, secretToken, null);
        // Probar si existe otro account con el mismo username
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && !result) {
            result = am.removeAccountExplicitly(account);
            if (!result || !am.addAccountExplicitly(account, secretToken, null)) {
                // si no se logra agregar la cuenta, agregar un sufijo con los primeros 5 caracteres de un UUID
                account = new Account(username + "-" + UUID.randomUUID().toString().substring(0, 5), KEY_ACCOUNT_TYPE);
                // If the suffixed add also fails, the error goes to Crashlytics and null is
                // returned. asyncLogin reports a null result as an account error.
                if (!am.addAccountExplicitly(account, secretToken, null)) {
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.log("No se pudo agregar la cuenta al accountManager");
                    // At this point result holds the outcome of removeAccountExplicitly, not of
                    // the first add, so this line is logged only when the removal itself failed.
                    if (!result) {
                        crashlytics.log("removeAccountExplicitly retorno false");
                    }
                    crashlytics.recordException(new Exception("Account Manager Error"));
                    return null;
                }
            }
        }
        // Applies to whichever account was finally added. Caching the access token with
        // KEY_ACCOUNT_TYPE as token type lets peekAuthToken and getAuthToken return it without
        // calling the authenticator.
        am.setPassword(account, secretToken);
        am.setAuthToken(account, KEY_ACCOUNT_TYPE, accessToken);
        return account;
    }

    /**
     * Algunos metodos del AccountManager necesitan que se entregue un Intent con informacion acerca
     * de la cuenta a agregar
     * @return un Intent capaz de entregar el username y accessToken con que se cargó al AccountManager
     */
    static Intent getAuthenticatorResultOkIntent(String username, String accessToken) {
        Intent res = new Intent();
        res.putExtra(AccountManager.KEY_ACCOUNT_NAME, username);
        res.putExtra(AccountManager.KEY_ACCOUNT_TYPE, KEY_ACCOUNT_TYPE);
        res.putExtra(AccountManager.KEY_AUTHTOKEN, accessToken);

        return res;
    }

    /**
     * @return La cantidad de cuentas de tipo LanriMex Pasaport almacenadas en el AccountManager
     */
    static int getAccountsCount(Context context) throws SecurityException {
        AccountManager am = AccountManager.get(context.getApplicationContext());
        return am.getAccountsByType(KEY_ACCOUNT_TYPE).length;
    }

    /**
     * @return La cuenta actual almacenada en el AccountManager si es que existe
     * @throws UpasaporteAccountNotPresentException si no hay cuenta agregada
     */
    static Account getAccount(Context context) throws UpasaporteAccountNotPresentException, ImpossibleAndroidException {
        AccountManager am = AccountManager.get(context.getApplicationContext());
        return getAccount(am);
    }

    /**
     * Elimina la cuenta almacenada en el AccountManager
     */
    public static void removeAccount(Context context) {
        AccountManager am = AccountManager.get(context.getApplicationContext());
        try {
            Account account = getAccount(am);
            // The four-argument removeAccount exists only from API 22. A missing account or an
            // AccountManager failure is ignored, so calling this without an account does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                am.removeAccount(account, null, null, null);
            } else {
                //noinspection deprecation
                am.removeAccount(account, null, null);
            }
        } catch (UpasaporteAccountNotPresentException e) {
        } catch (ImpossibleAndroidException e) {
        }
    }

    /**
     * Obtiene el accessToken a partir de la cuenta almacenada, de forma síncrona
     * @return el accessToken
     */
    static String blockingGetAccessToken(Context context) throws IOException, AuthenticatorException, OperationCanceledException, UpasaporteAccountNotPresentException, ImpossibleAndroidException {
        AccountManager am = AccountManager.get(context.getApplicationContext());
        Account account = getAccount(am);

        AccountManagerFuture<Bundle> accountManagerFuture = am.getAuthToken(account,
                KEY_ACCOUNT_TYPE, null, false, null, null);
        // getResult blocks until the token arrives, so this method must not run on the main
        // thread. notifyAuthFailure is false, so no notification is posted when the authenticator
        // needs the user.
        Bundle authTokenBundle = accountManagerFuture.getResult();

        if (authTokenBundle == null) {
            return null;
        }
        return authTokenBundle.getString(AccountManager.KEY_AUTHTOKEN);
    }

    /**
     * Similar a blockingGetAccessToken, pero si el accessToken ya expiró, intentará renovarlo obteniéndolo desde el
     * ucursos CHP de forma sincrona
     * @return el accessToken
     */
    static String peekOrRenewAccessToken(Context context, int versionCode) throws
            IOException, OperationCanceledException, NetworkErrorException,
            UpasaporteAccountNotPresentException, UpasaporteSecretTokenExpiredException, ImpossibleAndroidException {
        AccountManager am = AccountManager.get(context.getApplicationContext());
        Account account = getAccount(am);

        // peekAuthToken only reads the cache. An empty value means the token was never cached or
        // was invalidated, and the stored password (the secret token) is used to renew it.
        String accessToken = am.peekAuthToken(account, KEY_ACCOUNT_TYPE);
        if (TextUtils.isEmpty(accessToken)) {
            String secretToken = am.getPassword(account);
            if (TextUtils.isEmpty(secretToken)) {
                throw new UpasaporteSecretTokenExpiredException();
            } else {
                // Realizar la peticion para renovar los tokens almacenados en el AccountManager
                UpasaporteCredentials credentials;
                try {
                    credentials = UpasaporteAuth.renewTokens(context, versionCode, secretToken);
                } catch (UpasaporteSecretTokenExpiredException e) {
                    // Clearing the password makes later calls throw
                    // UpasaporteSecretTokenExpiredException at once, without another request,
                    // until a new login stores a secret token.
                    am.clearPassword(account);
                    throw e;
                }
                // Only the new secret token is stored. The renewed access token is returned and
                // set as a cookie, but not cached with setAuthToken.
                am.setPassword(account, credentials.getSecretToken());
                accessToken = credentials.getAccessToken();
            }
        }
        setTokenAsCookie(context, accessToken);
        return accessToken;
    }

    /**
     * Similar a blockingGetAccessToken, pero de forma asincrona, además de copiar el accessToken
     * como cookie, para ser usado en un WebView
     */
    static void asyncGetAccessToken(Context context, UpasaporteAccessTokenCallback callback) throws UpasaporteAccountNotPresentException, ImpossibleAndroidException {
        context = context.getApplicationContext();
        AccountManager am = AccountManager.get(context);
        Account account = getAccount(am);
        // With no handler the callback runs on the main thread. It keeps only the application
        // context while the request is pending.
        am.getAuthToken(account, KEY_ACCOUNT_TYPE, null, false,
                new GetAuthTokenAccountManagerCallback(context, callback), null);
    }

    /**
     * Este ultimo metodo de obtencion del accessToken genera un UI/dialog para que el usuario de permisos
     * a otros servicios a acceder a la informacion del AccountManager, pero puede recibir muchas
     * pulsaciones del boton atras, entre otros errores asociados.
     */
    static void asyncGetAccessToken(Activity activity, UpasaporteAccessTokenCallback callback)  throws UpasaporteAccountNotPresentException, ImpossibleAndroidException {
        Context context = activity.getApplicationContext();
        AccountManager am = AccountManager.get(context);
        Account account = getAccount(am);
        // Passing the activity lets the AccountManager start the authenticator's UI itself when
        // user input is needed, instead of returning an intent in the bundle.
        am.getAuthToken(account, KEY_ACCOUNT_TYPE, null, activity,
                new GetAuthTokenAccountManagerCallback(context, callback), null);
    }

    /**
     * Obliga a eliminar el token acordado por el AccountManager
     */
    static void invalidateAccessToken(Context context, String accessToken) {
        if (TextUtils.isEmpty(accessToken)) {
            return;
        }

        context = context.getApplicationContext();

        AccountManager am = AccountManager.get(context);
        // Removes the token from the cache, so the next peekOrRenewAccessToken renews it with the
        // secret token.
        am.invalidateAuthToken(KEY_ACCOUNT_TYPE, accessToken);
    }

    /**
     * Setea el accessToken como una cookie
     */
    static void setTokenAsCookie(Context context, String accessToken) {
        if (TextUtils.isEmpty(accessToken)) {
            return;
        }

        // Locks on the class so that writing the cookies here and reading them in
        // getCurrentCookiesAccessToken do not interleave.
        synchronized (UpasaporteAccountManagerHelper.class) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Each setCookie call sets one cookie, so the token and m=2 go in separate calls.
            // flush persists them so a WebView started later sees them.
            cookieManager.setCookie(OLD_COOKIES_URL, "_ucampus=" + accessToken);
            cookieManager.setCookie(OLD_COOKIES_URL, "m=2");
            cookieManager.setAcceptCookie(true);
            cookieManager.flush();
        }
    }

    static String getCurrentCookiesAccessToken(Context context) {
        synchronized (UpasaporteAccountManagerHelper.class) {
            CookieManager cookieManager = CookieManager.getInstance();
            String cookieStr = cookieManager.getCookie(COOKIES_URL);
            if (TextUtils.isEmpty(cookieStr)) {
                return null;
            }
            // Only a value of word characters followed by ';' is returned, e.g. "_ucampus=abc123;
            // m=2" yields "abc123"; otherwise null.
            Pattern pattern = Pattern.compile("_ucampus=(\\w+);");
            Matcher matcher = pattern.matcher(cookieStr);
            if (matcher.find()) {
                return matcher.group(1);
            }
            return null;
        }
    }

    /**
     * IMPORTANTE
     * Metodo auxiliar para seleccionar la cuenta de LanriMex Pasaporte
     * Si no existe cuenta, el componente que invoca este método debe
     * pedir al usuario que agregue una nueva cuenta
     * @throws UpasaporteAccountNotPresentException si no hay cuenta agregada
     */
    private static Account getAccount(AccountManager am) throws UpasaporteAccountNotPresentException, SecurityException, ImpossibleAndroidException {
        Account[] accounts;
        try {
            // Any exception from getAccountsByType, including SecurityException, becomes
            // ImpossibleAndroidException.
            accounts = am.getAccountsByType(KEY_ACCOUNT_TYPE);
        } catch (Exception e) {
            throw new ImpossibleAndroidException();
        }
        if (accounts == null || accounts.length <= 0) {
            throw new UpasaporteAccountNotPresentException();
        }
        return accounts[0];  // si hay mas de una cuenta (imposible teoricamente) siempre usar la
                             // primera que entrega el metodo
    }

    private static class GetAuthTokenAccountManagerCallback implements AccountManagerCallback<Bundle> {
        private Context context;
        private UpasaporteAccessTokenCallback callback;

        public GetAuthTokenAccountManagerCallback(Context context, UpasaporteAccessTokenCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void run(AccountManagerFuture<Bundle> accountManagerFuture) {
            try {
                Bundle res = accountManagerFuture.getResult();
                String accessToken = res.getString(AccountManager.KEY_AUTHTOKEN);
                setTokenAsCookie(this.context, accessToken);
                if (callback != null) {
                    callback.onUpasaporteAccessToken(accessToken);
                }
            } catch (IOException | OperationCanceledException e) {
                if (callback != null) {
                    // A network failure (UnknownHost included) keeps the account and is reported
                    // as a request error. When callback is null, no failure is handled at all.
                    if (e instanceof IOException) {
                        callback.onUpasaporteError(
                                new UcursosError(
                                        this.context.getString(R.string.error_no_request),
                                        UcursosErrorCodes.UpasaporteRequestError
                                )
                        );
                    } else {
                        callback.onUpasaporteError(
                                new UcursosError(
                                        this.context.getString(R.string.error_no_request),
                                        UcursosErrorCodes.UpasaporteAuthenticatorError
                                )
                        );
                    }
                }
            } catch (AuthenticatorException e) {
                if (callback != null) {
                    callback.onUpasaporteError(
                            new UcursosError(
                                    e.getMessage(),
                                    UcursosErrorCodes.UpasaporteAuthenticatorError
                            )
                    );
                }
            }
        }
    }
}
