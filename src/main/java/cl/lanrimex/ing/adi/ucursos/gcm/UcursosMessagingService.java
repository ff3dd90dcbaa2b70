package cl.lanrimex.ing.adi.ucursos.gcm;

import android.text.TextUtils;

import cl.lanrimex.ing.adi.ucursos.notifications.UcursosNotificationHandler;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Recibe los mensajes push y las llaves nuevas de Firebase Cloud Messaging.
 */
public class UcursosMessagingService extends FirebaseMessagingService {

    /**
     * Un mensaje trae en sus datos la publicación (c, t, d, u, ...). Se guarda en el centro de
     * notificaciones y se muestra al usuario. Sin sesión o sin canal no se hace nada.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null || remoteMessage.getData() == null) {
            return;
        }
        // El handler escribe en el mapa (la fecha de recepción), por eso se copia
        Map<String, String> msg = new HashMap<>(remoteMessage.getData());
        if (TextUtils.isEmpty(msg.get("c"))) {
            return;
        }
        if (UcursosApi.getInstance(getApplicationContext()).getAccountsCount() == 0) {
            return;
        }

        UcursosNotificationHandler handler = new UcursosNotificationHandler(getApplicationContext(), msg);
        if (handler.process()) {
            handler.notifyToUser();
        }
    }

    /**
     * Firebase entregó una llave nueva: se guarda y se registra en el servidor si las
     * notificaciones están activadas.
     */
    @Override
    public void onNewToken(String token) {
        GcmUtilities.onNewToken(getApplicationContext(), token);
    }
}
