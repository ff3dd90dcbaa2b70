/*
 * Supplies the rows of the schedule list widget from the local events table. getData queries
 * events from today through the coming Saturday and drops rows that are incomplete, unparseable or
 * already over. It adds a day-name separator before each new day and then sorts the list. onCreate
 * and onDataSetChanged both rebuild the list this way. getViewAt renders each entry with one of
 * two layouts, and each event row gets a fill-in intent that carries its course URL.
 */
package cl.lanrimex.ing.adi.ucursos.widgets;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.database.DBHelper;
import cl.lanrimex.ing.adi.ucursos.models.Event;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class BlockWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context;
    public BlockWidgetFactory(Context context, Intent intent) {
        this.context = context;
    }
    /**
     * Rebuilt from scratch on every getData call and read by getCount and getViewAt. Separators
     * and events share this one list, so a position can hold a different entry after a refresh.
     */
    private final ArrayList<Block> blocks = new ArrayList<>();

    private void getData() {

        blocks.clear();

        // Selects events dated from today in local time up to the date from SQLite's 'weekday 6'
        // modifier, which moves forward to the next Saturday or stays put if today is one. Rows
        // arrive in ascending date order, which the separator logic below depends on.
        final String sql = String.format(Locale.getDefault(),
                "SELECT * FROM %s AS e WHERE DATE(e.%s) BETWEEN DATE('now', 'localtime') " +
                        "AND DATE('now', 'weekday 6')" +
                        " ORDER BY DATE(e.%s) ASC",
                "events", "date", "date"
        );

        Cursor c;

        // La consulta se hace con la identidad del propio proceso, no la del llamador
        final long identityToken = Binder.clearCallingIdentity();
        try {
            final SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
            c = db.rawQuery(sql, null);
        } finally {
            // Restored in finally so the caller's identity comes back even if opening the database
            // or the query throws; such an exception still leaves getData.
            Binder.restoreCallingIdentity(identityToken);
        }

        SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        SimpleDateFormat dayFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat weekDayFormatter = new SimpleDateFormat("EEEE", new Locale("es","ES"));

        Date now = new Date();

        // Holds the day_of_week of the last separator added. Starting at -1 puts a separator
        // before the first kept event, because rows with day_of_week below 1 are skipped.
        int lastDayAdded = -1;
        while (c.moveToNext()) {
            String date = c.getString(c.getColumnIndex("date"));
            String start_time = c.getString(c.getColumnIndex("start_time_str"));
            String end_time = c.getString(c.getColumnIndex("end_time_str"));
            int day_of_week = c.getInt(c.getColumnIndex("day_of_week"));
            Date startTime;
            Date endTime;
            Date dayStart;
            Date day;

            // A row without a date or either time, or with a day_of_week below 1, cannot be placed
            // and is dropped.
            if(TextUtils.isEmpty(date) || TextUtils.isEmpty(start_time)
                    || TextUtils.isEmpty(end_time) || day_of_week < 1) {
                continue;
            }
            String start = date + " " + start_time;
            String end = date + " " + end_time;
            try {
                day = dayFormatter.parse(date);
                startTime = timeFormatter.parse(start);
                endTime = timeFormatter.parse(end);
                dayStart = timeFormatter.parse(date + " 00:00");
            } catch (ParseException e) {
                continue;
            }

            // Only the end time is compared with now, so an event already in progress stays
            // visible until it finishes.
            if(now.compareTo(endTime) > 0) {
                continue;
            }
            // A separator is added only when day_of_week rises above the last one used. For kept
            // rows with day_of_week 3, 3, 4 the list becomes separator, event, event, separator,
            // event. dayStart, midnight of that date, is the separator's time.
            if(day_of_week > lastDayAdded) {
                // Añade el separador con el nombre del día
                String weekDay = weekDayFormatter.format(day);
                blocks.add(new Block(dayStart, weekDay));
                lastDayAdded = day_of_week;
            }
            blocks.add(new Block(
                    startTime,
                    endTime,
                    c.getString(c.getColumnIndex("title")),
                    c.getString(c.getColumnIndex("type")),
                    c.getString(c.getColumnIndex("code")),
                    c.getString(c.getColumnIndex("rooms")),
                    c.getString(c.getColumnIndex("channel"))
            ));
        }

        c.close();
        // Applies Block's natural ordering after separators and events have been interleaved.
        Collections.sort(blocks);
    }

    @Override
    public void onCreate() {
        getData();
    }

    @Override
    public void onDataSetChanged() {
        getData();
    }

    @Override
    public void onDestroy() {}

    @Override
    public int getCount() {
        return blocks.size();
    }

    @Override
    public RemoteViews getViewAt(int i) {
        RemoteViews listItem;
        Block schedule;
        try {
             // An index outside the list returns null instead of throwing.
             schedule = blocks.get(i);
        } catch (Exception e) {
            return null;
        }
        if(!schedule.isSeparator()) {
            listItem = new RemoteViews(context.getPackageName(), R.layout.widget_schedule_block);
            listItem.setTextViewText(R.id.schedule_where, schedule.getWhere());

            // The dash appears only when there is a code, so code CC3001 with name Algoritmos
            // shows "CC3001 - Algoritmos", while an empty code shows just the name.
            String starter = schedule.getCode().length() == 0 ? "": " - ";
            listItem.setTextViewText(R.id.schedule_code_and_name, schedule.getCode() + starter + schedule.getName());
            listItem.setTextViewText(R.id.schedule_type_and_time, schedule.getType() + " de " + schedule.getStartHour() + " a " + schedule.getEndHour());
            listItem.setTextColor(R.id.schedule_code_and_name, ContextCompat.getColor(context, R.color.widget_course_text));
            // OR-ing in 0xFF000000 sets the alpha byte, so the channel color is always drawn fully
            // opaque.
            listItem.setInt(R.id.schedule_color, "setBackgroundColor", 0xFF000000 | Event.getChannelColor(context, schedule.getChannel()));

            // The channel's dots become path separators under the campus base, so channel a.b
            // becomes path a/b. ScheduleWidgetProvider checks the scheme and host before it opens
            // the URL.
            String id = schedule.getChannel().replace(".", "/");
            Log.d("id", "Id en "+schedule.getCode()+" es "+id);
            id = "https://campus.example/" + id;
            // Only the URL extra is set here. The system merges it into the pending intent
            // template that the provider registers on the list view.
            Intent clickIntent = new Intent().putExtra(ScheduleWidgetProvider.EXTRA_CURSO_URL_ID, id);
            listItem.setOnClickFillInIntent(R.id.widget_block, clickIntent);
        } else {
            listItem = new RemoteViews(context.getPackageName(), R.layout.list_day);
            listItem.setTextViewText(R.id.schedule_day, schedule.getDayOfWeek());
        }
        return listItem;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two layouts getViewAt chooses between: event block and day separator.
        return 2;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
