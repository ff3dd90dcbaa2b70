package cl.lanrimex.ing.adi.ucursos.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.ImpossibleAndroidException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteAccountNotPresentException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteSecretTokenExpiredException;

import java.io.IOException;

/**
 * Autenticador de las cuentas de U-Pasaporte. Agregar una cuenta (por ejemplo desde Ajustes >
 * Cuentas) abre la pantalla de ingreso; pedir un token entrega el guardado, o lo renueva con el
 * secretToken, o pide ingresar de nuevo.
 */
public class UpasaporteAuthenticator extends AbstractAccountAuthenticator {
    private final Context context;

    public UpasaporteAuthenticator(Context context) {
        super(context);
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) {
        return getSignInBundle(response);
    }

    /**
     * Confirmar la cuenta es ingresar nuevamente la contraseña.
     */
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                                     Bundle options) {
        return getSignInBundle(response);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) throws NetworkErrorException {
        String accessToken;
        try {
            // Entrega el token guardado o lo renueva con el secretToken guardado como contraseña
            accessToken = UcursosApi.getInstance(context).peekOrRenewAccessToken();
        } catch (UpasaporteSecretTokenExpiredException | UpasaporteAccountNotPresentException e) {
            accessToken = null;
        } catch (IOException | ImpossibleAndroidException | OperationCanceledException e) {
            throw new NetworkErrorException(e);
        }

        if (TextUtils.isEmpty(accessToken)) {
            // Sin secretToken vigente solo queda ingresar de nuevo
            return getSignInBundle(response);
        }

        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, accessToken);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return context.getString(R.string.app_name);
    }

    /**
     * Ingresar de nuevo reemplaza la cuenta con tokens nuevos.
     */
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) {
        return getSignInBundle(response);
    }

    /**
     * Las cuentas de U-Pasaporte no declaran características.
     */
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                              String[] features) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
        return result;
    }

    /**
     * Bundle con el intent de UPasaporteAuthenticatorActivity, que entrega su resultado a response
     */
    private Bundle getSignInBundle(AccountAuthenticatorResponse response) {
        Intent intent = UPasaporteAuthenticatorActivity.getNewActivityIntent(context);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }
}
