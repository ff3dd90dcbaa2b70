/*
 * Exercises the schedule home-screen widget from its data to its views. Events reach
 * EventsContentProvider either through a sync or through direct inserts. The widget is created
 * through Robolectric's ShadowAppWidgetManager. rows plays the host's part: it binds
 * ScheduleWidgetService, asks its factory for RemoteViews and inflates them, and texts flattens
 * those views to strings for comparison. The first test builds the expected rows from the
 * provider's own data, clicks a row and follows the started intent into MainActivity, then checks
 * that refresh and unlock redraw the widget. The second test inserts edge-case events and checks
 * which ones survive and in what order.
 */
package cl.lanrimex.ing.adi.ucursos.widgets;

import static cl.lanrimex.ing.adi.ucursos.testing.AuthTesting.await;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViewsAdapter;
import android.widget.TextView;

import com.android.internal.widget.IRemoteViewsFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.fragments.WebViewFragment;
import cl.lanrimex.ing.adi.ucursos.providers.EventsContentProvider;
import cl.lanrimex.ing.adi.ucursos.testing.StandInTestRunner;
import cl.lanrimex.ing.adi.ucursos.testing.SyncRunner;
import cl.lanrimex.ing.adi.ucursos.testing.AuthTesting;
import cl.lanrimex.ing.adi.ucursos.testing.TimelineTesting;

