/*
 * Checks the weekly events screen end to end. Launching EventsActivity while signed in must
 * request exactly one events sync, and the ViewPager must open on today's page. Each day's list
 * must show the synced week in start-time order. A row inserted straight into the provider must
 * appear first on Monday, and a pull-to-refresh sync must then replace it with the synced week.
 * list() and rows() turn a pager page into plain row strings, which are compared with WEEK.
 */
package cl.lanrimex.ing.adi.ucursos.activities;

import static cl.lanrimex.ing.adi.ucursos.testing.AuthTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.adapters.EventsSlidePagerAdapter;
import cl.lanrimex.ing.adi.ucursos.providers.EventsContentProvider;
import cl.lanrimex.ing.adi.ucursos.testing.StandInTestRunner;
import cl.lanrimex.ing.adi.ucursos.testing.SyncRunner;
import cl.lanrimex.ing.adi.ucursos.testing.AuthTesting;
import cl.lanrimex.ing.adi.ucursos.testing.TimelineTesting;

@RunWith(StandInTestRunner.class)
public class EventsActivityTest {
    /**
     * Expected rows per pager page, index 0 being Monday. Each string is hours, title, type and
     * code, and rooms joined by single spaces, exactly as rows() builds them. The loop below reads
     * WEEK.get(day) for every day under EventsSlidePagerAdapter.DAYS, so it needs at least that
     * many entries.
     */
    private static final List<List<String>> WEEK = Arrays.asList(
            Arrays.asList("08:30 - 10:00 Cálculo I Cátedra - MA1001 B-101", "10:15 - 11:45 Física II Cátedra - FI2001 F-204"),
            Arrays.asList("12:00 - 13:30 Algoritmos y Estructuras de Datos Laboratorio - CC3001 Lab. Computación 2"),
            Arrays.asList("08:30 - 10:00 Cálculo I Cátedra - MA1001 B-101", "14:30 - 16:00 Cálculo I Auxiliar - MA1001 B-203"),
            Arrays.asList("10:15 - 11:45 Física II Cátedra - FI2001 F-204"),
            Arrays.asList("16:15 - 17:45 Algoritmos y Estructuras de Datos Cátedra - CC3001 C-302"),
            Arrays.asList("09:00 - 12:00 Cálculo I Control - MA1001 Auditorio", "21:00 - 23:59 Física II Control - FI2001 F-101"));

    @Before
    public void signIn() throws Exception {
        // Every test needs a signed-in account, or the activity has nothing to sync.
        AuthTesting.signIn("jperez", "clave123");
    }

    @Test
    public void opensOnTodayListsEachDayInTimeOrderAndRefreshes() throws Exception {
        EventsActivity activity = Robolectric.buildActivity(EventsActivity.class,
                EventsActivity.getNewActivityIntent(TimelineTesting.app())).setup().get();
        // The launch must have queued exactly one sync for the events authority; running it here
        // is what fills the lists checked below.
        assertEquals(1, SyncRunner.runRequested(EventsContentProvider.AUTHORITY));
        ViewPager pager = activity.findViewById(R.id.events_days_viewpager);
        // getDayOfWeek gives 1 for Monday up to 7 for Sunday, and pages are 0-based from Monday,
        // so Sunday falls back to page 0; e.g. Wednesday 3 gives page 2, Sunday 7 gives 0.
        int today = LocalDate.now().getDayOfWeek().getValue();
        assertEquals(today == 7 ? 0 : today - 1, pager.getCurrentItem());

        // Selecting each page makes its fragment build a view; counting down leaves Monday (page
        // 0) selected for the steps that follow.
        for (int day = EventsSlidePagerAdapter.DAYS - 1; day >= 0; day--) {
            pager.setCurrentItem(day, false);
            ListView list = list(pager, day);
            List<String> expected = WEEK.get(day);
            await(() -> rows(list).equals(expected));
        }

        // a Monday event stored after the others comes first
        ContentValues early = new ContentValues();
        early.put("hash", "early");
        early.put("title", "Ayudantía");
        early.put("day_of_week", 1);
        early.put("start_time_str", "07:00");
        early.put("end_time_str", "08:00");
        // The insert bypasses sync, so Monday's list must react to the provider change and sort
        // 07:00 ahead of the 08:30 row, giving 3 rows with the new one first.
        TimelineTesting.app().getContentResolver().insert(EventsContentProvider.CONTENT_URI, early);
        ListView monday = list(pager, 0);
        await(() -> rows(monday).size() == 3 && rows(monday).get(0).startsWith("07:00 - 08:00 Ayudantía"));

        // pull-to-refresh syncs again: the server's week replaces what was stored
        SwipeRefreshLayout swipe = activity.findViewById(R.id.events_swipe_container);
        monday.setSelection(0);  // the list kept its former first row in view
        // The pull below is only made once the activity reports its content is at the top.
        await(activity::onTop);
        TimelineTesting.pull(swipe);
        // The indicator stays on while the requested sync waits, and runRequested both runs it and
        // must find exactly one request; only then does the indicator go off.
        assertTrue(swipe.isRefreshing());
        assertEquals(1, SyncRunner.runRequested(EventsContentProvider.AUTHORITY));
        assertFalse(swipe.isRefreshing());
        // The synced week overwrote the locally inserted row, so Monday is back to its two server
        // rows.
        await(() -> rows(monday).equals(WEEK.get(0)));
    }

    /**
     * The one-slot array lets the lambda hand out the view it found; getView() stays null until
     * the day's fragment has built its layout, so the lookup is retried by await.
     */
    private static ListView list(ViewPager pager, int day) {
        View[] page = new View[1];
        await(() -> (page[0] = ((EventsSlidePagerAdapter) pager.getAdapter()).getItem(day).getView()) != null);
        return page[0].findViewById(R.id.day_events_list);
    }

    /**
     * Renders every adapter position with a fresh getView, joins the four text views with single
     * spaces, and trims the ends; a list without an adapter gives an empty list.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            StringBuilder text = new StringBuilder();
            for (int id : new int[]{R.id.day_event_hours, R.id.day_event_title, R.id.day_event_type_and_code, R.id.day_event_rooms}) {
                text.append(text.length() > 0 ? " " : "").append(((TextView) row.findViewById(id)).getText());
            }
            rows.add(text.toString().trim());
        }
        return rows;
    }
}
