/*
 * Shows a welcome layout whose single button moves on to MainActivity and closes this screen. A
 * screen view is sent to the analytics tracker on each start.
 */
package cl.lanrimex.ing.adi.ucursos.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.utilities.AnalyticsTracker;

/**
 * Bienvenida que se muestra tras ingresar con la primera cuenta. Su botón lleva a MainActivity.
 */
public class WelcomeActivity extends AppCompatActivity {

    public static Intent getNewActivityIntent(Context context) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        // NEW_TASK lets a non-activity context start this screen; CLEAR_TOP closes any activities
        // above an existing instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        Button continueButton = findViewById(R.id.welcome_continue);
        // MainActivity is started before finish(), so pressing back from the main screen does not
        // return here.
        continueButton.setOnClickListener(v -> {
            startActivity(MainActivity.getNewActivityIntent(this));
            finish();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance(getApplicationContext()).sendScreenView(this);
    }
}
