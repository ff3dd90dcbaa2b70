/*
 * Tests the app's push-message handling under Robolectric. Each test signs a user in or starts
 * from a fresh device, then feeds messages to UcursosMessagingService through push and checks
 * three things: the posted notifications, the count in UcursosNotificationsCenter, and what
 * opening a notification or its page does. Helpers read notifications from the shadow
 * NotificationManager, poll the main looper until MainActivity's WebView has loaded a URL, and
 * replay a page's UcursosMobile.process call into the JavaScript bridge. clockAt changes the
 * JVM-wide default time zone, and zoneBack restores it after every test.
 */
package cl.lanrimex.ing.adi.ucursos.gcm;

import static cl.lanrimex.ing.adi.ucursos.testing.AuthTesting.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.activities.PreferencesActivity;
import cl.lanrimex.ing.adi.ucursos.fragments.WebViewFragment;
import cl.lanrimex.ing.adi.ucursos.notifications.UcursosNotificationsCenter;
import cl.lanrimex.ing.adi.ucursos.testing.AuthTesting;
import cl.lanrimex.ing.adi.ucursos.testing.StandInTestRunner;
import cl.lanrimex.ing.adi.ucursos.testing.SyncRunner;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiCallback;

/**
 * The runner resets its server's seeded state before each test, so sign-ins and data from one test
 * don't reach the next.
 */
@RunWith(StandInTestRunner.class)
public class UcursosMessagingServiceTest {
    private static final String FORO = "https://campus.example/curso/ma1001/foro/?id_mensaje=";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test calls clockAt, so zoneBack puts
     * back the zone the run started with.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void zoneBack() {
        TimeZone.setDefault(zone);
    }

    /** Plays the push service: hands the message to the app's own messaging service. */
    private void push(String channel, String title, String url) {
        Map<String, String> data = new HashMap<>();
        data.put("c", channel);
        data.put("t", title);
        data.put("d", "Texto de " + title);
        data.put("u", url);
        // A new service instance is built and created for every message, so the grouping the tests
        // see across pushes comes from state kept outside that instance.
        Robolectric.buildService(UcursosMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String text(Notification notification, String key) {
        // getCharSequence returns null for a missing key, so an absent extra ends in a
        // NullPointerException here rather than an assertion message.
        return notification.extras.getCharSequence(key).toString();
    }

    /** The page's WebView, once the fragment the activity shows has loaded its URL. */
    private static WebView webView(MainActivity main) {
        AtomicReference<WebView> view = new AtomicReference<>();
        // The activity attaches the fragment and loads its URL asynchronously, so this polls until
        // the frame holds a WebViewFragment whose inner_webview has a last loaded URL; await gives
        // up after 10 s.
        await(() -> {
            Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.main_activity_frame);
            view.set(fragment instanceof WebViewFragment ? fragment.getView().findViewById(R.id.inner_webview) : null);
            return view.get() != null && shadowOf(view.get()).getLastLoadedUrl() != null;
        });
        return view.get();
    }

    /** Plays the page's script: hands the page's data (from the stand-in's page) to the bridge. */
    private static void runPageScript(WebView view, String path) throws Exception {
        AtomicReference<String> html = new AtomicReference<>();
        // Fetches the page through the app's own UcursosApi with the signed-in session, blocking
        // until the call ends; only a success sets html.
        UcursosApi.getInstance(view.getContext()).makeGetRequest(path).blockingExecute(new UcursosApiCallback() {
            public void onUcursosApiSuccess(byte[] data) {
                html.set(new String(data, StandardCharsets.UTF_8));
            }

            public void onUcursosApiError(UcursosError error) {
            }

            public void onUcursosApiPostExecution() {
            }
        });
        // The lazy group ends at the first quote not preceded by a backslash, so escaped quotes
        // inside the argument stay part of it.
        Matcher call = Pattern.compile("UcursosMobile\\.process\\((\".*?[^\\\\]\")\\);").matcher(html.get());
        assertTrue(call.find());
        Object bridge = shadowOf(view).getJavascriptInterface("UcursosMobile");
        // getMethod finds only a public process; setAccessible lets the call go through even when
        // the bridge's class itself isn't public.
        Method process = bridge.getClass().getMethod("process", String.class);
        process.setAccessible(true);
        // Wrapping the quoted literal in brackets lets JSONArray undo its escapes, so process gets
        // the string the page's script would pass; for example, the literal "a\"b" arrives as a"b.
        process.invoke(bridge, new JSONArray("[" + call.group(1) + "]").getString(0));
    }

    @Test
    public void oneMessageShowsItsTitleAndTextAndOpensItsUrl() throws Exception {
        AuthTesting.signIn("jperez", "clave123");
        push("curso.ma1001.foro", "Consulta nueva", FORO + "5001");

        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("unot", notification.getChannelId());
        assertEquals("Consulta nueva", text(notification, NotificationCompat.EXTRA_TITLE));
        assertEquals("Texto de Consulta nueva", text(notification, NotificationCompat.EXTRA_TEXT));
        // The center keeps an entry per message, counted separately from the notifications on
        // screen.
        assertEquals(1, UcursosNotificationsCenter.getInstance(app).size());

        // The saved intent is what tapping the notification launches; here it is MainActivity,
        // which must then load the message's URL.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals(FORO + "5001", shadowOf(webView(main)).getLastLoadedUrl());
    }

    @Test
    public void severalMessagesGroupNewestFirstUntilTheirChannelPageIsOpened() throws Exception {
        AuthTesting.signIn("jperez", "clave123");
        for (int i = 1; i <= 7; i++) {
            push("curso.ma1001.foro", "Aviso " + i, FORO + (6000 + i));
            if (i == 3) {
                // Messages on one channel share a single notification, whose lines list the newest
                // first.
                assertEquals(1, posted().size());
                assertEquals("Gendarmería: 3 novedades", text(posted().get(0), NotificationCompat.EXTRA_TITLE_BIG));
                assertArrayEquals(new String[]{"Aviso 3", "Aviso 2", "Aviso 1"}, lines(posted().get(0)));
            }
        }
        // Only the five newest messages get lines; the summary text reports the remaining 7 − 5 =
        // 2.
        assertArrayEquals(new String[]{"Aviso 7", "Aviso 6", "Aviso 5", "Aviso 4", "Aviso 3"}, lines(posted().get(0)));
        assertEquals("y 2 más", text(posted().get(0), NotificationCompat.EXTRA_SUMMARY_TEXT));
        // The center still holds all seven, including the two without a visible line.
        assertEquals(7, UcursosNotificationsCenter.getInstance(app).size());

        // the drawer opens the course's page; its script reports the page to the app
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening the course page and running its script is what clears the messages; the clearing
        // happens on the main looper, hence the await.
        main.director("https://campus.example/curso/ma1001/", "Cálculo I", "curso.ma1001");
        runPageScript(webView(main), "/curso/ma1001/");
        await(() -> UcursosNotificationsCenter.getInstance(app).size() == 0);
        // Once the center is empty, get(0) answers null rather than throwing.
        assertNull(UcursosNotificationsCenter.getInstance(app).get(0));
    }

    private static String[] lines(Notification notification) {
        return Arrays.stream(notification.extras.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES))
                .map(CharSequence::toString).toArray(String[]::new);
    }

