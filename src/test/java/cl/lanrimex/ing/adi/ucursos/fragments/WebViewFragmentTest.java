/*
 * Tests WebViewFragment as MainActivity shows it: the session cookie, the bridge methods the page
 * calls, the menu and floating button built from page actions, downloads, the file chooser and the
 * offline page. signIn fills app and token before each test. open creates MainActivity on first
 * use and later navigates that same activity, and it refreshes webView when a page has loaded.
 * page and js only work after open: js reaches the bridge through the current webView, and page
 * sends the cookies that open set.
 */
package cl.lanrimex.ing.adi.ucursos.fragments;

import static cl.lanrimex.ing.adi.ucursos.testing.AuthTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.providers.FeedsContentProvider;
import cl.lanrimex.ing.adi.ucursos.testing.AuthTesting;
import cl.lanrimex.ing.adi.ucursos.testing.StandInTestRunner;
import cl.lanrimex.ing.adi.ucursos.testing.SyncRunner;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import standin.StandInServer;

/**
 * Job 5: campus pages in WebViewFragment as MainActivity opens them. Robolectric's WebView runs no
 * script, so the test plays the page: it fetches the page from the stand-in with the cookies the
 * WebView would send and hands the page script's data to the bridge object the fragment registered.
 */
@RunWith(StandInTestRunner.class)
public class WebViewFragmentTest {
    /**
     * A course channel page. CAMPUS is the origin whose cookies are read and sent by hand.
     */
    private static final String PAGE = "https://campus.example/curso/ma1001/";
    private static final String CAMPUS = "https://campus.example";

