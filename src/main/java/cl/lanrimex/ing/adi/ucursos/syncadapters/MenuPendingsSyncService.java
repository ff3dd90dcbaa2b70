package cl.lanrimex.ing.adi.ucursos.syncadapters;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Servicio que entrega al sistema el SyncAdapter de los contadores de pendientes (menuelementspendingcounts).
 */
public class MenuPendingsSyncService extends Service
{
    private MenuPendingsSyncAdapter syncAdapter;

    @Override
    public void onCreate()
    {
        super.onCreate();
        syncAdapter = new MenuPendingsSyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return syncAdapter.getSyncAdapterBinder();
    }
}
