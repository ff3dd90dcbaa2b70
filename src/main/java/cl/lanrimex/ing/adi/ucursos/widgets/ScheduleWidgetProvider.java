/*
 * Drives the schedule widget by building each instance's list view, wiring its clicks and refresh
 * button, and handling the broadcasts they send. onUpdate binds the list to ScheduleWidgetService
 * and registers two pending intents aimed at this provider: a click template with
 * SCHEDULE_CLICKED, and a refresh intent with DATA_UPDATED plus the widget ids. onReceive turns a
 * click into a MainActivity launch with a checked campus URL. DATA_UPDATED or a device unlock
 * triggers a list data refresh followed by another onUpdate.
 */
package cl.lanrimex.ing.adi.ucursos.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;

public class ScheduleWidgetProvider extends AppWidgetProvider {

    protected static final String DATA_UPDATED =
            "Gendarmería_WIDGET_UPDATE";
    protected static final String SCHEDULE_CLICKED =
            "Gendarmería_WIDGET_SCHEDULE_CLICKED";
    protected static final String EXTRA_CURSO_URL_ID =
            "Gendarmería_WIDGET_CURSO_ID";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        PendingIntent updatePendingIntent = getPendingSelfIntent(context, DATA_UPDATED, appWidgetIds);

        for(int widgetId : appWidgetIds) {
            RemoteViews views = updateWidgetListView(context, widgetId);
            Intent clickIntentTemplate = new Intent(context, ScheduleWidgetProvider.class).setAction(SCHEDULE_CLICKED);
            // The template stays mutable so each row's fill-in intent can add its URL extra.
            // Request code 0 does not collide with the refresh intent because the two actions
            // differ.
            PendingIntent clickPendingIntentTemplate =
                    Build.VERSION.SDK_INT>=Build.VERSION_CODES.M ?
                            PendingIntent.getBroadcast(context, 0, clickIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE) :
                            PendingIntent.getBroadcast(context, 0, clickIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setPendingIntentTemplate(R.id.schedule_list_view, clickPendingIntentTemplate);
            views.setOnClickPendingIntent(R.id.widget_refresh_button, updatePendingIntent);

            appWidgetManager.updateAppWidget(widgetId, views);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so the base class still routes standard widget broadcasts, such as updates,
        // to onUpdate.
        super.onReceive(context, intent);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        if(SCHEDULE_CLICKED.equals(intent.getAction())) {
            String ucampusURL = intent.getStringExtra(EXTRA_CURSO_URL_ID);
            // A missing URL, or one that is not https on the campus host, falls back to the user's
            // schedule page. For example, an http link to the right host is replaced.
            if(ucampusURL == null || !isCampusUrl(ucampusURL)) {
                ucampusURL = "https://campus.example/usuario/_/horario";
            }
            Intent clickIntent = MainActivity.getNewActivityIntent(context);
            clickIntent.putExtra("u", ucampusURL);
            clickIntent.setData(Uri.parse(ucampusURL));

            clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(clickIntent);
        }
        else if(Intent.ACTION_USER_PRESENT.equals(intent.getAction()) || DATA_UPDATED.equals(intent.getAction())) {
            int appWidgetIds[] = intent.getIntArrayExtra("ids");
            if (appWidgetIds == null) {
                // The unlock broadcast carries no ids: every schedule widget is updated.
                appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
            }
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.schedule_list_view);
            Toast.makeText(context, "Widget de Horario actualizado.", Toast.LENGTH_SHORT).show();

            // Rebuilding the views afterwards reattaches the adapter and both pending intents for
            // the same ids.
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

    private static boolean isCampusUrl(String url) {
        Uri uri = Uri.parse(url);
        // Both checks are exact string matches, so a subdomain of the campus host is rejected.
        return "https".equals(uri.getScheme()) && "campus.example".equals(uri.getHost());
    }

    private RemoteViews updateWidgetListView(Context context, int appWidgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_schedule);

        Intent adapter = new Intent(context, ScheduleWidgetService.class);
        adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Encoding the intent into its own data URI makes it differ for each widget id. Extras do
        // not count in intent equality, so without this several widgets could share one cached
        // adapter.
        adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));

        rv.setRemoteAdapter(R.id.schedule_list_view, adapter);

        return rv;
    }

    protected PendingIntent getPendingSelfIntent(Context context, String action, int[] ids) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing pending intent, so the
        // latest ids array is the one that gets delivered.
        intent.putExtra("ids", ids);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void sendUpdateIntent(Context context) {
        ComponentName componentName = new ComponentName(context, ScheduleWidgetProvider.class);
        // Collects the ids of every placed instance of this provider so one broadcast covers all
        // of them.
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);

        Intent intent = new Intent(context, ScheduleWidgetProvider.class);
        intent.setAction(DATA_UPDATED);
        intent.putExtra("ids", appWidgetIds);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
