/*
 * Exercises the timeline list on MainActivity's channels page: syncing posts into
 * FeedsContentProvider, showing them, pull-to-refresh, opening a post, the options menu, birthday
 * balloons and the post limit of a sync. Each test signs in first and opens the page through
 * openTimeline. Syncs run either because the app requested them, through runRequested, or by
 * calling SyncRunner.sync directly. StandInServer supplies posts and birthdays and records
 * requests. Results are read from the RecyclerView, the view tree, or the provider through column.
 */
package cl.lanrimex.ing.adi.ucursos.fragments;

import static cl.lanrimex.ing.adi.ucursos.providers.FeedsContentProvider.AUTHORITY;
import static cl.lanrimex.ing.adi.ucursos.providers.FeedsContentProvider.CONTENT_URI;
import static cl.lanrimex.ing.adi.ucursos.testing.AuthTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.ChannelsSettingsActivity;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.customviews.BalloonView;
import cl.lanrimex.ing.adi.ucursos.testing.StandInTestRunner;
import cl.lanrimex.ing.adi.ucursos.testing.SyncRunner;
import cl.lanrimex.ing.adi.ucursos.testing.AuthTesting;
import cl.lanrimex.ing.adi.ucursos.testing.TimelineTesting;
import standin.StandInServer;

@RunWith(StandInTestRunner.class)
public class TimelineListFragmentTest {
    /**
     * Recorded entry for the profile fetch. The birthday test counts it to show the third open on
     * the same day asks for nothing.
     */
    private static final String PROFILE = "GET campus.example /usuario/_/perfil/info";

    @Before
    public void signIn() throws Exception {
        AuthTesting.signIn("jperez", "clave123");
    }

    /**
     * Opens MainActivity with the channels title and channel id, then checks the shown fragment is
     * a TimelineListFragment.
     */
    private static MainActivity openTimeline() {
        MainActivity activity = TimelineTesting.open("", "Mis canales", "usuario.jperez.mis_canales");
        TimelineTesting.shown(activity, TimelineListFragment.class);
        return activity;
    }

    @Test
    public void timelineSyncsListsRefreshesAndOpensPosts() throws Exception {
        MainActivity activity = openTimeline();
        View view = TimelineTesting.current(activity).getView();
        RecyclerView list = view.findViewById(R.id.fragment_timeline_recyclerview);
        SwipeRefreshLayout swipe = view.findViewById(R.id.timeline_swipe_container);
        View empty = view.findViewById(R.id.timeline_empty);
        await(() -> empty.getVisibility() == View.VISIBLE);  // nothing synced yet
        assertEquals(View.GONE, list.getVisibility());

        // Running the single requested sync fills the provider. The list must then hold 7 posts
        // and have laid out at least one child, which the title loop needs.
        assertEquals(1, SyncRunner.runRequested(AUTHORITY));
        await(() -> list.getAdapter().getItemCount() == 7 && list.getChildCount() > 0);
        assertEquals(View.GONE, empty.getVisibility());
        assertFalse(swipe.isRefreshing());
        // newest first, all unseen; the unsubscribed channel's post is not there
        List<String> titles = new ArrayList<>();
        // Only laid-out children are read, and just the first three titles are compared.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.feed_title)).getText().toString());
            assertEquals(View.VISIBLE, list.getChildAt(i).findViewById(R.id.feed_unseen_marker).getVisibility());
        }
        assertEquals(Arrays.asList("Consulta sobre el control 2", "Notas del control 1 publicadas",
                "Nueva tarea: árboles AVL"), titles.subList(0, 3));

        Toolbar toolbar = activity.findViewById(R.id.toolbar_main_activity_top);
        // The channels settings item must exist and be handled, and it must start
        // ChannelsSettingsActivity.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_timeline_channels_settings, 0));
        assertEquals(ChannelsSettingsActivity.class.getName(),
                shadowOf(TimelineTesting.app()).getNextStartedActivity().getComponent().getClassName());

