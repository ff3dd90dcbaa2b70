package cl.lanrimex.ing.adi.ucursos.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.database.DBHelper;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;

/** Sign-in, waiting and gestures shared by the timeline and schedule tests. */
public final class TimelineTesting {
    private TimelineTesting() {
    }

    /** Signs in jperez as the sign-in screen does, on a fresh device (no DBHelper left by an earlier test). */
    public static void signIn() throws ReflectiveOperationException {
        Field instance = DBHelper.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((DBHelper) instance.get(null)).close();
            instance.set(null, null);
        }
        String[] result = new String[2];
        UcursosApi.getInstance(app()).asyncLogin("jperez", "clave123",
                new UpasaporteAccessTokenCallback() {
                    @Override
                    public void onUpasaporteAccessToken(String accessToken) {
                        result[0] = accessToken;
                    }

                    @Override
                    public void onUpasaporteError(UcursosError error) {
                        result[1] = "sign-in failed: " + error.getDescription();
                    }
                });
        waitUntil(() -> result[0] != null || result[1] != null);
        if (result[1] != null) {
            throw new AssertionError(result[1]);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (clock included) until the condition holds; fails after 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in 10 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            SystemClock.sleep(5);
        }
    }

    /** Starts MainActivity with a drawer item's url, title and channel, which director reads. */
    public static MainActivity open(String url, String title, String channel) {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app(),
                MainActivity.class).putExtra("u", url).putExtra("t", title).putExtra("c", channel)).setup().get();
    }

    /** Waits for MainActivity's frame to show a resumed fragment of the class. */
    public static <T extends Fragment> T shown(MainActivity activity, Class<T> type) {
        waitUntil(() -> type.isInstance(current(activity)) && current(activity).isResumed());
        return type.cast(current(activity));
    }

    public static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_frame);
    }

    /** A user's pull; the spinner's animation end, which Robolectric never tells the view, is told here. */
    public static void pull(ViewGroup swipe) throws ReflectiveOperationException {
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 20 + i * 80, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 820, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                animationEnd.invoke(swipe.getChildAt(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
