/*
 * Drives the API client's session handling against StandInServer. It covers a renewed access
 * token, a retired secret that forces a new sign-in, and menu resyncs triggered by hash changes.
 * execute sends one GET through UcursosApi's asynchronous path and blocks until the post-execution
 * callback. requestsAfterSignIn cuts the server's request log after the first sign-in POST, so the
 * test can check the exact sequence the client sent afterwards.
 */
package cl.lanrimex.ing.adi.ucursos_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.nio.charset.StandardCharsets;
import java.util.List;

import cl.lanrimex.ing.adi.ucursos.auth.UPasaporteAuthenticatorActivity;
import cl.lanrimex.ing.adi.ucursos.testing.AuthTesting;
import cl.lanrimex.ing.adi.ucursos.testing.StandInTestRunner;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiCallback;
import standin.StandInServer;

@RunWith(StandInTestRunner.class)
public class SessionTest {
    /**
     * Account type under which the auth token is stored and read back with peekAuthToken.
     */
    private static final String TYPE = "cl.ucampus.gendarmeria.account";
    private static final String PROFILE = "/usuario/_/perfil/info";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void expiredAccessTokenIsRenewedAndRequestSucceeds() throws Exception {
        Account account = AuthTesting.signIn("jperez", "clave123");
        String old = AccountManager.get(app).peekAuthToken(account, TYPE);
        // Dropping the user's tokens on the server makes the next campus request answer 401, while
        // the client still holds the old token.
        StandInServer.invalidateTokens("jperez");

        Object[] outcome = execute(PROFILE);
        // the campus answers the profile only to a live _ucampus cookie
        assertEquals("Juan Pérez", new JSONObject(new String((byte[]) outcome[0], StandardCharsets.UTF_8)).getString("nombre"));
        // The sequence shows the whole renewal: the failed GET, the POST that renews the token,
        // then the retried GET. The slice starts after the first sign-in POST, so the renewal POST
        // still appears in it.
        assertEquals(List.of("GET campus.example " + PROFILE, "POST ucampus.example /auth/api",
                "GET campus.example " + PROFILE), requestsAfterSignIn());
        String renewed = AccountManager.get(app).peekAuthToken(account, TYPE);
        assertNotEquals(old, renewed);
        // The renewed token must be both the one stored for the account and the one the client now
        // sends as its cookie.
        assertEquals(renewed, UcursosApi.getInstance(app).getCurrentCookiesAccessToken());
    }

    @Test
    public void retiredSecretEndsInSignIn() throws Exception {
        AuthTesting.signIn("jperez", "clave123");
        StandInServer.invalidateTokens("jperez");
        // With the secrets retired as well, the renewal POST is refused. The client must then
        // report the expired-secret error and open the sign-in activity.
        StandInServer.retireSecrets("jperez");

        Object[] outcome = execute(PROFILE);
        assertEquals(UcursosErrorCodes.UpasaporteSecretTokenExpired, ((UcursosError) outcome[1]).getErrorCode());
        assertEquals(UPasaporteAuthenticatorActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changedHashResyncsMenuOnlyOnChange() throws Exception {
        Account account = AuthTesting.signIn("jperez", "clave123");
        UcursosApi api = UcursosApi.getInstance(app);
        // The first hash triggers a menu sync, the same hash again does not, and a different hash
        // triggers one more.
        api.checkHash("h1");
        assertEquals(1, menuSyncRequests(account));
        api.checkHash("h1");
        assertEquals(1, menuSyncRequests(account));
        api.checkHash("h2");
        assertEquals(2, menuSyncRequests(account));
    }

    /** Runs the request as the app does; returns {data, error} once it is post-executed. */
    private Object[] execute(String path) {
        // Slots hold data, error and a done flag. An array lets the anonymous callback write
        // values the method reads back.
        Object[] outcome = new Object[3];
        UcursosApi.getInstance(app).makeGetRequest(path).asyncExecute(new UcursosApiCallback() {
            @Override
            public void onUcursosApiSuccess(byte[] data) {
                outcome[0] = data;
            }

            @Override
            public void onUcursosApiError(UcursosError error) {
                outcome[1] = error;
            }

            @Override
            public void onUcursosApiPostExecution() {
                outcome[2] = true;
            }
        });
        // The test waits on the done flag because post-execution follows either success or error;
        // slot 0 or slot 1 is filled by then.
        AuthTesting.await(() -> outcome[2] != null);
        return outcome;
    }

    private static List<String> requestsAfterSignIn() {
        List<String> requests = StandInServer.requests();
        // If no sign-in POST was recorded, indexOf gives -1 and the slice becomes the whole log.
        return requests.subList(requests.indexOf("POST ucampus.example /auth/api") + 1, requests.size());
    }

    private static int menuSyncRequests(Account account) {
        ShadowContentResolver.Status status =
                ShadowContentResolver.getStatus(account, "cl.ucampus.gendarmeria.providers.menuelements");
        // Robolectric has no status for the account and authority until a sync is first requested,
        // so null counts as 0.
        return status == null ? 0 : status.syncRequests;
    }
}