@RunWith(StandInTestRunner.class)
public class ScheduleWidgetTest {
    /**
     * Every widget the tests create, and every view it shows, is reached through this shadow.
     */
    private final ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(TimelineTesting.app()));

    @Before
    public void signIn() throws Exception {
        AuthTesting.signIn("jperez", "clave123");
        // Recreating views on each update gives a new view object after every update, which the
        // assertNotSame checks after refresh and unlock depend on.
        launcher.setAlwaysRecreateViewsDuringUpdate(true);
    }

    @Test
    public void widgetListsTheWeeksRemainingEventsOpensCoursesAndRefreshes() throws Exception {
        // Syncs the first account AccountManager holds, which is the one signIn just added. With
        // no account, the [0] index throws.
        SyncRunner.sync(AccountManager.get(TimelineTesting.app()).getAccounts()[0],
                EventsContentProvider.AUTHORITY, new Bundle());
        int widget = launcher.createWidget(ScheduleWidgetProvider.class, R.layout.widget_schedule);

        // the synced events not ended yet, under their day names
        List<String> expected = new ArrayList<>();
        // Builds the expected rows independently from the provider.
        try (Cursor c = TimelineTesting.app().getContentResolver().query(EventsContentProvider.CONTENT_URI,
                null, null, null, null)) {
            // A day name is added only the first time its date is seen. The expected order
            // therefore follows the cursor's order.
            while (c.moveToNext()) {
                LocalDate date = LocalDate.parse(c.getString(c.getColumnIndex("date")));
                String start = c.getString(c.getColumnIndex("start_time_str"));
                String end = c.getString(c.getColumnIndex("end_time_str"));
                // An event is kept if its date is today or later and its date plus end time is
                // still ahead of now. For example, at 11:00 a lesson dated today that ends at
                // 10:00 is dropped, and one that ends at 23:00 is kept.
                if (!date.isBefore(LocalDate.now()) && LocalDateTime.parse(date + "T" + end).isAfter(LocalDateTime.now())) {
                    if (!expected.contains(dayName(date))) {
                        expected.add(dayName(date));
                    }
                    // The format mirrors texts: the code-and-name, type-and-time and rooms views
                    // joined by " | ".
                    expected.add(c.getString(c.getColumnIndex("code")) + " - " + c.getString(c.getColumnIndex("title"))
                            + " | " + c.getString(c.getColumnIndex("type")) + " de " + start + " a " + end
                            + " | " + c.getString(c.getColumnIndex("rooms")));
                }
            }
        }
        ListView list = launcher.getViewFor(widget).findViewById(R.id.schedule_list_view);
        List<View> rows = rows(list);
        // The comparison is ordered, so the widget must list rows in the same sequence as the
        // provider's cursor.
        assertEquals(expected, texts(rows));

        // a row opens MainActivity on its course's campus page
        show(list, rows);
        // Position 1 is the first event row, because position 0 is its day name. show must run
        // first, or the list would have no child to click.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Idling the main looper lets the click's pending intent start the activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(TimelineTesting.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The URL is built from the first six characters of the row, the course code. For example,
        // "MA1001 - ..." gives .../curso/ma1001.
        String page = "https://campus.example/curso/" + expected.get(1).substring(0, 6).toLowerCase();
        assertEquals(page, started.getDataString());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        WebViewFragment web = TimelineTesting.shown(main, WebViewFragment.class);
        // The fragment may load its URL after resuming, so the test waits for it instead of
        // asserting once.
        await(() -> page.equals(web.getUrl()));

        // the refresh button updates the widget, which reads the events again
        TimelineTesting.app().getContentResolver().delete(EventsContentProvider.CONTENT_URI, null, null);
        // The events were deleted just above, so the refresh must read an empty provider. This
        // view is kept to show that a new one replaces it.
        View before = launcher.getViewFor(widget);
        before.findViewById(R.id.widget_refresh_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Widget de Horario actualizado.", ShadowToast.getTextOfLatestToast());
        // A different view object shows the widget was updated, because setup made every update
        // recreate its views.
        assertNotSame(before, launcher.getViewFor(widget));
        // rows binds the service again and calls onDataSetChanged, so the empty list reflects the
        // provider's current contents.
        assertEquals(Collections.emptyList(), rows(launcher.getViewFor(widget).findViewById(R.id.schedule_list_view)));

        // unlocking the device updates it too, though that broadcast names no widget
        View locked = launcher.getViewFor(widget);
        // The broadcast goes through the application and is delivered when the main looper idles
        // on the next line.
        TimelineTesting.app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(locked, launcher.getViewFor(widget));
    }

    @Test
    public void factorySkipsEndedIncompleteAndOutOfWeekEventsAndOrdersByHour() throws Exception {
        // title, days from today, start, end, code
        String[][] events = {{"late", "0", "22:00", "23:59", "LT100"}, {"all day", "0", "00:00", "23:59", "AD100"},
                {"no code", "0", "12:00", "23:59", ""}, {"ended", "0", "00:00", "00:00", "EN100"},
                {"no start", "0", "", "23:59", "NS100"}, {"no day", "0", "10:00", "23:59", "ND100"},
                {"yesterday", "-1", "10:00", "11:00", "YE100"}, {"next week", "7", "10:00", "11:00", "NW100"}};
        // Each event is dated today plus its offset in days. Its title doubles as its hash, so the
        // rows stay distinct.
        for (String[] e : events) {
            LocalDate date = LocalDate.now().plusDays(Integer.parseInt(e[1]));
            ContentValues v = new ContentValues();
            v.put("hash", e[0]);
            v.put("title", e[0]);
            v.put("type", "Clase");
            v.put("code", e[4]);
            v.put("rooms", "Sala");
            v.put("date", date.toString());
            // DayOfWeek.getValue runs from 1 for Monday to 7 for Sunday, so 0 gives the "no day"
            // event a weekday that matches no date.
            v.put("day_of_week", e[0].equals("no day") ? 0 : date.getDayOfWeek().getValue());
            v.put("start_time_str", e[2]);
            v.put("end_time_str", e[3]);
            TimelineTesting.app().getContentResolver().insert(EventsContentProvider.CONTENT_URI, v);
        }
        // The widget is created after the inserts, so its first factory read sees all eight
        // events.
        int widget = launcher.createWidget(ScheduleWidgetProvider.class, R.layout.widget_schedule);

        // Only today's name heads the list, and the survivors are ordered by start time (00:00,
        // 12:00, 22:00), not by insert order. The event without a code loses its "code - " prefix.
        // The ended, no-start, no-day, yesterday and next-week events are expected to be left out.
        assertEquals(Arrays.asList(dayName(LocalDate.now()), "AD100 - all day | Clase de 00:00 a 23:59 | Sala",
                "no code | Clase de 12:00 a 23:59 | Sala", "LT100 - late | Clase de 22:00 a 23:59 | Sala"),
                texts(rows(launcher.getViewFor(widget).findViewById(R.id.schedule_list_view))));
    }

    private static String dayName(LocalDate date) {
        // Java's Spanish locale gives lower-case names, so the first letter is upper-cased. For
        // example, MONDAY gives "lunes", which becomes "Lunes".
        String name = date.getDayOfWeek().getDisplayName(TextStyle.FULL, new Locale("es", "ES"));
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    /** The host's part: binds the service the list's adapter names, and applies the rows its factory gives. */
    private static List<View> rows(ListView list) throws Exception {
        // The cast assumes the widget's list is backed by a RemoteViewsAdapter, which is where the
        // service intent comes from.
        Intent intent = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
        // The service is only created and never started; onBind is called directly on the
        // instance.
        ServiceController<ScheduleWidgetService> service = Robolectric.buildService(ScheduleWidgetService.class, intent).create();
        IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(service.get().onBind(intent));
        // onDataSetChanged runs first so the factory reads the provider before getCount and
        // getViewAt are called.
        factory.onDataSetChanged();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            // Each RemoteViews is inflated with the list's context and the list as parent, as a
            // host would do.
            rows.add(factory.getViewAt(i).apply(list.getContext(), list));
        }
        factory.onDestroy(intent);  // drops it from the service's static cache, which outlives the test
        service.destroy();
        return rows;
    }

    /** The host's part: the rows become the list's children. */
    private static void show(ListView list, List<View> rows) {
        // The adapter hands back the inflated rows as they are and ignores convertView, so the
        // list's children are exactly the views from rows.
        list.setAdapter(new ArrayAdapter<View>(list.getContext(), 0, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getItem(position);
            }
        });
        // The exact 480 by 4000 size gives the list room to lay out every row. Without measure and
        // layout, getChildAt would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    /** A day name, or "code - name | type and hours | rooms". */
    private static List<String> texts(List<View> rows) {
        List<String> texts = new ArrayList<>();
        for (View row : rows) {
            StringBuilder text = new StringBuilder();
            // Only the views present in a row are appended, in this order, joined by " | ". A day
            // row gives just its name, and an event row gives up to three parts.
            for (int id : new int[]{R.id.schedule_day, R.id.schedule_code_and_name, R.id.schedule_type_and_time, R.id.schedule_where}) {
                if (row.findViewById(id) != null) {
                    text.append(text.length() > 0 ? " | " : "").append(((TextView) row.findViewById(id)).getText());
                }
            }
            texts.add(text.toString());
        }
        return texts;
    }
}
