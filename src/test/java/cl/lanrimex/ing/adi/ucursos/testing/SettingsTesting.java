package cl.lanrimex.ing.adi.ucursos.testing;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import cl.lanrimex.ing.adi.ucursos.database.DBHelper;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;

/** Sign-in, waiting and snackbar lookup for the subscriptions, preferences and push tests. */
public final class SettingsTesting {
    private SettingsTesting() {
    }

    /**
     * A fresh device: the app's database helper is a process-wide singleton, which outlives a test
     * in Robolectric's reused sandbox (a device starts a new process), so an earlier test's is dropped.
     */
    public static void freshDevice() throws Exception {
        Field helper = DBHelper.class.getDeclaredField("INSTANCE");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    /** Signs in on a fresh device through the app's own login call, as the sign-in screen does. */
    public static Account signIn(String user, String password) throws Exception {
        freshDevice();
        AtomicReference<Object> result = new AtomicReference<>();
        UcursosApi api = UcursosApi.getInstance(RuntimeEnvironment.getApplication());
        api.asyncLogin(user, password, new UpasaporteAccessTokenCallback() {
            @Override
            public void onUpasaporteAccessToken(String accessToken) {
                result.set(accessToken);
            }

            @Override
            public void onUpasaporteError(UcursosError error) {
                result.set(error);
            }
        });
        waitFor(() -> result.get() != null);
        assertTrue("sign-in failed: " + result.get(), result.get() instanceof String);
        return api.getAccount();
    }

    /** Runs the main looper (its clock a little at a time) until the condition holds, at most 10 s. */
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
        waitFor(() -> hasText(activity.getWindow().getDecorView(), text));
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && view.getId() == com.google.android.material.R.id.snackbar_text
                && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Extras of a forced sync (SyncAdapterUtilities.forceStart). */
    public static Bundle forced() {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        return extras;
    }
}
