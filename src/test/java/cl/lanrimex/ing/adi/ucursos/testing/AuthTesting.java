package cl.lanrimex.ing.adi.ucursos.testing;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import cl.lanrimex.ing.adi.ucursos.database.DBHelper;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;

/**
 * Signs a seeded user in on a fresh device as the sign-in screen does (UcursosApi.asyncLogin), and
 * waits for the app's asynchronous work while the main looper runs.
 */
public final class AuthTesting {
    private AuthTesting() {
    }

    /**
     * A fresh device (a new process): closes and drops the process-wide database helper and drops
     * the local broadcast manager an earlier test left, with its application, in Robolectric's
     * reused sandbox.
     */
    public static void freshDevice() throws Exception {
        Field helper = DBHelper.class.getDeclaredField("INSTANCE");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((DBHelper) helper.get(null)).close();
        }
        helper.set(null, null);
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** Signs in on a fresh device through UcursosApi.asyncLogin; returns the account it added. */
    public static Account signIn(String username, String password) throws Exception {
        freshDevice();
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
        await("sign-in", () -> outcome[0] != null);
        if (outcome[0] instanceof UcursosError) {
            throw new AssertionError("sign-in refused: " + ((UcursosError) outcome[0]).getDescription());
        }
        return UcursosApi.getInstance(app).getAccount();
    }

    /** Runs the main looper one step (10 ms of its clock). */
    public static void await() {
        await("one step", () -> true);
    }

    public static void await(BooleanSupplier condition) {
        await("condition", condition);
    }

    /** Runs the main looper, its clock 10 ms a step, until the condition holds (at most 10 s). */
    public static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
