package cl.lanrimex.ing.adi.ucursos.utilities;

import android.content.Context;
import android.util.Log;

/**
 * Registro de las pantallas que abre el usuario. No hay un servicio de analítica: cada pantalla
 * queda solo en el log de Android.
 */
public class AnalyticsTracker {
    private static final String TAG = "AnalyticsTracker";

    private static AnalyticsTracker instance;

    private AnalyticsTracker() {
    }

    public static synchronized AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    /**
     * Registra la pantalla (actividad o fragmento) por el nombre de su clase.
     */
    public void sendScreenView(Object screen) {
        if (screen == null) {
            return;
        }
        Log.i(TAG, "Pantalla: " + screen.getClass().getSimpleName());
    }
}
