package cl.lanrimex.ing.adi.ucursos.interfaces;

import android.app.Activity;

import androidx.appcompat.app.AppCompatDialog;

/**
 * Implementada por las actividades que muestran diálogos desde tareas en segundo plano
 * (por ejemplo {@link cl.lanrimex.ing.adi.ucursos.utilities.UpdateChecker}): permite saber si la
 * actividad sigue en primer plano y registrar los diálogos abiertos para descartarlos al detenerse.
 */
public interface ActivityRunningInterface {

    /**
     * @return true mientras la actividad está en primer plano (entre onStart y onStop)
     */
    boolean isActivityRunning();

    /**
     * Registra un diálogo mostrado sobre la actividad, para descartarlo con {@link #dismissDialogs()}.
     *
     * @param dialog el diálogo mostrado
     */
    void putDialog(AppCompatDialog dialog);

    /**
     * Descarta los diálogos registrados con {@link #putDialog(AppCompatDialog)}.
     */
    void dismissDialogs();

    /**
     * @return la actividad misma
     */
    Activity getActivity();
}
