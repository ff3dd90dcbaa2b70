/*
 * Checks the calendar fragment against one week of synced events. It signs in, opens the schedule
 * page through TimelineTesting, runs the requested event sync, and reads events as WeekView would,
 * through its month-change listener. It then drives the options menu built from event types and
 * the event click that opens a channel page. MONDAY and weekEvents together fix which days count
 * as the week, so they must be changed together.
 */
package cl.lanrimex.ing.adi.ucursos.fragments;

import static cl.lanrimex.ing.adi.ucursos.testing.AuthTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.Menu;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.models.Event;
import cl.lanrimex.ing.adi.ucursos.providers.AuthenticatedEventsContentProvider;
import cl.lanrimex.ing.adi.ucursos.testing.StandInTestRunner;
import cl.lanrimex.ing.adi.ucursos.testing.SyncRunner;
import cl.lanrimex.ing.adi.ucursos.testing.AuthTesting;
import cl.lanrimex.ing.adi.ucursos.testing.TimelineTesting;

@RunWith(StandInTestRunner.class)
public class CalendarFragmentTest {
    /**
     * Monday of the week under test: the next day when today is Sunday, otherwise the Monday on or
     * before today. On a Wednesday this is two days back; on a Sunday it is tomorrow.
     */
    private static final LocalDate MONDAY = LocalDate.now().getDayOfWeek() == DayOfWeek.SUNDAY
            ? LocalDate.now().plusDays(1) : LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));

    @Before
    public void signIn() throws Exception {
        AuthTesting.signIn("jperez", "clave123");
    }

    @Test
    public void calendarShowsTheWeeksEventsFiltersByTypeAndOpensChannels() {
        MainActivity activity = TimelineTesting.open("https://campus.example/usuario/jperez/horario/", "Horario",
                "usuario.jperez.horario");
        CalendarFragment calendar = TimelineTesting.shown(activity, CalendarFragment.class);
        // Opening the fragment must have requested exactly one sync of the events authority.
        // Running it fills the data the view reads below.
        assertEquals(1, SyncRunner.runRequested(AuthenticatedEventsContentProvider.AUTHORITY));
        WeekView week = calendar.getView().findViewById(R.id.weekView);

        // what the view draws: this week's nine events, with rooms, type, code, hours and channel colour
        List<WeekViewEvent> events = weekEvents(week);
        // The test expects nine events from Monday to Saturday. The first by start time is a
        // Monday 08:30 lecture, with room, type, code and hours packed into the location text.
        assertEquals(9, events.size());
        WeekViewEvent first = events.get(0);
        assertEquals("Cálculo I", first.getName());
        assertEquals("B-101\nCátedra - MA1001\n08:30 a 10:00", first.getLocation());
        // A fixed pattern and Locale.US keep the formatted start comparable with MONDAY's ISO text
        // whatever the device locale.
        assertEquals(MONDAY + " 08:30", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(first.getStartTime().getTime()));
        // The expected colour is the channel colour with the alpha byte forced to 0xFF, so only an
        // opaque colour matches. The two channels' colours must also differ.
        assertEquals(0xFF000000 | Event.getChannelColor(TimelineTesting.app(), "curso.ma1001"), first.getColor());
        assertEquals(0xFF000000 | Event.getChannelColor(TimelineTesting.app(), "curso.fi2001"), events.get(1).getColor());
        assertNotEquals(first.getColor(), events.get(1).getColor());

        // the options menu (prepared again, as closing the drawer does) lists the types; unticking hides them
        activity.supportInvalidateOptionsMenu();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar_main_activity_top)).getMenu();
        // Menu items appear asynchronously, so the test waits for four of them, one per event
        // type.
        await(() -> menu.size() == 4);
        List<String> types = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            types.add(menu.getItem(i).getTitle().toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("Auxiliar", "Cátedra", "Control", "Laboratorio")), new HashSet<>(types));
        // The Control item is found by title because menu order is not asserted. Unticking it must
        // leave 7 of the 9 events, none with Control in the location.
        int control = types.indexOf("Control");
        assertTrue(menu.getItem(control).isChecked());
        ((MenuBuilder) menu).performItemAction(menu.getItem(control), 0);
        assertEquals(7, weekEvents(week).size());
        for (WeekViewEvent e : weekEvents(week)) {
            assertFalse(e.getLocation().contains("Control"));
        }
        // Preparing the menu again must show Control unchecked, so the filter state has to survive
        // the rebuild.
        activity.supportInvalidateOptionsMenu();
        await(() -> !menu.getItem(control).isChecked());

        // Clicking the first event must open WebViewFragment on that event's course page.
        week.getEventClickListener().onEventClick(first, new RectF());
        WebViewFragment web = TimelineTesting.shown(activity, WebViewFragment.class);
        await(() -> "https://campus.example/curso/ma1001".equals(web.getUrl()));
    }

    /** What the view's month listener gives for the months this week touches, by start. */
    private static List<WeekViewEvent> weekEvents(WeekView week) {
        // Fetches Monday's month, and Saturday's month as well when the week crosses into it.
        // Results are merged and sorted by start time. A week whose Monday is the 29th of a 30-day
        // month has Saturday on the 4th, so both months are requested.
        List<WeekViewEvent> events = new ArrayList<>(week.getMonthChangeListener().onMonthChange(MONDAY.getYear(), MONDAY.getMonthValue()));
        LocalDate saturday = MONDAY.plusDays(5);
        if (saturday.getMonth() != MONDAY.getMonth()) {
            events.addAll(week.getMonthChangeListener().onMonthChange(saturday.getYear(), saturday.getMonthValue()));
        }
        events.sort((a, b) -> a.getStartTime().compareTo(b.getStartTime()));
        return events;
    }
}
