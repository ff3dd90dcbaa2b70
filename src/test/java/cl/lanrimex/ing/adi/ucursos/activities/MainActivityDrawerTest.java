/*
 * Drives MainActivity's navigation drawer through the screens it reaches. start() builds an
 * activity from an intent into the shared activity field that every helper reads, so each test
 * calls it first. syncMenu() runs the menu sync and waits for rows. rows() renders the drawer as
 * "[header] title" strings, which position(), tap(), longPress() and count() use to reach rows by
 * title. idle() advances the main looper while drawing frames so drawer animations finish. The
 * tests cover refresh and header collapse, a failing sync, the back stack, links opened in the app
 * or a browser, menu resync on a changed page hash, and pending counts with their popup.
 */
package cl.lanrimex.ing.adi.ucursos.activities;

import static cl.lanrimex.ing.adi.ucursos.testing.AuthTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.fragments.CalendarFragment;
import cl.lanrimex.ing.adi.ucursos.fragments.TimelineListFragment;
import cl.lanrimex.ing.adi.ucursos.fragments.WebViewFragment;
import cl.lanrimex.ing.adi.ucursos.layouts.CustomSwipeToRefreshLayout;
import cl.lanrimex.ing.adi.ucursos.layouts.Doodle;
import cl.lanrimex.ing.adi.ucursos.testing.AuthTesting;
import cl.lanrimex.ing.adi.ucursos.testing.StandInTestRunner;
import cl.lanrimex.ing.adi.ucursos.testing.SyncRunner;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.WrapperView;

@RunWith(StandInTestRunner.class)
public class MainActivityDrawerTest {
    /**
     * Sync authorities handed to SyncRunner: the menu items and the per-item pending counts.
     */
    private static final String MENU = "cl.ucampus.gendarmeria.providers.menuelements";
    private static final String PENDINGS = "cl.ucampus.gendarmeria.providers.menuelementspendingcounts";

    /**
     * Replaced by every start(); helpers always act on the latest activity.
     */
    private MainActivity activity;

    @Before
    public void signIn() throws Exception {
        AuthTesting.signIn("jperez", "clave123");
    }

    @Test
    public void drawerShowsTheSyncedMenu() {
        start(new Intent());
        View empty = activity.findViewById(R.id.drawer_menu_empty);
        CustomSwipeToRefreshLayout swipe = activity.findViewById(R.id.drawer_swipe_container);
        // Before any sync the drawer is empty; the list cannot scroll up, so a pull gesture would
        // start a refresh.
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertFalse(swipe.canChildScrollUp());

        // onRefresh only requests the sync; the indicator stays on until runAllRequested runs it.
        activity.onRefresh();
        assertTrue(swipe.isRefreshing());
        SyncRunner.runAllRequested();
        await(() -> empty.getVisibility() == View.INVISIBLE);
        assertFalse(swipe.isRefreshing());
        assertEquals(View.VISIBLE, drawer().getVisibility());
        // The user row has a header with its title hidden, hence "[]"; a row without brackets
        // continues the category above it.
        assertEquals(Arrays.asList("[] Juan Pérez", "[Favoritos] Cálculo I", "[Cursos] Física II",
                "Algoritmos y Estructuras de Datos", "[Comunidades] Club de Ajedrez", "Taller de Teatro",
                "[Institución] Escuela de Gendarmería", "[Mi cuenta] Timeline", "Horario", "Preferencias",
                "Cerrar Sesión"), rows());
        Doodle doodle = row(0).findViewById(R.id.drawer_menu_user_doodle);
        assertEquals(View.VISIBLE, doodle.getVisibility());
        assertEquals("Aniversario de la Escuela", doodle.getContentDescription());

        // Clicking the same section header twice must collapse and then expand it again, tracked
        // by the header id of its rows.
        int cursos = position("Física II");
        long headerId = ((StickyListHeadersAdapter) drawer().getWrappedList().getAdapter()).getHeaderId(cursos);
        row(cursos).getHeader().performClick();
        assertTrue(drawer().isHeaderCollapsed(headerId));
        row(cursos).getHeader().performClick();
        assertFalse(drawer().isHeaderCollapsed(headerId));
    }

