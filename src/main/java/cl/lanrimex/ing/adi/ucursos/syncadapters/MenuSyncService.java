/*
 * Builds one MenuSyncAdapter with the application context when the service is created, and gives
 * its binder to every client that binds, so the system can run menu syncs.
 */
package cl.lanrimex.ing.adi.ucursos.syncadapters;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Servicio que entrega al sistema el SyncAdapter del menú (menuelements).
 */
public class MenuSyncService extends Service
{
    private MenuSyncAdapter syncAdapter;

    @Override
    public void onCreate()
    {
        super.onCreate();
        syncAdapter = new MenuSyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Android runs onCreate before any onBind, so syncAdapter is already set here.
        return syncAdapter.getSyncAdapterBinder();
    }
}