    @Test
    public void nothingWithoutAccountAndScheduleMessagesRequestTheEventsSync() throws Exception {
        AuthTesting.freshDevice();
        push("curso.ma1001.foro", "Sin cuenta", FORO + "7001");
        // With no account, a message neither posts a notification nor is stored.
        assertTrue(posted().isEmpty());
        assertEquals(0, UcursosNotificationsCenter.getInstance(app).size());

        AuthTesting.signIn("jperez", "clave123");
        push("horario_curso", "Cambio de sala", "https://campus.example/usuario/jperez/horario/");
        assertEquals(1, posted().size());
        // A schedule message also records a sync request for the events authority; runRequested
        // runs it once for the single signed-in account and returns 1.
        assertEquals(1, SyncRunner.runRequested("cl.ucampus.gendarmeria.providers.events"));
    }

    /** Sets the device's zone so that its clock now reads hour:30 or so. */
    private static void clockAt(int hour) {
        // Offset in minutes, reduced into 0..1439, that makes local time read hour:30 at the
        // current UTC minute; for example, at 01:00 UTC with hour 3, 3*60+30−60 = 150, so
        // GMT+02:30 reads 03:30.
        int minutes = (int) Math.floorMod(hour * 60 + 30 - System.currentTimeMillis() / 60_000, 24 * 60);
        // Offsets above 14 h are moved back a day, keeping them within −10:00..+14:00; for
        // example, 1200 minutes becomes −240, that is GMT-04:00.
        minutes -= minutes > 14 * 60 ? 24 * 60 : 0;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
    }

    @Test
    public void quietTimeMutesOnlyAtNight() throws Exception {
        AuthTesting.signIn("jperez", "clave123");
        Robolectric.buildActivity(MainActivity.class).setup(); // makes the notification channel
        assertTrue(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("unot").getImportance() >= NotificationManager.IMPORTANCE_DEFAULT);
        // Clicking the quiet-time preference turns it on before the pushes.
        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        ((PreferenceFragmentCompat) preferences.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference(app.getString(R.string.preferences_key_notifications_quiet_time)).performClick();

        // from Android 8 a notification sounds, vibrates and blinks as its channel says unless muted
        clockAt(3);
        push("curso.ma1001.foro", "De noche", FORO + "8001");
        assertTrue(posted().get(0).isGroupSummary());
        // At 03:30 the summary alerts only through its children, so the summary itself makes no
        // sound.
        assertEquals(Notification.GROUP_ALERT_CHILDREN, posted().get(0).getGroupAlertBehavior());

        clockAt(12);
        push("curso.ma1001.foro", "De día", FORO + "8002");
        // The day push joins the night one's group, so the summary counts both; at 12:30 the
        // summary alerts again.
        assertEquals("Gendarmería: 2 novedades", text(posted().get(0), NotificationCompat.EXTRA_TITLE_BIG));
        assertEquals(Notification.GROUP_ALERT_ALL, posted().get(0).getGroupAlertBehavior());
    }
}
