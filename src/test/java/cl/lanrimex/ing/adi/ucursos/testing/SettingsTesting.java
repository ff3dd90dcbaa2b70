package cl.lanrimex.ing.adi.ucursos.testing;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Snackbars for the subscriptions and preferences tests. */
public final class SettingsTesting {
    private SettingsTesting() {
    }

    /** Waits until the activity shows a snackbar with that text; returns the view of its text. */
    public static TextView waitForSnackbar(Activity activity, String text) {
        TextView[] shown = new TextView[1];
        AuthTesting.await(() -> (shown[0] = snackbar(activity.getWindow().getDecorView(), text)) != null);
        return shown[0];
    }

    private static TextView snackbar(View view, String text) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = snackbar(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
