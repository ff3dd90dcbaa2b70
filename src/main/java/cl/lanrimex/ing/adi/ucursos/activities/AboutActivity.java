/*
 * Shows the app name and the installed version name, and sends a screen view to the analytics
 * tracker whenever the screen becomes visible. Other screens open it through getNewActivityIntent,
 * and the action bar's up arrow closes it.
 */
package cl.lanrimex.ing.adi.ucursos.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.utilities.AnalyticsTracker;
import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;

/**
 * Información de la app: nombre y versión instalada.
 */
public class AboutActivity extends AppCompatActivity {

    public static Intent getNewActivityIntent(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        // CLEAR_TOP with SINGLE_TOP: if an AboutActivity is already in the task, the activities
        // above it are closed and that instance receives the intent instead of a second copy being
        // created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // The support action bar is null when the theme has none, so the up arrow is only enabled
        // when a bar exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        TextView name = findViewById(R.id.about_app_name);
        name.setText(R.string.app_name);
        TextView version = findViewById(R.id.about_app_version);
        version.setText(ApplicationUtilities.getVersionName(this));
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, so one screen view is sent per visit,
        // not per creation.
        AnalyticsTracker.getInstance(getApplicationContext()).sendScreenView(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this screen and goes back to whatever is below it, rather than
        // navigating to a declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
