package cl.lanrimex.ing.adi.ucursos.syncadapters;

import android.accounts.Account;
import android.appwidget.AppWidgetManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.models.Event;
import cl.lanrimex.ing.adi.ucursos.providers.AuthenticatedEventsContentProvider;
import cl.lanrimex.ing.adi.ucursos.providers.EventsContentProvider;
import cl.lanrimex.ing.adi.ucursos.utilities.NetworkUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.SyncAdapterUtilities;
import cl.lanrimex.ing.adi.ucursos.widgets.ScheduleWidgetProvider;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiCallback;

/**
 * SyncAdapter de los eventos del horario (tabla events). Atiende las authorities events y
 * authenticatedevents: cada una llena la tabla a través de su propio content provider.
 */
public class EventsSyncAdapter
        extends AbstractThreadedSyncAdapter
{
    public static final String SYNC_FINISHED = "SYNCADAPTER_EVENTS_SYNC_FINISHED";

    /**
     * Eventos del horario del usuario: arreglo JSON de objetos con las llaves de Event.
     */
    static final String EVENTS_PATH = "/usuario/_/horario/eventos";

    /**
     * Constructor
     *
     * @param context        Contexto de la aplicación
     * @param autoInitialize true para inicializar automáticamente el adapter
     */
    public EventsSyncAdapter(Context context, boolean autoInitialize)
    {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(
            Account account, Bundle extras,
            String authority, ContentProviderClient contentProviderClient,
            SyncResult syncResult
    )
    {
        if (getContext() == null) return;

        Uri contentUri = AuthenticatedEventsContentProvider.AUTHORITY.equals(authority)
                ? AuthenticatedEventsContentProvider.CONTENT_URI
                : EventsContentProvider.CONTENT_URI;

        // Sin conexión queda pendiente para cuando vuelva (SyncAdapterUtilities.resolveUpdates)
        if (!NetworkUtilities.isConnected(getContext()))
        {
            SyncAdapterUtilities.setUpdate(getContext(), EventsContentProvider.AUTHORITY);
            sendSyncFinished(getContext());
            return;
        }

        UcursosApi.getInstance(getContext())
                .makeGetRequest(EVENTS_PATH)
                .blockingExecute(new EventsSyncAdapterCallback(getContext(), contentUri, syncResult));
    }

    private static void sendSyncFinished(Context context)
    {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(SYNC_FINISHED));
    }

    /**
     * Clase manejadora de la respuesta con los eventos
     */
    private static class EventsSyncAdapterCallback implements UcursosApiCallback
    {
        private final Context context;
        private final Uri contentUri;
        private final SyncResult syncResult;

        private EventsSyncAdapterCallback(Context context, Uri contentUri, SyncResult syncResult)
        {
            this.context = context;
            this.contentUri = contentUri;
            this.syncResult = syncResult;
        }

        @Override
        public void onUcursosApiSuccess(byte[] data)
        {
            // Sin fecha no se puede ubicar el evento en el horario
            ContentValues[] events = SyncResponses.validRows(context, data, Event.class, Event.COLUMN_DATE, syncResult);
            if (events == null) return;

            // La respuesta es el horario completo: reemplaza a los eventos guardados
            syncResult.stats.numDeletes += context.getContentResolver().delete(contentUri, null, null);
            syncResult.stats.numInserts += context.getContentResolver().bulkInsert(contentUri, events);

            updateScheduleWidgets();
        }

        /**
         * Los widgets de horario vuelven a leer los eventos.
         */
        private void updateScheduleWidgets()
        {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            if (appWidgetManager == null) return;
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context, ScheduleWidgetProvider.class));
            if (appWidgetIds != null && appWidgetIds.length > 0)
            {
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.schedule_list_view);
            }
        }

        @Override
        public void onUcursosApiError(UcursosError error)
        {
            SyncResponses.reportError(error, syncResult, "EventsSyncAdapter", "Error al actualizar eventos");
        }

        @Override
        public void onUcursosApiPostExecution()
        {
            // Detiene los indicadores de carga del calendario y de los eventos por día
            sendSyncFinished(context);
        }
    }
}
