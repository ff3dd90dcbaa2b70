package cl.lanrimex.ing.adi.ucursos.testing;

import static org.robolectric.Shadows.shadowOf;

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

/** Sign-in and waiting shared by the timeline and schedule tests. */
public final class TimelineTesting {
    private TimelineTesting() {
    }

    /**
     * Signs in jperez through the app's own login call, as the sign-in screen does, on a fresh
     * device: the app's DBHelper singleton outlives a test in Robolectric's reused sandbox (a
     * device starts a new process), so the one an earlier test left is dropped first.
     */
    public static void signIn() {
        try {
            Field instance = DBHelper.class.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        final Object[] result = new Object[1];
        UcursosApi.getInstance(RuntimeEnvironment.getApplication()).asyncLogin("jperez", "clave123",
                new UpasaporteAccessTokenCallback() {
                    @Override
                    public void onUpasaporteAccessToken(String accessToken) {
                        result[0] = accessToken;
                    }

                    @Override
                    public void onUpasaporteError(UcursosError error) {
                        result[0] = error;
                    }
                });
        waitUntil(() -> result[0] != null);
        if (result[0] instanceof UcursosError) {
            throw new AssertionError("sign-in failed: " + ((UcursosError) result[0]).getDescription());
        }
    }

    /** Runs the main looper (clock included) until the condition holds; fails after 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in 10 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts MainActivity with a drawer item's url, title and channel, as director reads them. */
    public static MainActivity open(String url, String title, String channel) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (channel != null) {
            intent.putExtra("u", url).putExtra("t", title).putExtra("c", channel);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Waits for MainActivity's frame to show a fragment of the class and returns it. */
    public static <T extends Fragment> T shown(MainActivity activity, Class<T> type) {
        waitUntil(() -> type.isInstance(current(activity)) && current(activity).isResumed());
        return type.cast(current(activity));
    }

    /**
     * A user's pull on a swipe-to-refresh layout: down, a long drag downwards, up. The layout
     * calls its listener when its spinner's animation ends, which Robolectric (it draws nothing)
     * never reports to the view: that end is reported here, as drawing would.
     */
    public static void pull(ViewGroup swipe) {
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 20 + i * 80, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 820, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        try {
            Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
            animationEnd.setAccessible(true);
            for (int i = 0; i < swipe.getChildCount(); i++) {
                if (swipe.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                    animationEnd.invoke(swipe.getChildAt(i));  // the layout's spinner
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_frame);
    }
}
