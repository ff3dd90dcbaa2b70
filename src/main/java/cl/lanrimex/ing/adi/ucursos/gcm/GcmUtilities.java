package cl.lanrimex.ing.adi.ucursos.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiJsonCallback;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manejo de la llave push del dispositivo.
 *
 * La llave la entrega Firebase Messaging y se guarda en el dispositivo. registerKey y
 * unregisterKey la informan al servidor y guardan si las notificaciones quedaron activadas; el
 * resultado se avisa con el broadcast local ERROR_UPDATING_KEY y el extra "error".
 */
public class GcmUtilities {

    public static final String ERROR_UPDATING_KEY = "cl.ucampus.gendarmeria.ERROR_UPDATING_KEY";
    public static final String EXTRA_ERROR = "error";

    /**
     * Tipo de las llaves que entrega Firebase Cloud Messaging.
     */
    public static final String TYPE_FCM = "fcm";

    static final String REGISTER_PATH = "/usuario/_/mis_canales/registrar";
    static final String UNREGISTER_PATH = "/usuario/_/mis_canales/desregistrar";
    static final String KEYS_PATH = "/usuario/_/mis_canales/llaves";

    private static final String PREFERENCES_NAME = "GCM_PREFERENCES";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_TYPE = "type";
    private static final String KEY_NOTIFICATIONS_TOGGLED = "notifications_toggled";

