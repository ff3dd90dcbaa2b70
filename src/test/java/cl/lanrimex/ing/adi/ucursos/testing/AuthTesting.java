package cl.lanrimex.ing.adi.ucursos.testing;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;

/**
 * Signs a seeded user in as the sign-in screen does (UcursosApi.asyncLogin), and waits for the
 * app's asynchronous work while the main looper runs.
 */
public final class AuthTesting {
    private AuthTesting() {
    }

    /** Signs in through UcursosApi.asyncLogin; returns the account it added. */
    public static Account signIn(String username, String password) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final Object[] outcome = new Object[1];
        UcursosApi.getInstance(app).asyncLogin(username, password, new UpasaporteAccessTokenCallback() {
            @Override
            public void onUpasaporteAccessToken(String accessToken) {
                outcome[0] = accessToken;
            }

            @Override
            public void onUpasaporteError(UcursosError error) {
                outcome[0] = error;
            }
        });
        await(() -> outcome[0] != null);
        if (outcome[0] instanceof UcursosError) {
            throw new AssertionError("sign-in refused: " + ((UcursosError) outcome[0]).getDescription());
        }
        return UcursosApi.getInstance(app).getAccount();
    }

    /** Idles the main looper until the condition holds (at most 10 s). */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
