package cl.lanrimex.ing.adi.ucursos.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.AboutActivity;
import cl.lanrimex.ing.adi.ucursos.gcm.GcmUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.CrashUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.NetworkUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.SnackbarUtils;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiCallback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Fragmento que muestra las preferencias de un usuario y las carga a través
 * de SharedPreferences.
 */
public class PreferencesFragment extends PreferenceFragmentCompat {
    /* METODOS DE LA INTERFAZ DE LA ACTIVIDAD */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Loads the preference tree from XML. Every findPreference lookup in onCreate depends on
        // the keys defined there.
        setPreferencesFromResource(R.xml.preferences,rootKey);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //-----------------------------------------------------------------------------//
        /*
         * Cuando se presiona sobre la preferencia de test de notificaciones
         * se envia un mensaje de push.
         */
        Preference notificationsTestPreference = findPreference(getResources()
                .getString(R.string.preferences_key_notifications_test));

        // findPreference returns null when the key is not in the XML, so the listener is attached
        // only if the item exists.
        if(notificationsTestPreference != null){
            notificationsTestPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    //Verificamos que el fragmento este añadido.
                    if(!PreferencesFragment.this.isAdded())
                        return true;

                    //Se dispara una notificación sólo en el caso de que hayan
                    //pasado 60 segundos desde la última enviada.
                    SharedPreferences preferences = ApplicationUtilities.getPreferences(getActivity());
                    long lastTimeInUnix = preferences.getLong(
                            getResources().getString(R.string.preferences_key_notifications_test_time), 0);
                    // This is elapsed seconds, not a timestamp. The stored value is milliseconds,
                    // so a gap of 75,000 ms gives 75, which passes the 60 s check. The default of
                    // 0 makes the first tap always pass.
                    long elapsedSeconds = (System.currentTimeMillis() - lastTimeInUnix) / 1000;

                    //Se verifica la existencia de conexión a internet.
                    if(PreferencesFragment.this.isAdded() && !NetworkUtilities.isConnected(getActivity())){
                        SnackbarUtils.snackbar(R.string.preferences_notifications_test_no_connection,SnackbarUtils.Type.ERROR,PreferencesFragment.this);
                    }
                    else if(elapsedSeconds >= 60)
                        sendRegistrationTest();
                    else {
                        //Verificamos antes de mostrar mensaje si el fragmento sigue añadido.
                        if(PreferencesFragment.this.isAdded())
                            SnackbarUtils.snackbar(R.string.preferences_notifications_test_wait,SnackbarUtils.Type.WARNING,PreferencesFragment.this);
                    }

                    // Returning false reports the click as not handled, so the Preference's
                    // default click handling still runs.
                    return false;
                }
            });
        }

        //-----------------------------------------------------------------------------//
        /*
         * Si se presiona sobre la opción de mostrar información de la app,
         * se lanza la activity correspondiente.
         */
        Preference aboutPreference = findPreference(
                getResources().getString(R.string.preferences_key_about));

        if(aboutPreference != null){
            aboutPreference.setOnPreferenceClickListener(preference -> {
                //Abrimos actividad de la información de la app.
                if (PreferencesFragment.this.isAdded())
                    startActivity(AboutActivity.getNewActivityIntent(PreferencesFragment.this.getActivity()));
                return false;
            });
        }

        Preference versionPreference = findPreference(
                getResources().getString(R.string.preferences_key_version));

        if(versionPreference != null)
            versionPreference.setSummary(ApplicationUtilities.getVersionName(getActivity()));

        Preference themePreference = findPreference(
                getResources().getString(R.string.preferences_key_theme));
        themePreference.setOnPreferenceChangeListener( (preference,newValue) -> {
            int mode = getNightMode(newValue.toString());
            // Applies app-wide. Returning true lets the new value be persisted.
            AppCompatDelegate.setDefaultNightMode(mode);
            return true;
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAdded())
            ApplicationUtilities.secureActivity(getActivity());
    }

    /**
     * Método que envía un push a la cuenta asociada al registro associado
     * a la clave proporcionada por Google.
     */
    private void sendRegistrationTest(){
        //Se verifica que el fragmento este anexado a su activity.
        if(!isAdded())
            return;

        //Obteniendo la clave de registro de Google.
        final String gcmRegistrationId = GcmUtilities.getRegistrationId(getActivity());

        //Verificamos que la clave se obtuvo correctamente y que tenemos activadas
        //las notificaciones en el sistema del celular.
        if(TextUtils.isEmpty(gcmRegistrationId) || !GcmUtilities.areNotificationsToggled(getContext())){
            // The fragment can detach before this runs, so isAdded is checked again inside.
            getActivity().runOnUiThread(() -> {
                //Verificamos que el fragmento siga añadido.
                if(!isAdded())
                    return;

                SnackbarUtils.snackbar(R.string.preferences_notifications_desactivated,
                        SnackbarUtils.Type.ERROR, PreferencesFragment.this);
            });

            return;
        }

        //Construyendo url.
        String url;
        try {
            // The registration id is URL-encoded so any reserved characters in it cannot break the
            // query string.
            url = "/usuario/_/mis_canales/ping?key=" + URLEncoder.encode(gcmRegistrationId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this branch only satisfies the
            // checked exception.
            CrashUtilities.report(e,gcmRegistrationId.getBytes());
            return;
        }

        //Verificamos que el fragmento este anexado a su activity antes de realizar la request.
        if(!isAdded())
            return;

        //Realizando request al servidor.
        UcursosApi.getInstance(getActivity()).makeGetRequest(url).asyncExecute(new UcursosApiCallback() {
            @Override
            public void onUcursosApiSuccess(byte[] result) {
                //Nada que hacer aca mismo.
            }

            @Override
            public void onUcursosApiError(UcursosError error) {
                //Verificamos que el fragmento siga anexado a su actividad
                if(!isAdded())
                    return;

                //En el caso de que ocurra un error lo informamos.
                PreferencesFragment.this.getActivity().runOnUiThread(() -> {
                    // Only errors carrying a non-empty server response are reported. Both log
                    // lines are written before recordException so they are attached to that
                    // report.
                    if (!TextUtils.isEmpty(error.getServerResponse())) {
                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                        crashlytics.log("sendRegistrationTest -- Key from memory: " + gcmRegistrationId);
                        crashlytics.log("sendRegistrationTest -- " + error.getServerResponse());
                        crashlytics.recordException(new Exception("Error en ping!"));
                    }

                    //Volviendo a verificar si el fragment sigue anexado por nuevos cambios
                    //que pudieron ocurrir.
                    if(!isAdded())
                        return;

                    SnackbarUtils.snackbar(R.string.preferences_notifications_test_error,
                            SnackbarUtils.Type.ERROR, PreferencesFragment.this);
                });
            }

            @Override
            public void onUcursosApiPostExecution() {
                //No realizamos implementación por ahora.
            }
        });

        //Guardando nueva cota de tiempo para controlar próxima expedición de notificaciones.
        SharedPreferences preferences = ApplicationUtilities.getPreferences(getActivity());
        SharedPreferences.Editor editor = preferences.edit();
        // The stamp is written as soon as the request is queued, outside the callbacks. A failed
        // ping therefore still starts the 60 s wait. It is stored in milliseconds, as the reader
        // in onCreate expects.
        editor.putLong(getResources().getString(R.string.preferences_key_notifications_test_time),
                System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Maps the stored theme string to a night mode. Anything other than "DARK" or "SYSTEM",
     * including unknown values, gives MODE_NIGHT_NO.
     */
    private int getNightMode(String mode){
        switch(mode){
            case "DARK":
                return AppCompatDelegate.MODE_NIGHT_YES;
            case "SYSTEM":
                return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }
        return AppCompatDelegate.MODE_NIGHT_NO;
    }
}
