package cl.lanrimex.ing.adi.ucursos.syncadapters;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Servicio que entrega al sistema el SyncAdapter de las publicaciones (feeds).
 */
public class FeedsSyncService extends Service
{
    private FeedsSyncAdapter syncAdapter;

    @Override
    public void onCreate()
    {
        super.onCreate();
        syncAdapter = new FeedsSyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return syncAdapter.getSyncAdapterBinder();
    }
}