    @Test
    public void aFailedMenuSyncKeepsTheDrawerAndSaysSo() {
        start(new Intent());
        syncMenu();
        List<String> menu = rows();
        // With the user's tokens invalidated and secrets retired on the server, the sync run below
        // fails; the drawer must keep the earlier rows, stop the indicator and show the connection
        // error somewhere in the window.
        StandInServer.invalidateTokens("jperez");
        StandInServer.retireSecrets("jperez");

        activity.onRefresh();
        assertEquals(1, SyncRunner.runRequested(MENU));
        idle();
        assertEquals(menu, rows());
        assertFalse(((CustomSwipeToRefreshLayout) activity.findViewById(R.id.drawer_swipe_container)).isRefreshing());
        assertTrue(texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.api_error_connection)));
    }

    @Test
    public void drawerItemsNavigateAndBackReturns() {
        start(new Intent());
        syncMenu();
        assertTrue(fragment() instanceof TimelineListFragment);

        // Course rows open a web page fragment, Horario the calendar and Timeline the timeline;
        // Preferences starts another activity instead of swapping a fragment, which is why the
        // first back lands on the calendar.
        tap("Cálculo I");
        assertPage("https://campus.example/curso/ma1001/");
        tap("Horario");
        assertTrue(fragment() instanceof CalendarFragment);
        tap("Timeline");
        assertTrue(fragment() instanceof TimelineListFragment);
        tap("Preferencias");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), next.getComponent().getClassName());

        // Back pops fragments in reverse order of the taps: calendar, then the course page.
        back();
        assertTrue(fragment() instanceof CalendarFragment);
        back();
        assertPage("https://campus.example/curso/ma1001/");
        // the page follows a link (played as the web engine would); back goes back in the page first
        Fragment page = fragment();
        WebView web = page.getView().findViewById(R.id.inner_webview);
        // Pushing both URLs by hand gives the WebView a history of two entries, so back must step
        // inside the page and keep the same fragment.
        shadowOf(web).pushEntryToHistory(web.getUrl());
        web.loadUrl("https://campus.example/curso/ma1001/foro/");
        shadowOf(web).pushEntryToHistory("https://campus.example/curso/ma1001/foro/");
        back();
        assertSame(page, fragment());
        assertEquals("https://campus.example/curso/ma1001/", web.getOriginalUrl());
        back();
        assertTrue(fragment() instanceof TimelineListFragment);
        // the first page shown is the current one again: tapping it stacks no copy
        tap("Timeline");
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void campusUrlsInTheIntentOpenInTheAppOrTheBrowser() {
        String page = "https://campus.example/curso/ma1001/foro/?id_mensaje=1001";
        // The "u" extra carries the link; a campus page opens in a WebViewFragment, also when the
        // same link is the intent data.
        start(new Intent().putExtra("u", page));
        assertPage(page);

        String horario = "https://campus.example/usuario/_/horario";
        start(new Intent().setData(Uri.parse(horario)).putExtra("u", horario));
        assertPage(horario);

        // These two links must go to a browser instead: a browsable ACTION_VIEW for the exact
        // link, and the activity finishes.
        for (String url : new String[]{"https://campus.example/ucursos/?reset=abc&pass=xyz",
                "https://campus.example/curso/ma1001/material/?externo=1"}) {
            start(new Intent().putExtra("u", url));
            Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(url, browser.getDataString());
            assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void aChangedPageHashResyncsTheMenu() throws Exception {
        start(new Intent().putExtra("u", "https://campus.example/curso/ma1001/"));
        assertPage("https://campus.example/curso/ma1001/");
        // The page registers a JavaScript bridge under "UcursosMobile"; reflection reaches its
        // process(String), and setAccessible lets invoke work even when the bridge's class is not
        // public.
        Object bridge = shadowOf((WebView) fragment().getView().findViewById(R.id.inner_webview))
                .getJavascriptInterface("UcursosMobile");
        Method process = bridge.getClass().getMethod("process", String.class);
        process.setAccessible(true);

        // Same hash twice, then a new one: the first report and the change each request one menu
        // sync, and the repeat requests none (1, 0, 1); each assertion message is the hash.
        String[] hashes = {"h1", "h1", "h2"};
        int[] expected = {1, 0, 1};
        for (int i = 0; i < hashes.length; i++) {
            process.invoke(bridge, "{\"login\":1,\"hash\":\"" + hashes[i]
                    + "\",\"c\":\"curso.ma1001\",\"nombre\":\"Cálculo I\",\"modulos\":[]}");
            idle();
            assertEquals(hashes[i], expected[i], SyncRunner.runRequested(MENU));
        }
        assertTrue(StandInServer.requests().contains("GET campus.example /kernel/menu?noextras=1"));
        await(() -> drawer().getWrappedList().getCount() > 0);
    }

    @Test
    public void pendingCountsShowAndMarkAllRead() {
        start(new Intent());
        syncMenu();
        openDrawer();
        // Opening the drawer requests one pending-counts sync; once it has run, the badges show
        // the counts.
        assertEquals(1, SyncRunner.runRequested(PENDINGS));
        idle();
        assertEquals("3", count("Cálculo I"));
        assertEquals("4", count("Física II"));

        // The long-press popup lists modules with their counts, then one more entry; clicking the
        // first module opens its page.
        ListView popup = longPress("Cálculo I");
        assertEquals(3, popup.getAdapter().getCount());
        assertEquals("Foro 2", texts(popup.getAdapter().getView(0, null, popup)));
        assertEquals("Material Docente 1", texts(popup.getAdapter().getView(1, null, popup)));
        popup.performItemClick(popup.getAdapter().getView(0, null, popup), 0, 0);
        idle();
        assertPage("https://campus.example/curso/ma1001/foro");

        openDrawer();
        // Runs whatever count sync the reopened drawer requested, so the popup shows current
        // counts.
        SyncRunner.runRequested(PENDINGS);
        popup = longPress("Cálculo I");
        // The third entry marks the course as read: both of its modules drop to 0 on the server
        // while the other course keeps 1.
        popup.performItemClick(popup.getAdapter().getView(2, null, popup), 2, 2);
        await(() -> StandInServer.pending("jperez", "curso.ma1001.foro") == 0);
        assertEquals(0, StandInServer.pending("jperez", "curso.ma1001.material"));
        assertEquals(1, StandInServer.pending("jperez", "curso.fi2001.novedades"));
        // The counts resync follows the mark-read asynchronously, so it is retried until exactly
        // one is run; the read course's badge is then hidden.
        await(() -> SyncRunner.runRequested(PENDINGS) == 1);
        idle();
        assertEquals("", count("Cálculo I"));
        assertEquals("4", count("Física II"));
    }

    // ---------------------------------------------------------------- helpers

    private void start(Intent intent) {
        // setup() takes the activity through create, start and resume; idle() then runs the work
        // and animations those steps posted.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
    }

    private void syncMenu() {
        try {
            // Syncs with the account the API client holds; checked exceptions are wrapped so tests
            // calling this need not declare them.
            SyncRunner.sync(UcursosApi.getInstance(activity).getAccount(), MENU, new Bundle());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        await(() -> drawer().getWrappedList().getCount() > 0);
    }

    private void openDrawer() {
        // The home button toggles the drawer, which must end up open on the start side.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(((DrawerLayout) activity.findViewById(R.id.main_activity_drawerlayout)).isDrawerOpen(GravityCompat.START));
    }

    private Fragment fragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_frame);
    }

    private void assertPage(String url) {
        // The failure message names the fragment actually shown.
        assertTrue(String.valueOf(fragment()), fragment() instanceof WebViewFragment);
        WebViewFragment page = (WebViewFragment) fragment();
        // The page's URL stays null until loading begins, so it is awaited before comparing.
        await(() -> page.getUrl() != null);
        assertEquals(url, page.getUrl());
    }

    private void back() {
        activity.onBackPressed();
        idle();
    }

    private void tap(String title) {
        int position = position(title);
        ListView list = drawer().getWrappedList();
        // Clicks with a freshly rendered row, its position and its adapter id, the same arguments
        // the list passes when a row is touched.
        list.performItemClick(row(position), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Long-presses the drawer row as shown on screen; returns the list of the popup it opens. */
    private ListView longPress(String title) {
        int position = position(title);
        ListView list = drawer().getWrappedList();
        // getChildAt counts from the first row on screen, so the adapter position is shifted by
        // getFirstVisiblePosition(); e.g. position 3 with first visible 1 is child 2. The row must
        // be on screen.
        View shown = list.getChildAt(position - list.getFirstVisiblePosition());
        // The listener must report the press as consumed.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, shown, position, list.getAdapter().getItemId(position)));
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return find(popup.getContentView(), ListView.class);
    }

    /**
     * Depth-first search returning the first view of the type, the view itself included; null when
     * none matches.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private ExpandableStickyListHeadersListView drawer() {
        return activity.findViewById(R.id.main_activity_drawer_list_view);
    }

    /**
     * Renders a new view on each call, not the one on screen; the cast holds because the
     * sticky-header list wraps each row with its optional header.
     */
    private WrapperView row(int position) {
        ListView list = drawer().getWrappedList();
        return (WrapperView) list.getAdapter().getView(position, null, list);
    }

    /**
     * Matches on endsWith, so "Física II" finds "[Cursos] Física II"; the first match wins, and a
     * missing title fails the test with the full row list.
     */
    private int position(String title) {
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).endsWith(title)) {
                return i;
            }
        }
        throw new AssertionError(title + " not in " + rows);
    }

    private String count(String title) {
        TextView count = row(position(title)).findViewById(R.id.drawer_menu_item_count);
        // A hidden badge reads as "", which is what a course with nothing pending shows.
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /** Rows as the drawer renders them: "[header] title" for the first row of a category. */
    private List<String> rows() {
        ListView list = drawer().getWrappedList();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            WrapperView row = row(i);
            String text = "";
            // Any row carrying a header gets brackets, even when the header text is hidden, which
            // yields "[] " for the user row.
            if (row.hasHeader()) {
                TextView header = row.getHeader().findViewById(R.id.drawer_menu_header_title);
                text = "[" + (header.getVisibility() == View.VISIBLE ? header.getText() : "") + "] ";
            }
            TextView title = row.findViewById(R.id.drawer_menu_item_title);
            // The user row has no item title view, so its name view stands in.
            if (title == null) {
                title = row.findViewById(R.id.drawer_menu_user_name);
            }
            rows.add(text + title.getText());
        }
        return rows;
    }

    /**
     * Collects visible text depth-first, joined by single spaces; an invisible view hides its
     * whole subtree, and a view that is neither text nor group adds nothing.
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder b = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                String t = texts(g.getChildAt(i));
                if (!t.isEmpty()) {
                    b.append(b.length() > 0 ? " " : "").append(t);
                }
            }
        }
        return b.toString();
    }

    /** Lets the main looper run for half a second, drawing frames as the display would (drawer animations). */
    private void idle() {
        // One 100x100 bitmap is reused for every frame; ten 50 ms steps make half a second, and
        // each step draws the window so draw-driven animations advance.
        Bitmap frame = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(new Canvas(frame));
        }
    }
}