    private GcmUtilities() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Llave push guardada en el dispositivo. Si aún no hay una se pide a Firebase; si Firebase
     * no la tiene lista todavía se guarda cuando llegue y por ahora se retorna "".
     *
     * @return la llave o "" si aún no existe
     */
    public static String getRegistrationId(Context context) {
        String registrationId = getPreferences(context).getString(KEY_REGISTRATION_ID, "");
        if (!TextUtils.isEmpty(registrationId)) {
            return registrationId;
        }
        final Context applicationContext = context.getApplicationContext();
        Task<String> task = FirebaseMessaging.getInstance().getToken();
        if (task.isComplete()) {
            if (task.isSuccessful() && !TextUtils.isEmpty(task.getResult())) {
                storeRegistrationId(applicationContext, task.getResult());
                return task.getResult();
            }
            return "";
        }
        task.addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                if (!TextUtils.isEmpty(token)) {
                    storeRegistrationId(applicationContext, token);
                }
            }
        });
        return "";
    }

    /**
     * Tipo de la llave guardada (el servicio que la emitió), "" si no hay llave.
     */
    public static String getType(Context context) {
        return getPreferences(context).getString(KEY_TYPE, "");
    }

    /**
     * Si el usuario tiene activadas las notificaciones push (por omisión sí).
     */
    public static boolean areNotificationsToggled(Context context) {
        return getPreferences(context).getBoolean(KEY_NOTIFICATIONS_TOGGLED, true);
    }

    /**
     * Guarda la llave entregada por Firebase.
     */
    private static void storeRegistrationId(Context context, String registrationId) {
        getPreferences(context).edit()
                .putString(KEY_REGISTRATION_ID, registrationId)
                .putString(KEY_TYPE, TYPE_FCM)
                .apply();
    }

    /**
     * Registra la llave en el servidor. Si el servidor la acepta, las notificaciones quedan
     * activadas; en cualquier caso se avisa el resultado con ERROR_UPDATING_KEY.
     *
     * @param context contexto
     * @param regid   llave push
     * @param type    tipo de la llave (getType)
     */
    public static void registerKey(Context context, final String regid, String type) {
        final Context applicationContext = context.getApplicationContext();
        UcursosApi api = UcursosApi.getInstance(applicationContext);
        if (TextUtils.isEmpty(regid) || api.getAccountsCount() == 0) {
            sendResult(applicationContext, true);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("key", regid);
        params.put("tipo", TextUtils.isEmpty(type) ? TYPE_FCM : type);
        api.makePostRequest(REGISTER_PATH, params)
                .asyncExecute(new UcursosApiJsonCallback(applicationContext) {
                    @Override
                    public void onUcursosApiSuccess(Object response) {
                        if (isAccepted(response)) {
                            getPreferences(context).edit()
                                    .putBoolean(KEY_NOTIFICATIONS_TOGGLED, true)
                                    .apply();
                            sendResult(context, false);
                        } else {
                            sendResult(context, true);
                        }
                    }

                    @Override
                    public void onUcursosApiError(UcursosError error) {
                        sendResult(context, true);
                    }
                });
    }

    /**
     * Elimina la llave del servidor (la llave basta para identificarla, no hace falta sesión).
     * Si el servidor lo acepta, las notificaciones quedan desactivadas; en cualquier caso se
     * avisa el resultado con ERROR_UPDATING_KEY.
     * Sin cuenta (al cerrar sesión) se vuelve además a la preferencia por omisión, así la próxima
     * cuenta parte con las notificaciones activadas.
     */
    public static void unregisterKey(Context context) {
        final Context applicationContext = context.getApplicationContext();
        final String regid = getPreferences(applicationContext).getString(KEY_REGISTRATION_ID, "");
        if (TextUtils.isEmpty(regid)) {
            // Nunca hubo llave: no hay nada registrado en el servidor
            toggleOff(applicationContext);
            sendResult(applicationContext, false);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("key", regid);
        UcursosApi.getInstance(applicationContext).makePostRequest(UNREGISTER_PATH, params)
                .asyncExecute(new UcursosApiJsonCallback(applicationContext) {
                    @Override
                    public void onUcursosApiSuccess(Object response) {
                        if (isAccepted(response)) {
                            toggleOff(context);
                            sendResult(context, false);
                        } else {
                            sendResult(context, true);
                        }
                    }

                    @Override
                    public void onUcursosApiError(UcursosError error) {
                        if (UcursosApi.getInstance(context).getAccountsCount() == 0) {
                            resetToggle(context);
                        }
                        sendResult(context, true);
                    }
                });
    }

    /**
     * Verifica que el servidor tenga la llave actual del dispositivo: si las notificaciones
     * están activadas y el servidor no la tiene entre las llaves del usuario, la registra.
     */
    public static void checkTokenSynced(Context context) {
        final Context applicationContext = context.getApplicationContext();
        if (UcursosApi.getInstance(applicationContext).getAccountsCount() == 0) {
            return;
        }
        Task<String> task = FirebaseMessaging.getInstance().getToken();
        if (task.isComplete()) {
            if (task.isSuccessful()) {
                checkTokenSynced(applicationContext, task.getResult());
            }
            return;
        }
        task.addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                checkTokenSynced(applicationContext, token);
            }
        });
    }

    private static void checkTokenSynced(final Context context, final String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        storeRegistrationId(context, token);
        if (!areNotificationsToggled(context)) {
            return;
        }
        UcursosApi.getInstance(context).makeGetRequest(KEYS_PATH)
                .asyncExecute(new UcursosApiJsonCallback(context) {
                    @Override
                    public void onUcursosApiSuccess(Object response) {
                        if (!(response instanceof JSONObject)) {
                            return;
                        }
                        JSONArray keys = ((JSONObject) response).optJSONArray("keys");
                        if (keys != null) {
                            for (int i = 0; i < keys.length(); i++) {
                                if (token.equals(keys.optString(i))) {
                                    return;
                                }
                            }
                        }
                        registerKey(context, token, getType(context));
                    }
                });
    }

    /**
     * Firebase entregó una llave nueva: se guarda y, si las notificaciones están activadas y hay
     * sesión, se registra en el servidor.
     */
    static void onNewToken(Context context, String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        storeRegistrationId(applicationContext, token);
        if (areNotificationsToggled(applicationContext)
                && UcursosApi.getInstance(applicationContext).getAccountsCount() > 0) {
            registerKey(applicationContext, token, getType(applicationContext));
        }
    }

    private static void resetToggle(Context context) {
        getPreferences(context).edit().remove(KEY_NOTIFICATIONS_TOGGLED).apply();
    }

    /**
     * Notificaciones desactivadas; sin cuenta, de vuelta a la preferencia por omisión.
     */
    private static void toggleOff(Context context) {
        if (UcursosApi.getInstance(context).getAccountsCount() == 0) {
            resetToggle(context);
        } else {
            getPreferences(context).edit().putBoolean(KEY_NOTIFICATIONS_TOGGLED, false).apply();
        }
    }

    /**
     * El servidor responde 1 (o {"status":"1"}) cuando acepta el cambio.
     */
    private static boolean isAccepted(Object response) {
        return response instanceof JSONObject
                && "1".equals(((JSONObject) response).optString("status"));
    }

    private static void sendResult(Context context, boolean error) {
        Intent intent = new Intent(ERROR_UPDATING_KEY);
        intent.putExtra(EXTRA_ERROR, error);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
