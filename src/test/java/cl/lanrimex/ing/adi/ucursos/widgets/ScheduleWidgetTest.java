package cl.lanrimex.ing.adi.ucursos.widgets;

import static cl.lanrimex.ing.adi.ucursos.testing.TimelineTesting.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViewsAdapter;

import com.android.internal.widget.IRemoteViewsFactory;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.fragments.WebViewFragment;
import cl.lanrimex.ing.adi.ucursos.providers.EventsContentProvider;
import cl.lanrimex.ing.adi.ucursos.testing.StandInTestRunner;
import cl.lanrimex.ing.adi.ucursos.testing.SyncRunner;
import cl.lanrimex.ing.adi.ucursos.testing.TimelineTesting;

@RunWith(StandInTestRunner.class)
public class ScheduleWidgetTest {

    @Before
    public void signIn() {
        TimelineTesting.signIn();
    }

    @Test
    public void widgetListsTheWeeksRemainingEventsOpensCoursesAndRefreshes() {
        SyncRunner.sync(AccountManager.get(RuntimeEnvironment.getApplication()).getAccounts()[0],
                EventsContentProvider.AUTHORITY, new Bundle());
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        launcher.setAlwaysRecreateViewsDuringUpdate(true);
        int widget = launcher.createWidget(ScheduleWidgetProvider.class, R.layout.widget_schedule);

        // this week's events that have not ended, under their day names, in order
        List<String> expected = new ArrayList<>();
        String lastDay = null;
        for (String[] e : storedEvents()) {
            LocalDate date = LocalDate.parse(e[0]);
            if (date.isBefore(LocalDate.now()) || !LocalDateTime.of(date, LocalTime.parse(e[2])).isAfter(LocalDateTime.now())) {
                continue;
            }
            if (!e[0].equals(lastDay)) {
                String day = date.getDayOfWeek().getDisplayName(TextStyle.FULL, new Locale("es", "ES"));
                expected.add(day.substring(0, 1).toUpperCase() + day.substring(1));
                lastDay = e[0];
            }
            expected.add(e[4] + " - " + e[3] + " | " + e[5] + " de " + e[1] + " a " + e[2] + " | " + e[6]);
        }
        ListView list = launcher.getViewFor(widget).findViewById(R.id.schedule_list_view);
        List<String> rows = texts(rows(list));
        assertEquals(expected, rows);

        // a row opens MainActivity on its course's campus page
        show(list, rows(list));
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        String page = "https://campus.example/curso/" + rows.get(1).substring(0, 6).toLowerCase();
        assertEquals(page, started.getDataString());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        WebViewFragment web = TimelineTesting.shown(main, WebViewFragment.class);
        waitUntil(() -> page.equals(web.getUrl()));

        // the refresh button reads the events again
        RuntimeEnvironment.getApplication().getContentResolver().delete(EventsContentProvider.CONTENT_URI, null, null);
        View before = launcher.getViewFor(widget);
        before.findViewById(R.id.widget_refresh_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Widget de Horario actualizado.", ShadowToast.getTextOfLatestToast());
        assertNotSame(before, launcher.getViewFor(widget));
        assertEquals(Arrays.asList(), rows(launcher.getViewFor(widget).findViewById(R.id.schedule_list_view)));
    }

    @Test
    public void factorySkipsEndedIncompleteAndOutOfWeekEventsAndOrdersByHour() {
        LocalDate today = LocalDate.now();
        int day = today.getDayOfWeek().getValue();
        RuntimeEnvironment.getApplication().getContentResolver().bulkInsert(EventsContentProvider.CONTENT_URI, new ContentValues[]{
                event("late", today, day, "22:00", "23:59", "LT100"),
                event("all day", today, day, "00:00", "23:59", "AD100"),
                event("no code", today, day, "12:00", "23:59", ""),
                event("ended", today, day, "00:00", "00:00", "EN100"),
                event("no start", today, day, "", "23:59", "NS100"),
                event("no day", today, 0, "10:00", "23:59", "ND100"),
                event("yesterday", today.minusDays(1), day, "10:00", "11:00", "YE100"),
                event("next week", today.plusDays(7), day, "10:00", "11:00", "NW100"),
        });
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        launcher.setAlwaysRecreateViewsDuringUpdate(true);
        int widget = launcher.createWidget(ScheduleWidgetProvider.class, R.layout.widget_schedule);

        String name = today.getDayOfWeek().getDisplayName(TextStyle.FULL, new Locale("es", "ES"));
        assertEquals(Arrays.asList(name.substring(0, 1).toUpperCase() + name.substring(1),
                "AD100 - all day | Clase de 00:00 a 23:59 | Sala",
                "no code | Clase de 12:00 a 23:59 | Sala",
                "LT100 - late | Clase de 22:00 a 23:59 | Sala"),
                texts(rows(launcher.getViewFor(widget).findViewById(R.id.schedule_list_view))));
    }

    private static ContentValues event(String title, LocalDate date, int day, String start, String end, String code) {
        ContentValues v = new ContentValues();
        v.put("hash", title);
        v.put("title", title);
        v.put("type", "Clase");
        v.put("code", code);
        v.put("rooms", "Sala");
        v.put("channel", "curso.x" + code.toLowerCase());
        v.put("date", date.toString());
        v.put("day_of_week", day);
        v.put("start_time_str", start);
        v.put("end_time_str", end);
        return v;
    }

    /**
     * The launcher's side of the list: binds the service named by the widget's remote adapter as
     * the host does, asks its factory for the rows after a data change and applies them to the list.
     */
    static List<View> rows(ListView list) {
        Intent intent = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
        ServiceController<ScheduleWidgetService> service = Robolectric.buildService(ScheduleWidgetService.class, intent).create();
        List<View> rows = new ArrayList<>();
        try {
            IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(service.get().onBind(intent));
            factory.onDataSetChanged();
            for (int i = 0; i < factory.getCount(); i++) {
                rows.add(factory.getViewAt(i).apply(list.getContext(), list));
            }
            factory.onDestroy(intent);  // lets the service's static factory cache go with the test
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        service.destroy();
        return rows;
    }

    /** The host's list adapter: puts the rows into the widget's list, which lays them out. */
    static void show(ListView list, List<View> rows) {
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return rows.size();
            }

            @Override
            public Object getItem(int position) {
                return rows.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return rows.get(position);
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    /** Each row as shown: a day name, or "code - name | type and hours | rooms". */
    static List<String> texts(List<View> views) {
        List<String> rows = new ArrayList<>();
        for (View row : views) {
            TextView day = row.findViewById(R.id.schedule_day);
            rows.add(day != null ? day.getText().toString()
                    : text(row, R.id.schedule_code_and_name) + " | " + text(row, R.id.schedule_type_and_time)
                    + " | " + text(row, R.id.schedule_where));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** date, start, end, title, code, type, rooms of the stored events, by date and hours. */
    private static List<String[]> storedEvents() {
        List<String[]> events = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(EventsContentProvider.CONTENT_URI,
                null, null, null, null)) {
            while (c.moveToNext()) {
                String[] e = new String[7];
                String[] columns = {"date", "start_time_str", "end_time_str", "title", "code", "type", "rooms"};
                for (int i = 0; i < columns.length; i++) {
                    e[i] = c.getString(c.getColumnIndex(columns[i]));
                }
                events.add(e);
            }
        }
        return events;
    }
}
