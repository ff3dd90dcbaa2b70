/*
 * Tests the channel settings screen against StandInServer, checking both the server's recorded
 * subscriptions and push keys and the posts stored by the feeds provider. open builds the activity
 * and waits until the list shows six entries and the Taller de Teatro row is laid out. The row,
 * header, checked and tap helpers only see rows currently laid out on screen. posts counts stored
 * feed rows by channel prefix, so the tests can show which posts leaving the screen removes.
 */
package cl.lanrimex.ing.adi.ucursos.activities;

import static cl.lanrimex.ing.adi.ucursos.testing.AuthTesting.await;
import static cl.lanrimex.ing.adi.ucursos.testing.SettingsTesting.waitForSnackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.stream.IntStream;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.gcm.GcmUtilities;
import cl.lanrimex.ing.adi.ucursos.providers.FeedsContentProvider;
import cl.lanrimex.ing.adi.ucursos.testing.AuthTesting;
import cl.lanrimex.ing.adi.ucursos.testing.StandInTestRunner;
import cl.lanrimex.ing.adi.ucursos.testing.SyncRunner;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.StandInServer;

@RunWith(StandInTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class ChannelsSettingsActivityTest {
    /**
     * Authority passed to SyncRunner for the feed sync, both to run it and to count requested
     * runs.
     */
    private static final String FEEDS = "cl.ucampus.gendarmeria.providers.feeds";
    private final Application app = RuntimeEnvironment.getApplication();
    private StickyListHeadersListView list;

    private ActivityController<ChannelsSettingsActivity> open() {
        ActivityController<ChannelsSettingsActivity> controller = Robolectric.buildActivity(
                ChannelsSettingsActivity.class, ChannelsSettingsActivity.getNewActivityIntent(app)).setup();
        list = controller.get().findViewById(android.R.id.list);
        // Both conditions are needed: the adapter can report six entries before the rows are laid
        // out, and the helpers read laid-out rows.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6 && row("Taller de Teatro") != null);
        return controller;
    }

    /** The visible row (with its header, if it has one) that shows that channel. */
    private View row(String name) {
        // Only laid-out children are searched, so a channel scrolled off screen gives null, and
        // header, checked and tap then throw NullPointerException.
        for (int i = 0; i < list.getListChildCount(); i++) {
            TextView title = list.getListChildAt(i).findViewById(R.id.channel_settings_name);
            if (title != null && name.contentEquals(title.getText())) {
                return list.getListChildAt(i);
            }
        }
        return null;
    }

    private String header(String name) {
        return ((TextView) row(name).findViewById(R.id.channel_settings_header)).getText().toString();
    }

    private boolean checked(String name) {
        return ((CheckBox) row(name).findViewById(R.id.channel_settings_checkbox)).isChecked();
    }

    private void tap(String name) {
        ListView wrapped = list.getWrappedList();
        // The click goes through the wrapped ListView, so the position and item id are the ones
        // that list's click handler receives.
        int position = wrapped.getPositionForView(row(name));
        wrapped.performItemClick(row(name), position, wrapped.getItemIdAtPosition(position));
    }

    private int posts(String channel) {
        int n = 0;
        try (Cursor c = app.getContentResolver().query(FeedsContentProvider.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                // Matching the channel plus a trailing dot keeps "curso.cc3001" from also counting
                // a channel such as "curso.cc30010"; a row with channel "curso.cc3001.x" counts.
                n += c.getString(c.getColumnIndex("channel")).startsWith(channel + ".") ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void rowsChangeSubscriptionsAndLeavingDropsPostsOfUnsubscribedChannels() throws Exception {
        // Syncing first stores one curso.cc3001 post, which the checks after pause expect to be
        // removed.
        SyncRunner.sync(AuthTesting.signIn("jperez", "clave123"), FEEDS, new Bundle());
        assertEquals(1, posts("curso.cc3001"));
        ActivityController<ChannelsSettingsActivity> controller = open();

        assertEquals("Comunidades", header("Club de Ajedrez"));
        assertEquals("Cursos", header("Algoritmos y Estructuras de Datos"));
        assertEquals("Institución", header("Escuela de Gendarmería"));
        assertFalse(checked("Taller de Teatro"));
        assertTrue(checked("Algoritmos y Estructuras de Datos"));

        tap("Taller de Teatro");
        tap("Algoritmos y Estructuras de Datos");
        // One /suscribir request per tapped row, so the count must reach exactly 2.
        await(() -> StandInServer.requests().stream().filter(r -> r.contains("/suscribir")).count() == 2);
        // the server changes before the app has its answer; only answered rows count on leaving
        await(() -> IntStream.range(0, 6).filter(i -> ((JSONObject) list.getAdapter().getItem(i)).optBoolean("changed")).count() == 2);
        assertTrue(StandInServer.isSubscribed("jperez", "comunidad.teatro") && !StandInServer.isSubscribed("jperez", "curso.cc3001"));
        assertTrue(checked("Taller de Teatro"));
        assertFalse(checked("Algoritmos y Estructuras de Datos"));

        // a fixed channel cannot be left: the box goes back and the error shows
        tap("Escuela de Gendarmería");
        // The fixed channel is the sixth item, and its estado is still 0 after the tap.
        assertEquals(0, ((JSONObject) list.getAdapter().getItem(5)).optInt("estado"));
        assertEquals(app.getColor(R.color.snackbar_error_text),
                waitForSnackbar(controller.get(), app.getString(R.string.error_no_request)).getCurrentTextColor());
        assertTrue(checked("Escuela de Gendarmería"));
        assertTrue(StandInServer.isSubscribed("jperez", "institucion.gendarmeria"));

        // Pausing is the leaving step. Afterwards curso.cc3001 loses its one post while
        // curso.ma1001 keeps its two. Exactly one feed sync was requested, and once that request
        // is handled the newly subscribed teatro channel has one post.
        controller.pause();
        assertEquals(0, posts("curso.cc3001"));
        assertEquals(2, posts("curso.ma1001"));
        assertEquals(1, SyncRunner.runRequested(FEEDS));
        assertEquals(1, posts("comunidad.teatro"));
    }

    @Test
    public void pushBoxRegistersTheKeyAndGoesBackWhenTheServerRefuses() throws Exception {
        AuthTesting.signIn("jperez", "clave123");
        // the app's start registers the device's key (checkTokenSynced)
        Robolectric.buildActivity(MainActivity.class).setup().get().startChannelsSettingsActivity(null);
        await(() -> !StandInServer.pushKeys("jperez").isEmpty());
        // The server must hold exactly one key for jperez: the registration id the app stored.
        assertEquals(Collections.singletonList(GcmUtilities.getRegistrationId(app)), StandInServer.pushKeys("jperez"));
        assertEquals(ChannelsSettingsActivity.class.getName(),
                shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
        ChannelsSettingsActivity activity = open().get();
        CheckBox push = activity.findViewById(R.id.toggleNotificationsCheckbox);
        assertTrue(push.isChecked());

        push.performClick();
        // The box stays disabled while the request is pending, so each wait requires both the
        // server change and the box being enabled again.
        assertFalse(push.isEnabled());
        await(() -> StandInServer.pushKeys("jperez").isEmpty() && push.isEnabled());
        assertFalse(GcmUtilities.areNotificationsToggled(activity));
        push.performClick();
        await(() -> !StandInServer.pushKeys("jperez").isEmpty() && push.isEnabled());
        assertTrue(push.isChecked() && GcmUtilities.areNotificationsToggled(activity));
        push.performClick();
        await(() -> StandInServer.pushKeys("jperez").isEmpty() && push.isEnabled());

        // Once the server refuses push for jperez, checking the box must fail. The snackbar shows,
        // the box and the stored toggle go back to off, and no key is stored on the server.
        StandInServer.setPushEnabled("jperez", false);
        push.performClick();
        waitForSnackbar(activity, app.getString(R.string.gcm_error_push_register));
        assertFalse(push.isChecked() || GcmUtilities.areNotificationsToggled(activity));
        assertTrue(push.isEnabled() && StandInServer.pushKeys("jperez").isEmpty());
    }
}
