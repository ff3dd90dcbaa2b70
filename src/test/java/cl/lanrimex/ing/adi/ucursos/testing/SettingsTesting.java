package cl.lanrimex.ing.adi.ucursos.testing;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import cl.lanrimex.ing.adi.ucursos.database.DBHelper;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;

/** Sign-in, waiting and snackbars for the subscriptions, preferences, update and push tests. */
public final class SettingsTesting {
    private SettingsTesting() {
    }

    /**
     * A fresh device (a new process): drops the process-wide database helper and local broadcast
     * manager an earlier test left, with its application, in Robolectric's reused sandbox.
     */
    public static void freshDevice() throws Exception {
        for (Field single : new Field[]{DBHelper.class.getDeclaredField("INSTANCE"),
                LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            single.setAccessible(true);
            single.set(null, null);
        }
    }

    /** Signs in on a fresh device through the app's own login call, as the sign-in screen does. */
    public static Account signIn(String user, String password) throws Exception {
        freshDevice();
        AtomicReference<Object> result = new AtomicReference<>();
        UcursosApi api = UcursosApi.getInstance(RuntimeEnvironment.getApplication());
        api.asyncLogin(user, password, new UpasaporteAccessTokenCallback() {
            public void onUpasaporteAccessToken(String accessToken) {
                result.set(accessToken);
            }

            public void onUpasaporteError(UcursosError error) {
                result.set(error);
            }
        });
        waitFor(() -> result.get() != null);
        assertTrue("sign-in failed: " + result.get(), result.get() instanceof String);
        return api.getAccount();
    }

    /** Runs the main looper, its clock 10 ms a step, until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in 10 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits until the activity shows a snackbar with that text. */
    public static void waitForSnackbar(Activity activity, String text) {
        waitFor(() -> hasSnackbar(activity.getWindow().getDecorView(), text));
    }

    private static boolean hasSnackbar(View view, String text) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasSnackbar(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
