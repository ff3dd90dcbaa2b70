/*
 * Hosts PreferencesFragment directly in the window's root content view, with no layout of its own.
 * It sets the title and the up arrow, and sends an analytics screen view each time it starts.
 * getNewActivityIntent reuses an existing instance rather than stacking a new one.
 */
package cl.lanrimex.ing.adi.ucursos.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.fragments.PreferencesFragment;
import cl.lanrimex.ing.adi.ucursos.utilities.AnalyticsTracker;

/**
 * Actividad de preferencias: presenta {@link PreferencesFragment}.
 */
public class PreferencesActivity extends AppCompatActivity {

    public static Intent getNewActivityIntent(Context context) {
        Intent intent = new Intent(context, PreferencesActivity.class);
        // CLEAR_TOP with SINGLE_TOP closes whatever sits above an existing instance and hands it
        // the intent, so opening preferences twice never stacks two copies.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is set in code because no layout is inflated here that could carry one.
        setTitle(R.string.preferences);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Al recrearse (cambio de tema, rotación) el fragment ya restaurado se conserva.
        if (savedInstanceState == null) {
            // replace on android.R.id.content puts the fragment in the window's root view, so no
            // layout resource is needed.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, new PreferencesFragment())
                    .commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A screen view is recorded on every start, including each return from another screen.
        AnalyticsTracker.getInstance(getApplicationContext()).sendScreenView(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow only finishes the activity, returning to the screen that opened it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