    private Application app;
    /**
     * The account's cached auth token, which the tests expect as the value of the session cookie.
     */
    private String token;
    /**
     * Null until the first open builds it; later opens reuse it through director.
     */
    private MainActivity activity;
    /**
     * WebView of the last page opened; each open replaces it.
     */
    private WebView webView;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        token = AccountManager.get(app).peekAuthToken(AuthTesting.signIn("jperez", "clave123"), "cl.ucampus.gendarmeria.account");
    }

    @Test
    public void openingAPageSetsTheSessionCookieForTheCampusAndLoadsIt() throws Exception {
        // Cookies are cleared first, so any session cookie found afterwards must have been set by
        // opening the page.
        CookieManager.getInstance().removeAllCookies(null);

        open(PAGE, "curso.ma1001");

        String cookies = CookieManager.getInstance().getCookie(CAMPUS);
        assertTrue(cookies, cookies.contains("_ucampus=" + token));
        // set on the campus host itself: Robolectric's store also lists a host's cookies under its
        // suffixes (ucampus.example's under campus.example), so the sign-in host must have none
        String signInHost = CookieManager.getInstance().getCookie("https://ucampus.example");
        assertTrue(signInHost, signInHost == null || !signInHost.contains("_ucampus="));
        // the page the WebView asks for with those cookies is a signed-in one
        assertEquals(1, new JSONObject(page(PAGE)[0]).getInt("login"));
    }

    @Test
    public void processWithSessionStoresTheHashFillsTheModulesAndMarksTheChannelSeen() throws Exception {
        // A manual, expedited sync runs before the page opens, leaving two unseen posts in each of
        // the two course channels.
        Bundle forced = new Bundle();
        forced.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        forced.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        SyncRunner.sync(UcursosApi.getInstance(app).getAccount(), FeedsContentProvider.AUTHORITY, forced);
        assertEquals(2, unseen("curso.ma1001"));
        assertEquals(2, unseen("curso.fi2001"));
        open(PAGE, "curso.ma1001");
        String process = page(PAGE)[0];

        // The page's process data must fill the modules spinner with one entry per module. It must
        // also store the page hash under LAST_HASH and mark only this channel's posts as seen.
        js("process", process);

        Spinner modules = activity.findViewById(R.id.spinner_toolbar_main_activity_top);
        await("modules spinner", () -> modules.getVisibility() == View.VISIBLE);
        assertEquals(new JSONObject(process).getJSONArray("modulos").length(), modules.getAdapter().getCount());
        assertEquals(new JSONObject(process).getString("hash"),
                app.getSharedPreferences("UCURSOS_API", Context.MODE_PRIVATE).getString("LAST_HASH", null));
        assertEquals(0, unseen("curso.ma1001"));
        assertEquals(2, unseen("curso.fi2001"));
    }

    @Test
    public void processWithoutSessionRenewsTheTokenAndReloadsThePage() throws Exception {
        open(PAGE, "curso.ma1001");
        // With the tokens invalidated, the page comes back signed out, with login 0.
        StandInServer.invalidateTokens("jperez");
        String process = page(PAGE)[0];
        assertEquals(0, new JSONObject(process).getInt("login"));
        // forget the first load, so that only a reload records the page again
        ReflectionHelpers.setField(shadowOf(webView), "lastUrl", null);

        // process with login 0 must sign in again, replace the cookie with a new token and reload
        // PAGE. The reloaded page then comes back signed in.
        js("process", process);

        await("reload", () -> PAGE.equals(shadowOf(webView).getLastLoadedUrl()));
        assertFalse(CookieManager.getInstance().getCookie(CAMPUS).contains("_ucampus=" + token));
        assertTrue(StandInServer.requests().contains("POST ucampus.example /auth/api"));
        assertEquals(1, new JSONObject(page(PAGE)[0]).getInt("login"));
    }

    @Test
    public void actionsFillTheMenuAndTheFabAndTogglesFollowTheServer() throws Exception {
        open(PAGE, "curso.ma1001");
        String[] page = page(PAGE);
        // A primary action is appended to the page's own actions. It must go to the floating
        // button, not to the menu.
        JSONArray actions = new JSONArray(page[1])
                .put(new JSONObject().put("t", "Publicar").put("u", "curso/ma1001/foro/publicar").put("primary", true));
        js("process", page[0]);
        js("actions", actions.toString());

        Toolbar toolbar = activity.findViewById(R.id.toolbar_main_activity_top);
        await("page actions in the menu", () -> item(toolbar, "Favorito") != null);
        // Both toggles start checked, following the server's current state for this channel.
        assertTrue(item(toolbar, "Favorito").isChecked());
        assertTrue(item(toolbar, "Notificaciones").isChecked());
        assertNull(item(toolbar, "Publicar"));
        FloatingActionButton fab = activity.findViewById(R.id.fab);
        await("fab", () -> fab.getVisibility() == View.VISIBLE && fab.hasOnClickListeners());

        // Each tap must send the change, show its confirmation text and update StandInServer.
        // Rebuilding the menu afterwards must show both boxes unchecked.
        tap(toolbar, "Favorito");
        await("unfavourited", () -> shows(app.getString(R.string.favorite_updated)));
        assertFalse(StandInServer.isFavourite("jperez", "curso.ma1001"));
        tap(toolbar, "Notificaciones");
        await("unsubscribed", () -> shows(app.getString(R.string.suscription_updated)));
        assertFalse(StandInServer.isSubscribed("jperez", "curso.ma1001"));
        activity.invalidateOptionsMenu();
        await("both unchecked", () -> !item(toolbar, "Favorito").isChecked()
                && !item(toolbar, "Notificaciones").isChecked());
        // the primary action opens its page
        open(CAMPUS + "/curso/ma1001/foro/publicar", "", fab::performClick);

        // a fixed channel cannot be unsubscribed: the server refuses and the box stays
        String fixed = CAMPUS + "/institucion/gendarmeria/";
        open(fixed, "institucion.gendarmeria");
        page = page(fixed);
        js("process", page[0]);
        js("actions", page[1]);
        await("menu of the fixed channel", () -> item(toolbar, "Notificaciones") != null);
        // For the fixed channel the server refuses, so the error text shows, the subscription
        // stays, and the rebuilt menu keeps the box checked.
        tap(toolbar, "Notificaciones");
        await("refused", () -> shows(app.getString(R.string.suscription_error)));
        assertTrue(StandInServer.isSubscribed("jperez", "institucion.gendarmeria"));
        activity.invalidateOptionsMenu();
        await("menu again", () -> item(toolbar, "Notificaciones") != null);
        assertTrue(item(toolbar, "Notificaciones").isChecked());
    }

    @Test
    public void bridgeSharesShortLinksShowsMessagesAndLoadsOnlyCampusAttendance() throws Exception {
        open(PAGE, "curso.ma1001");
        // Started activities queue up; the loop empties the queue so the next one read is the
        // share chooser.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop what the start opened
        }

        // Sharing must shorten the forum link. The offset, the anchor and the query are dropped,
        // and the message id 1001 goes into an /o/ path under the forum.
        js("share", CAMPUS + "/curso/ma1001/foro/?offset=20&id_mensaje=1001#mensaje_1001");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(CAMPUS + "/curso/ma1001/foro/o/1001", send.getStringExtra(Intent.EXTRA_TEXT));

        String link = CAMPUS + "/curso/ma1001/foro/?id_mensaje=1001";
        // The message shows as plain text without tags. The anchor's rel value becomes a separate
        // clickable text, and clicking it loads the link in the WebView.
        js("mensaje", "Nueva respuesta en <a rel=\"Abrir\" href=\"" + link + "\">el foro</a>");
        await("message", () -> shows("Nueva respuesta en el foro"));
        find(activity.getWindow().getDecorView(), "Abrir").performClick();
        assertEquals(link, shadowOf(webView).getLastLoadedUrl());

        // Neither a URL on another host nor a campus URL outside the attendance page changes the
        // last loaded URL. Only the campus attendance URL is loaded.
        js("attendance_take", "https://portal.example/curso/ma1001/attendance_take");
        js("attendance_take", CAMPUS + "/curso/ma1001/foro/");
        // Idling the main looper runs anything the bridge posted, so an ignored call cannot still
        // be pending when the URL is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(link, shadowOf(webView).getLastLoadedUrl());
        String attendance = CAMPUS + "/curso/ma1001/asistencia/attendance_take";
        js("attendance_take", attendance);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(attendance, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aCampusFileGoesToTheDownloadManagerUnderItsServerNameAndAForeignOneDoesNot() throws Exception {
        // External storage is reported as mounted before any download is attempted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(PAGE, "curso.ma1001");
        DownloadListener listener = shadowOf(webView).getDownloadListener();
        // These two downloads, one from another host and one from a lookalike host, must enqueue
        // nothing. The final count of 1 comes from the campus file alone.
        listener.onDownloadStart("https://portal.example/curso/ma1001/material/descargar/1", "UA",
                "attachment; filename=\"guia.pdf\"", "application/pdf", 10);
        listener.onDownloadStart("https://othercampus.example/curso/ma1001/material/descargar/1", "UA",
                "attachment; filename=\"guia.pdf\"", "application/pdf", 10);

        String file = PAGE + "material/descargar/1";
        // downloadFile is called directly. It must send a HEAD request for the file and enqueue it
        // under the server's file name rather than the one in these headers.
        call(listener, "downloadFile", new Class<?>[]{Context.class, String.class}, activity, file);

        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        await("enqueued", () -> shadowOf(dm).getRequestCount() > 0);
        assertTrue(StandInServer.requests().contains("HEAD campus.example /curso/ma1001/material/descargar/1"));
        assertEquals(1, shadowOf(dm).getRequestCount());
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            assertTrue(c.moveToFirst());
            assertEquals("guia_ejercicios_1.pdf", c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE)));
            DownloadManager.Request request = shadowOf(dm).getRequest(c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)));
            assertEquals(file, shadowOf(request).getUri().toString());
            assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/guia_ejercicios_1.pdf"));
            // The enqueued request must carry the session cookie with the account's token.
            assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "_ucampus=" + token)));
        }
        await("downloading", () -> shows(app.getString(R.string.file_downloading)));
    }

    @Test
    public void aCancelledFileChooserAnswersThePageWithNoFiles() throws Exception {
        open(PAGE, "curso.ma1001");
        // Starts with a non-null marker, so the later null check proves the callback was actually
        // called with null.
        Uri[][] answer = {{Uri.EMPTY}};
        ValueCallback<Uri[]> page = files -> answer[0] = files;
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // A cancelled chooser must answer the page's callback with null.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
    }

    @Test
    public void guessFileNameTakesTheHeaderThenTheUrlAndSettlesTheExtension() throws Exception {
        open(PAGE, "curso.ma1001");
        Object listener = shadowOf(webView).getDownloadListener();
        Class<?>[] types = {String.class, String.class, String.class};
        String url = PAGE + "material/descargar/";
        // Traced cases: a quoted header name is kept. An unquoted one takes the MIME type's
        // extension, turning png into jpg for image/jpeg. Without a header, the last path segment
        // gets .txt for text types, even an unknown one. A URL with no path and no type falls back
        // to downloadfile.bin, and a run of dots collapses to one.
        assertEquals("notas.v2.pdf", call(listener, "guessFileName", types, url + "1", "attachment; filename=\"notas.v2.pdf\"", "application/pdf"));
        assertEquals("foto.jpg", call(listener, "guessFileName", types, url + "1", "attachment; filename=foto.png", "image/jpeg"));
        assertEquals("informe.txt", call(listener, "guessFileName", types, url + "informe", "", "text/plain"));
        assertEquals("2.txt", call(listener, "guessFileName", types, url + "2", "", "text/x-desconocido"));
        assertEquals("downloadfile.bin", call(listener, "guessFileName", types, CAMPUS, "", null));
        assertEquals("a.b", call(listener, "guessFileName", types, url + "1", "attachment; filename=\"a...b\"", null));
    }

    @Test
    @Config(qualifiers = "night")
    public void aLoadErrorShowsTheOfflinePageWithTheDarkImageAtNight() throws Exception {
        open(PAGE, "curso.ma1001");

        // A host lookup error must replace the page with the bundled offline HTML through
        // loadDataWithBaseURL, keeping PAGE as the history URL. Under the night qualifier it uses
        // the dark image, and opening that asset proves it exists.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP,
                "net::ERR_NAME_NOT_RESOLVED", PAGE);

        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/webview_views/", shown.baseUrl);
        assertEquals(PAGE, shown.historyUrl);
        assertTrue(shown.data.contains("<title>Sin conexión</title>"));
        assertTrue(shown.data.contains("src=\"noconnection_dark.png\""));
        app.getAssets().open("webview_views/noconnection_dark.png").close();
    }

    // ------------------------------------------------------------------ helpers

    private void open(String url, String channel) {
        // The first call builds MainActivity from an intent with url and channel extras. Later
        // calls navigate the existing activity with director.
        open(url, channel, () -> {
            if (activity == null) {
                Intent intent = new Intent(app, MainActivity.class).putExtra("u", url).putExtra("c", channel);
                activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            } else {
                activity.director(url, null, channel);
            }
        });
    }

    /** Navigates as the app does and waits until the fragment MainActivity shows has loaded the url. */
    private void open(String url, String channel, Runnable navigate) {
        // Polls for the fragment tagged webview_ plus the channel. It passes once that fragment's
        // WebView last loaded this url, and webView is updated on every poll where the fragment
        // has a view.
        navigate.run();
        await("page " + url, () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("webview_" + channel);
            if (!(f instanceof WebViewFragment) || f.getView() == null) {
                return false;
            }
            webView = f.getView().findViewById(R.id.inner_webview);
            return url.equals(shadowOf(webView).getLastLoadedUrl());
        });
    }

    /** The page as the WebView gets it with its cookies: the data its script hands to process and actions. */
    private static String[] page(String url) throws Exception {
        // An HttpsURLConnection does not read the WebView's CookieManager, so the campus cookies
        // are copied onto the request. Connect and read time out after 5 seconds.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(CAMPUS));
        String html;
        try (InputStream in = connection.getInputStream()) {
            html = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        String[] calls = new String[2];
        // The argument of each process or actions call is wrapped in brackets and parsed as a JSON
        // array to unquote the string; a later call of the same name overwrites an earlier one.
        // Slot 1 stays null when the page has no actions call.
        Matcher m = Pattern.compile("UcursosMobile\\.(process|actions)\\((.*)\\);").matcher(html);
        while (m.find()) {
            calls[m.group(1).equals("process") ? 0 : 1] = new JSONArray("[" + m.group(2) + "]").getString(0);
        }
        assertNotNull(html, calls[0]);
        return calls;
    }

    /** Calls the page bridge as the page's script does. */
    private void js(String method, String... args) throws Exception {
        // Every argument is typed String. The method must carry @JavascriptInterface, since
        // WebView only exposes annotated methods to page script.
        Object bridge = shadowOf(webView).getJavascriptInterface("UcursosMobile");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        assertTrue(method, bridge.getClass().getMethod(method, types).isAnnotationPresent(JavascriptInterface.class));
        call(bridge, method, types, (Object[]) args);
    }

    private static Object call(Object target, String method, Class<?>[] types, Object... args) throws Exception {
        // getMethod finds public methods only, inherited ones included. setAccessible still
        // matters when the declaring class itself is not public, as with anonymous classes.
        Method m = target.getClass().getMethod(method, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    /** Unseen posts of a channel's modules (the provider lists them all). */
    private int unseen(String channel) {
        int n = 0;
        try (Cursor c = app.getContentResolver().query(FeedsContentProvider.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                // Matches by prefix plus a dot, so a channel's modules such as
                // curso.ma1001.novedades count, but other channels do not.
                if (c.getString(c.getColumnIndexOrThrow("channel")).startsWith(channel + ".")
                        && c.getInt(c.getColumnIndexOrThrow("seen")) == 0) {
                    n++;
                }
            }
        }
        return n;
    }

    private static MenuItem item(Toolbar toolbar, String title) {
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            // Returns the first item whose title equals the text, or null when none does.
            if (title.contentEquals(toolbar.getMenu().getItem(i).getTitle())) {
                return toolbar.getMenu().getItem(i);
            }
        }
        return null;
    }

    private static void tap(Toolbar toolbar, String title) {
        ((MenuBuilder) toolbar.getMenu()).performItemAction(item(toolbar, title), 0);
    }

    /**
     * True when any TextView in the window, buttons included, shows exactly this text.
     */
    private boolean shows(String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals the given one.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
