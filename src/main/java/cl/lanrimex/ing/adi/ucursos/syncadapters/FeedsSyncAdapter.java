package cl.lanrimex.ing.adi.ucursos.syncadapters;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cl.lanrimex.ing.adi.ucursos.database.DBHelper;
import cl.lanrimex.ing.adi.ucursos.models.Feed;
import cl.lanrimex.ing.adi.ucursos.providers.FeedsContentProvider;
import cl.lanrimex.ing.adi.ucursos.utilities.NetworkUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.SyncAdapterUtilities;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.ImpossibleAndroidException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteAccountNotPresentException;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * SyncAdapter de las publicaciones del timeline (tabla feeds).
 */
public class FeedsSyncAdapter
        extends AbstractThreadedSyncAdapter
{
    public static final String SYNC_FINISHED = "SYNCADAPTER_FEEDS_SYNC_FINISHED";

    /**
     * Publicaciones del usuario: arreglo JSON de objetos con las llaves de Feed.
     */
    static final String FEEDS_PATH = "/usuario/_/mis_canales/novedades";

    /**
     * Tiempo máximo sin sincronizar las publicaciones antes de pedir una actualización.
     */
    private static final long CHECK_PERIOD_MILLIS = 60 * 60 * 1000L;

    private static final String PREFERENCES_NAME = "SYNCADAPTER_FEEDS";
    private static final String KEY_LAST_SYNC = "last_sync";

    /**
     * Constructor
     *
     * @param context        Contexto de la aplicación
     * @param autoInitialize true para inicializar automáticamente el adapter
     */
    public FeedsSyncAdapter(Context context, boolean autoInitialize)
    {
        super(context, autoInitialize);
    }

    /**
     * Revisión al abrir la aplicación: deja la cuenta sincronizable para las publicaciones y, si
     * la última sincronización es más antigua que CHECK_PERIOD_MILLIS (o no ha habido ninguna),
     * deja pendiente una actualización, que SyncAdapterUtilities.resolveUpdates lanza.
     */
    public static void periodicChecks(Context context)
    {
        Account account;
        try
        {
            account = UcursosApi.getInstance(context).getAccount();
        }
        catch (UpasaporteAccountNotPresentException | ImpossibleAndroidException excpt)
        {
            return;
        }

        if (ContentResolver.getIsSyncable(account, FeedsContentProvider.AUTHORITY) <= 0)
        {
            ContentResolver.setIsSyncable(account, FeedsContentProvider.AUTHORITY, 1);
        }

        long lastSync = getPreferences(context).getLong(KEY_LAST_SYNC, 0L);
        if (System.currentTimeMillis() - lastSync > CHECK_PERIOD_MILLIS)
        {
            SyncAdapterUtilities.setUpdate(context, FeedsContentProvider.AUTHORITY);
        }
    }

    private static SharedPreferences getPreferences(Context context)
    {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void onPerformSync(
            Account account, Bundle extras,
            String authority, ContentProviderClient contentProviderClient,
            SyncResult syncResult
    )
    {
        if (getContext() == null) return;

        // Sin conexión queda pendiente para cuando vuelva (SyncAdapterUtilities.resolveUpdates)
        if (!NetworkUtilities.isConnected(getContext()))
        {
            SyncAdapterUtilities.setUpdate(getContext(), FeedsContentProvider.AUTHORITY);
            sendSyncFinished(getContext());
            return;
        }

        UcursosApi.getInstance(getContext())
                .makeGetRequest(FEEDS_PATH)
                .blockingExecute(new FeedsSyncAdapterCallback(getContext(), syncResult));
    }

    private static void sendSyncFinished(Context context)
    {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(SYNC_FINISHED));
    }

    /**
     * Clase manejadora de la respuesta con las publicaciones
     */
    private static class FeedsSyncAdapterCallback implements UcursosApiCallback
    {
        private final Context context;
        private final SyncResult syncResult;

        private FeedsSyncAdapterCallback(Context context, SyncResult syncResult)
        {
            this.context = context;
            this.syncResult = syncResult;
        }

        @Override
        public void onUcursosApiSuccess(byte[] data)
        {
            // Una publicación sin id no se puede guardar (feed_id es obligatorio y único)
            ContentValues[] feeds = SyncResponses.validRows(context, data, Feed.class, Feed.COLUMN_FEED_ID, syncResult);
            if (feeds == null) return;

            keepLocalStates(feeds);

            int inserted = context.getContentResolver().bulkInsert(FeedsContentProvider.CONTENT_URI, feeds);
            syncResult.stats.numInserts += inserted;

            // Solo se conservan las publicaciones más nuevas
            FeedsContentProvider.clean(context);

            getPreferences(context).edit().putLong(KEY_LAST_SYNC, System.currentTimeMillis()).apply();
        }

        /**
         * Una publicación que vuelve a llegar reemplaza a la guardada: se le copian los estados
         * que solo existen en el dispositivo (vista y recibida por push).
         */
        private void keepLocalStates(ContentValues[] feeds)
        {
            Map<String, int[]> states = new HashMap<>();
            Cursor cursor = DBHelper.getInstance(context).getReadableDatabase().query(
                    Feed.TABLE_NAME,
                    new String[]{Feed.COLUMN_FEED_ID, Feed.COLUMN_SEEN, Feed.COLUMN_FROM_PUSH},
                    Feed.COLUMN_SEEN + " = ? OR " + Feed.COLUMN_FROM_PUSH + " = ?",
                    new String[]{"1", "1"},
                    null, null, null
            );
            try
            {
                while (cursor.moveToNext())
                {
                    states.put(cursor.getString(0), new int[]{cursor.getInt(1), cursor.getInt(2)});
                }
            }
            finally
            {
                cursor.close();
            }

            for (ContentValues feed : feeds)
            {
                int[] state = states.get(feed.getAsString(Feed.COLUMN_FEED_ID));
                if (state != null)
                {
                    feed.put(Feed.COLUMN_SEEN, state[0]);
                    feed.put(Feed.COLUMN_FROM_PUSH, state[1]);
                }
            }
        }

        @Override
        public void onUcursosApiError(UcursosError error)
        {
            SyncResponses.reportError(error, syncResult, "FeedsSyncAdapter", "Error al actualizar publicaciones");
        }

        @Override
        public void onUcursosApiPostExecution()
        {
            // Detiene los indicadores de carga del timeline, haya resultado o no
            sendSyncFinished(context);
        }
    }
}
