/*
 * Drives the sign-in screen and the account authenticator end to end under Robolectric, with
 * StandInServer answering network calls and recording them as method, host and path strings. The
 * first two tests fill the form through submit and read the outcome from AccountManager, the queue
 * of started activities and the latest dialog. The third signs in through AuthTesting and then
 * calls the authenticator service directly through callAuthenticator. That helper finds the
 * service by its manifest metadata, binds it, and collects the bundle its response callback
 * receives.
 */
package cl.lanrimex.ing.adi.ucursos.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.activities.WelcomeActivity;
import cl.lanrimex.ing.adi.ucursos.testing.AuthTesting;
import cl.lanrimex.ing.adi.ucursos.testing.StandInTestRunner;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import standin.StandInServer;

@RunWith(StandInTestRunner.class)
public class SignInTest {
    /**
     * Account type under which accounts and tokens are stored. It is also the token type passed to
     * peekAuthToken, invalidateAuthToken and getAuthToken, and the value callAuthenticator matches
     * against the accountType attribute in each service's metadata.
     */
    private static final String TYPE = "cl.ucampus.gendarmeria.account";
    /**
     * Used twice: as the intent action that finds authenticator services, and as the meta-data
     * name whose XML declares the account type.
     */
    private static final String AUTHENTICATOR = AccountManager.ACTION_AUTHENTICATOR_INTENT;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void signInAddsAccountAndWelcomesFirstAccount() {
        UPasaporteAuthenticatorActivity activity = openSignIn();
        submit(activity, "jperez", "clave123", true);
        // Sign-in completes asynchronously, so the checks wait until the activity is finishing
        // instead of asserting right after the click.
        AuthTesting.await(activity::isFinishing);

        AccountManager am = AccountManager.get(app);
        Account[] accounts = am.getAccountsByType(TYPE);
        assertEquals(1, accounts.length);
        assertEquals("jperez", accounts[0].name);
        // Only presence is checked: the stored password and the auth token must be non-empty,
        // whatever their values.
        assertFalse(TextUtils.isEmpty(am.getPassword(accounts[0])));
        String token = am.peekAuthToken(accounts[0], TYPE);
        assertFalse(TextUtils.isEmpty(token));
        // the pages' session cookie
        assertEquals(token, UcursosApi.getInstance(app).getCurrentCookiesAccessToken());

        // This is the first account, so the next started activity must be WelcomeActivity.
        // Building it from that same intent and pressing continue must then start MainActivity.
        Intent welcome = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        WelcomeActivity welcomeActivity = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        welcomeActivity.findViewById(R.id.welcome_continue).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void incompleteOrRefusedSignInIsExplained() {
        UPasaporteAuthenticatorActivity activity = openSignIn();
        // The first three submissions must be rejected on the device. A missing password or
        // username gives one message, and an unticked policies box gives another, each shown in a
        // dialog.
        submit(activity, "jperez", "", true);
        assertEquals(app.getString(R.string.user_password_missing), dialogMessage());
        submit(activity, "", "clave123", true);
        assertEquals(app.getString(R.string.user_password_missing), dialogMessage());
        submit(activity, "jperez", "clave123", false);
        assertEquals(app.getString(R.string.politicas_missing), dialogMessage());
        // toString flattens the recorded request list, so a substring search finds the auth API
        // path in any entry. None of the three rejected submissions may have reached it.
        assertFalse(StandInServer.requests().toString().contains("/auth/api"));

        // A wrong password does reach the server. The submit button is disabled while the request
        // runs and enabled again when the answer is back, so waiting on isEnabled orders the
        // dialog check after the reply.
        submit(activity, "jperez", "mala", true);
        TextView submitButton = activity.findViewById(R.id.auth_submit);
        assertFalse(submitButton.isEnabled());
        AuthTesting.await(submitButton::isEnabled);
        assertEquals("Usuario o contraseña incorrectos.", dialogMessage());
        // A refused sign-in must leave no account of this type behind.
        assertEquals(0, AccountManager.get(app).getAccountsByType(TYPE).length);
    }

    @Test
    public void authenticatorGivesCachedOrRenewedTokenElseSignIn() throws Exception {
        Account account = AuthTesting.signIn("jperez", "clave123");
        AccountManager am = AccountManager.get(app);
        String cached = am.peekAuthToken(account, TYPE);

        // With a token cached, the authenticator must answer from the cache, so the POST count
        // stays at the single request made by the initial sign-in.
        assertEquals(cached, getAuthToken(account).getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals(1, signInRequests());

        // Once the token is invalidated, getAuthToken must sign in again. That makes a second
        // POST, and the new, different token must be cached for the account.
        am.invalidateAuthToken(TYPE, cached);
        String renewed = getAuthToken(account).getString(AccountManager.KEY_AUTHTOKEN);
        assertEquals(2, signInRequests());
        assertNotNull(renewed);
        assertNotEquals(cached, renewed);
        assertEquals(renewed, am.peekAuthToken(account, TYPE));

        // After retireSecrets and with no cached token, the authenticator cannot renew. It must
        // answer with an intent for the sign-in screen instead of a token.
        StandInServer.retireSecrets("jperez");
        am.invalidateAuthToken(TYPE, renewed);
        assertSignInIntent(getAuthToken(account));
        // Settings > Accounts > Add account reaches the same screen
        assertSignInIntent(callAuthenticator((authenticator, response) ->
                authenticator.addAccount(response, TYPE, null, null, new Bundle())));
    }

    /**
     * Builds the sign-in activity from the intent getNewActivityIntent returns, and runs setup so
     * its views exist and it is resumed before any field is touched.
     */
    private UPasaporteAuthenticatorActivity openSignIn() {
        return Robolectric.buildActivity(UPasaporteAuthenticatorActivity.class,
                UPasaporteAuthenticatorActivity.getNewActivityIntent(app)).setup().get();
    }

    /**
     * Sets all three inputs before every click, so each call fully replaces the previous form
     * state rather than building on it.
     */
    private static void submit(Activity activity, String username, String password, boolean policies) {
        ((EditText) activity.findViewById(R.id.auth_username)).setText(username);
        ((EditText) activity.findViewById(R.id.auth_password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.politicas_checkbox)).setChecked(policies);
        activity.findViewById(R.id.auth_submit).performClick();
    }

    /**
     * Idles the main looper first so a dialog posted by the click is showing, then reads the
     * message view of the most recent dialog. The call throws if no dialog has been shown.
     */
    private static String dialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /**
     * Counts exact matches of the sign-in POST entry, so the total grows by one for each sign-in
     * that reaches the server.
     */
    private static long signInRequests() {
        return StandInServer.requests().stream().filter("POST ucampus.example /auth/api"::equals).count();
    }

    /**
     * Checks the AccountManager convention for asking the caller to show UI: KEY_INTENT must start
     * the sign-in activity and carry the authenticator response.
     */
    private static void assertSignInIntent(Bundle result) {
        Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(UPasaporteAuthenticatorActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
    }

    private Bundle getAuthToken(Account account) throws Exception {
        return callAuthenticator((authenticator, response) ->
                authenticator.getAuthToken(response, account, TYPE, new Bundle()));
    }

    /**
     * Lets each caller pick which authenticator method to invoke, while callAuthenticator handles
     * lookup, binding, the response object and teardown.
     */
    private interface AuthenticatorCall {
        void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws Exception;
    }

    /**
     * Plays the system's account manager service, which Robolectric's AccountManager does not
     * reach: binds the service the manifest registers as authenticator of TYPE and calls it as
     * the system (which holds ACCOUNT_MANAGER), returning the bundle it answers.
     */
    private Bundle callAuthenticator(AuthenticatorCall call) throws Exception {
        PackageManager pm = app.getPackageManager();
        Intent intent = new Intent(AUTHENTICATOR).setPackage(app.getPackageName());
        String service = null;
        // Checks every resolved service in this package. A service is chosen when any start tag in
        // its metadata has the matching accountType, and a later match replaces an earlier one.
        for (ResolveInfo resolved : pm.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            try (XmlResourceParser xml = resolved.serviceInfo.loadXmlMetaData(pm, AUTHENTICATOR)) {
                // loadXmlMetaData gives null for a service without such metadata, and the null
                // check skips it; try-with-resources still closes any parser it did open.
                while (xml != null && xml.next() != XmlPullParser.END_DOCUMENT) {
                    if (xml.getEventType() == XmlPullParser.START_TAG && TYPE.equals(xml.getAttributeValue(
                            "http://schemas.android.com/apk/res/android", "accountType"))) {
                        service = resolved.serviceInfo.name;
                    }
                }
            }
        }
        assertNotNull("no authenticator registered for " + TYPE, service);
        // The service class is loaded by name and only created, not started. onBind with the same
        // intent supplies the binder wrapped for the call.
        ServiceController<? extends Service> controller = Robolectric.buildService(
                Class.forName(service).asSubclass(Service.class), intent).create();
        // A one-element array lets the anonymous callback hand back the answer. The call must
        // reply before run returns, because the result is checked right after.
        final Bundle[] result = new Bundle[1];
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle bundle) {
                result[0] = bundle;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
                // An error is turned into a bundle holding the code and message, so a failing call
                // still returns something instead of failing the null check.
                result[0] = new Bundle();
                result[0].putString(AccountManager.KEY_ERROR_MESSAGE, code + " " + message);
            }
        };
        // The binder side of an account authenticator requires its caller to hold ACCOUNT_MANAGER,
        // so the permission is granted before the call.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        call.run(IAccountAuthenticator.Stub.asInterface(controller.get().onBind(intent)), response);
        controller.destroy();
        assertNotNull("authenticator gave no answer", result[0]);
        return result[0];
    }
}
