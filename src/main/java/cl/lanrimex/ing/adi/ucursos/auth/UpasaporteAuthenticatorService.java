package cl.lanrimex.ing.adi.ucursos.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Servicio que el AccountManager enlaza para llegar al autenticador de las cuentas de
 * U-Pasaporte (cl.ucampus.gendarmeria.account).
 */
public class UpasaporteAuthenticatorService extends Service {
    private UpasaporteAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new UpasaporteAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
