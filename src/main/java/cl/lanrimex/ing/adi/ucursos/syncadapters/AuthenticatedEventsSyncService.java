package cl.lanrimex.ing.adi.ucursos.syncadapters;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Servicio que entrega al sistema el SyncAdapter de los eventos autenticados
 * (authenticatedevents), con el mismo adapter de eventos.
 */
public class AuthenticatedEventsSyncService extends Service
{
    private EventsSyncAdapter syncAdapter;

    @Override
    public void onCreate()
    {
        super.onCreate();
        syncAdapter = new EventsSyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return syncAdapter.getSyncAdapterBinder();
    }
}
