package cl.lanrimex.ing.adi.ucursos.fragments;

import static cl.lanrimex.ing.adi.ucursos.testing.TimelineTesting.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.ChannelsSettingsActivity;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.customviews.BalloonView;
import cl.lanrimex.ing.adi.ucursos.providers.FeedsContentProvider;
import cl.lanrimex.ing.adi.ucursos.testing.StandInTestRunner;
import cl.lanrimex.ing.adi.ucursos.testing.SyncRunner;
import cl.lanrimex.ing.adi.ucursos.testing.TimelineTesting;
import standin.StandInServer;

@RunWith(StandInTestRunner.class)
public class TimelineListFragmentTest {
    private static final String FEEDS = FeedsContentProvider.AUTHORITY;
    private static final String PROFILE = "GET campus.example /usuario/_/perfil/info";
    private static final String NOVEDADES = "GET campus.example /usuario/_/mis_canales/novedades";

    @Before
    public void signIn() {
        TimelineTesting.signIn();
    }

    @Test
    public void timelineSyncsListsRefreshesAndOpensPosts() {
        MainActivity activity = TimelineTesting.open("", "Mis canales", "usuario.jperez.mis_canales");
        TimelineListFragment timeline = TimelineTesting.shown(activity, TimelineListFragment.class);
        RecyclerView list = timeline.getView().findViewById(R.id.fragment_timeline_recyclerview);
        SwipeRefreshLayout swipe = timeline.getView().findViewById(R.id.timeline_swipe_container);
        View empty = timeline.getView().findViewById(R.id.timeline_empty);
        // nothing synced yet: the empty view
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());

        assertEquals(1, SyncRunner.runRequested(FEEDS));
        waitUntil(() -> list.getAdapter().getItemCount() == 7 && list.getChildCount() > 0);
        assertEquals(View.GONE, empty.getVisibility());
        assertFalse(swipe.isRefreshing());
        // newest first; the unsubscribed channel's post is not there; all unseen
        assertEquals(Arrays.asList("Consulta sobre el control 2", "Notas del control 1 publicadas",
                "Nueva tarea: árboles AVL"), titles(list).subList(0, 3));
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(View.VISIBLE, list.getChildAt(i).findViewById(R.id.feed_unseen_marker).getVisibility());
        }

        // channel settings from the options menu
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar_main_activity_top);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_timeline_channels_settings, 0));
        assertTrue(startedActivities().contains(ChannelsSettingsActivity.class.getName()));

        // pull-to-refresh syncs again; the broadcast stops the spinner
        StandInServer.addPosts("jperez", "curso.ma1001.novedades", 1);
        TimelineTesting.pull(swipe);
        assertTrue(swipe.isRefreshing());
        assertEquals(1, SyncRunner.runRequested(FEEDS));
        assertFalse(swipe.isRefreshing());
        assertEquals(2, StandInServer.requests().stream().filter(NOVEDADES::equals).count());
        waitUntil(() -> list.getAdapter().getItemCount() == 8);

        // tapping a post opens its URL in the app and marks it seen
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        WebViewFragment web = TimelineTesting.shown(activity, WebViewFragment.class);
        waitUntil(() -> "https://campus.example/curso/ma1001/foro/?id_mensaje=1001".equals(web.getUrl()));
        // it stays seen when the sync brings it again
        assertEquals(1, seenOf("1001"));
        SyncRunner.sync(account(), FEEDS, new Bundle());
        assertEquals(1, seenOf("1001"));
    }

    @Test
    public void balloonsRiseOnceOnTheBirthday() {
        LocalDate today = LocalDate.now();
        DateTimeFormatter monthDay = DateTimeFormatter.ofPattern("MM-dd");
        StandInServer.setBirthday("jperez", today.plusDays(1).format(monthDay));
        MainActivity dayBefore = TimelineTesting.open("", "Mis canales", "usuario.jperez.mis_canales");
        TimelineTesting.shown(dayBefore, TimelineListFragment.class);
        waitUntil(() -> StandInServer.requests().contains(PROFILE));
        SyncRunner.runRequested(FEEDS);
        assertEquals(0, balloons(dayBefore));

        StandInServer.setBirthday("jperez", today.format(monthDay));
        MainActivity birthday = TimelineTesting.open("", "Mis canales", "usuario.jperez.mis_canales");
        TimelineTesting.shown(birthday, TimelineListFragment.class);
        waitUntil(() -> balloons(birthday) == 10);

        // once that day: the next timeline does not ask again
        MainActivity again = TimelineTesting.open("", "Mis canales", "usuario.jperez.mis_canales");
        TimelineTesting.shown(again, TimelineListFragment.class);
        SyncRunner.runRequested(FEEDS);
        assertEquals(2, StandInServer.requests().stream().filter(PROFILE::equals).count());
        assertEquals(0, balloons(again));
    }

    @Test
    public void syncKeepsTheNewestThousandPosts() {
        StandInServer.addPosts("jperez", "curso.ma1001.novedades", 1000);
        SyncRunner.sync(account(), FEEDS, new Bundle());

        try (Cursor posts = RuntimeEnvironment.getApplication().getContentResolver()
                .query(FeedsContentProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(1000, posts.getCount());
            posts.moveToFirst();
            assertEquals("Consulta sobre el control 2", posts.getString(posts.getColumnIndex("title")));
            posts.moveToLast();
            assertEquals("Aviso 993", posts.getString(posts.getColumnIndex("title")));
        }
    }

    private static int balloons(MainActivity activity) {
        ViewGroup main = TimelineTesting.current(activity).getView().findViewById(R.id.main_view);
        int balloons = 0;
        for (int i = 0; i < main.getChildCount(); i++) {
            if (main.getChildAt(i).findViewById(R.id.balloon) instanceof BalloonView) {
                balloons++;
            }
        }
        return balloons;
    }

    private static int seenOf(String feedId) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(FeedsContentProvider.CONTENT_URI,
                null, null, null, null)) {
            while (c.moveToNext()) {
                if (feedId.equals(c.getString(c.getColumnIndex("feed_id")))) {
                    return c.getInt(c.getColumnIndex("seen"));
                }
            }
        }
        throw new AssertionError("no post " + feedId);
    }

    private static Account account() {
        return AccountManager.get(RuntimeEnvironment.getApplication()).getAccounts()[0];
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.feed_title)).getText().toString());
        }
        return titles;
    }

    private static List<String> startedActivities() {
        List<String> started = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started.add(next.getComponent() == null ? String.valueOf(next) : next.getComponent().getClassName());
        }
        return started;
    }
}
