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

import java.lang.reflect.Method;
import java.time.Duration;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;

/** Opening pages and gestures shared by the timeline and schedule tests. */
public final class TimelineTesting {
    private TimelineTesting() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts MainActivity with a drawer item's url, title and channel, which director reads. */
    public static MainActivity open(String url, String title, String channel) {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app(),
                MainActivity.class).putExtra("u", url).putExtra("t", title).putExtra("c", channel)).setup().get();
    }

    /** Waits for MainActivity's frame to show a resumed fragment of the class. */
    public static <T extends Fragment> T shown(MainActivity activity, Class<T> type) {
        AuthTesting.await(() -> type.isInstance(current(activity)) && current(activity).isResumed());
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
