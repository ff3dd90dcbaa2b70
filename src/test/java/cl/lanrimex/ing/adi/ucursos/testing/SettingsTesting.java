package cl.lanrimex.ing.adi.ucursos.testing;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Snackbars for the subscriptions and preferences tests. */
public final class SettingsTesting {
    private SettingsTesting() {
    }

    /** Waits until the activity shows a snackbar with that text. */
    public static void waitForSnackbar(Activity activity, String text) {
        AuthTesting.await(() -> hasSnackbar(activity.getWindow().getDecorView(), text));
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
