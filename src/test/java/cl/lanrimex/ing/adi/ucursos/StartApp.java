/*
 * Drives the app under Robolectric from its launcher entry to the screen it settles on, then dumps
 * that screen. The test method finds the first launcher activity and hands each intent to the
 * private start helper. That helper builds the activity through its full lifecycle and drains the
 * main looper, so posted work runs before the next step. The loop keeps feeding intents the app
 * started back to start, so only the last activity started is printed and drawn. printTexts walks
 * the view tree depth first.
 */
package cl.lanrimex.ing.adi.ucursos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import cl.lanrimex.ing.adi.ucursos.testing.StandInTestRunner;

/**
 * The start command (README): plays the launcher. It resolves the launcher activity from the
 * manifest, starts it, lets the main looper run, follows the activities the app itself starts,
 * then prints the visible texts of the screen and writes target/screen.png.
 */
@RunWith(StandInTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own launcher activities; if none match,
        // found.get(0) throws IndexOutOfBoundsException.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        launch.setClassName(app, found.get(0).activityInfo.name);
        Activity activity = start(launch);
        Intent next;
        // Each call takes one intent off the application's started-activity queue. The loop stops
        // at the first intent without an explicit component, because start needs a class name to
        // build it.
        while ((next = shadowOf(app).getNextStartedActivity()) != null && next.getComponent() != null) {
            activity = start(next);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(root);
        // Uses the decor view's laid-out size; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // Throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void printTexts(View view) {
        // A hidden view ends the recursion, so no child of a GONE or INVISIBLE group is printed,
        // even a visible one.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText and CheckBox are tested before the plain TextView branch because both are
        // TextView subclasses. An empty field prints its hint instead.
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println("[field] " + (field.getText().length() > 0 ? field.getText() : field.getHint()));
        } else if (view instanceof CheckBox) {
            System.out.println("[box] " + ((CheckBox) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