        // pull-to-refresh syncs again; the broadcast stops the spinner
        StandInServer.addPosts("jperez", "curso.ma1001.novedades", 1);
        // The pull must show the spinner and request exactly one sync. Once that sync has run the
        // spinner is off, and the one added post takes the count from 7 to 8.
        TimelineTesting.pull(swipe);
        assertTrue(swipe.isRefreshing());
        assertEquals(1, SyncRunner.runRequested(AUTHORITY));
        assertFalse(swipe.isRefreshing());
        await(() -> list.getAdapter().getItemCount() == 8);

        // a tapped post opens in the app and stays seen when the sync brings it again
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        WebViewFragment web = TimelineTesting.shown(activity, WebViewFragment.class);
        await(() -> "https://campus.example/curso/ma1001/foro/?id_mensaje=1001".equals(web.getUrl()));
        // The seen=1 parameter selects posts marked seen. The tapped post must be the only one,
        // and must still be the only one after a full sync delivers it again.
        Uri seen = CONTENT_URI.buildUpon().appendQueryParameter("seen", "1").build();
        assertEquals(Collections.singletonList("1001"), column(seen, "feed_id"));
        // Takes the first account on the device, which is the one signIn added.
        SyncRunner.sync(AccountManager.get(activity).getAccounts()[0], AUTHORITY, new Bundle());
        assertEquals(Collections.singletonList("1001"), column(seen, "feed_id"));
    }

    @Test
    public void balloonsRiseOnceOnTheBirthday() {
        DateTimeFormatter monthDay = DateTimeFormatter.ofPattern("MM-dd");
        // Birthdays are given as month-day. With the birthday tomorrow, waiting for the profile
        // request ensures the zero-balloon check runs after the birthday was fetched.
        StandInServer.setBirthday("jperez", LocalDate.now().plusDays(1).format(monthDay));
        MainActivity dayBefore = openTimeline();
        await(() -> StandInServer.requests().contains(PROFILE));
        SyncRunner.runRequested(AUTHORITY);
        assertEquals(0, balloons(dayBefore));

        StandInServer.setBirthday("jperez", LocalDate.now().format(monthDay));
        MainActivity birthday = openTimeline();
        // On the birthday itself, ten children of the main view must hold a BalloonView.
        await(() -> balloons(birthday) == 10);

        MainActivity again = openTimeline();  // the same day: not asked again
        SyncRunner.runRequested(AUTHORITY);
        // Two profile fetches in total, the day before and the birthday. The third open on the
        // same day fetches nothing and shows no balloons.
        assertEquals(2, StandInServer.requests().stream().filter(PROFILE::equals).count());
        assertEquals(0, balloons(again));
    }

    @Test
    public void syncKeepsTheNewestThousandPosts() {
        // The server's posts plus 1000 added ones exceed the limit, so the sync must store exactly
        // 1000 rows. The same top post must come first and Aviso 993 last.
        StandInServer.addPosts("jperez", "curso.ma1001.novedades", 1000);
        SyncRunner.sync(AccountManager.get(TimelineTesting.app()).getAccounts()[0], AUTHORITY, new Bundle());

        List<String> titles = column(CONTENT_URI, "title");
        assertEquals(1000, titles.size());
        assertEquals("Consulta sobre el control 2", titles.get(0));
        assertEquals("Aviso 993", titles.get(999));
    }

    /**
     * Counts direct children of the main view whose subtree holds a view with the balloon id that
     * is a BalloonView. Each child counts at most once.
     */
    private static int balloons(MainActivity activity) {
        ViewGroup main = TimelineTesting.current(activity).getView().findViewById(R.id.main_view);
        int balloons = 0;
        for (int i = 0; i < main.getChildCount(); i++) {
            balloons += main.getChildAt(i).findViewById(R.id.balloon) instanceof BalloonView ? 1 : 0;
        }
        return balloons;
    }

    /**
     * Collects one column from every row the URI returns, in the provider's order. The cursor is
     * closed by try-with-resources.
     */
    private static List<String> column(Uri uri, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor c = TimelineTesting.app().getContentResolver().query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(c.getColumnIndex(column)));
            }
        }
        return values;
    }
}
