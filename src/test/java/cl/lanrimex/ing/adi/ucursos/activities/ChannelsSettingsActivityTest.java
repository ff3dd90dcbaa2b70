package cl.lanrimex.ing.adi.ucursos.activities;

import static cl.lanrimex.ing.adi.ucursos.testing.SettingsTesting.waitFor;
import static cl.lanrimex.ing.adi.ucursos.testing.SettingsTesting.waitForSnackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.database.Cursor;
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

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.gcm.GcmUtilities;
import cl.lanrimex.ing.adi.ucursos.providers.FeedsContentProvider;
import cl.lanrimex.ing.adi.ucursos.testing.SettingsTesting;
import cl.lanrimex.ing.adi.ucursos.testing.StandInTestRunner;
import cl.lanrimex.ing.adi.ucursos.testing.SyncRunner;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.StandInServer;

@RunWith(StandInTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class ChannelsSettingsActivityTest {
    private static final String FEEDS = "cl.ucampus.gendarmeria.providers.feeds";
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<ChannelsSettingsActivity> open() {
        ActivityController<ChannelsSettingsActivity> controller = Robolectric.buildActivity(
                ChannelsSettingsActivity.class, ChannelsSettingsActivity.getNewActivityIntent(app)).setup();
        StickyListHeadersListView list = controller.get().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6 && row(list, "Taller de Teatro") != null);
        return controller;
    }

    /** The visible row (header and item) that shows that channel name. */
    private static View row(StickyListHeadersListView list, String name) {
        for (int i = 0; i < list.getListChildCount(); i++) {
            TextView title = list.getListChildAt(i).findViewById(R.id.channel_settings_name);
            if (title != null && name.contentEquals(title.getText())) {
                return list.getListChildAt(i);
            }
        }
        return null;
    }

    private static CheckBox box(StickyListHeadersListView list, String name) {
        return row(list, name).findViewById(R.id.channel_settings_checkbox);
    }

    private static void tap(StickyListHeadersListView list, String name) {
        View row = row(list, name);
        ListView wrapped = list.getWrappedList();
        int position = wrapped.getPositionForView(row);
        wrapped.performItemClick(row, position, wrapped.getItemIdAtPosition(position));
    }

    private int posts(String channel) {
        int n = 0;
        try (Cursor c = app.getContentResolver().query(FeedsContentProvider.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                n += c.getString(c.getColumnIndex("channel")).startsWith(channel + ".") ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void rowsChangeSubscriptionsAndLeavingDropsPostsOfUnsubscribedChannels() throws Exception {
        Account account = SettingsTesting.signIn("jperez", "clave123");
        SyncRunner.sync(account, FEEDS, SettingsTesting.forced());
        assertEquals(1, posts("curso.cc3001"));
        ActivityController<ChannelsSettingsActivity> controller = open();
        ChannelsSettingsActivity activity = controller.get();
        StickyListHeadersListView list = activity.findViewById(android.R.id.list);

        // three groups under their headers, boxes as on the server
        assertEquals("Comunidades", ((TextView) row(list, "Club de Ajedrez").findViewById(R.id.channel_settings_header)).getText().toString());
        assertEquals("Cursos", ((TextView) row(list, "Algoritmos y Estructuras de Datos").findViewById(R.id.channel_settings_header)).getText().toString());
        assertEquals("Institución", ((TextView) row(list, "Escuela de Gendarmería").findViewById(R.id.channel_settings_header)).getText().toString());
        assertFalse(box(list, "Taller de Teatro").isChecked());
        assertTrue(box(list, "Algoritmos y Estructuras de Datos").isChecked());

        tap(list, "Taller de Teatro");
        tap(list, "Algoritmos y Estructuras de Datos");
        waitFor(() -> StandInServer.isSubscribed("jperez", "comunidad.teatro")
                && !StandInServer.isSubscribed("jperez", "curso.cc3001"));
        waitFor(() -> StandInServer.requests().stream().filter(r -> r.contains("/suscribir")).count() == 2);
        assertTrue(box(list, "Taller de Teatro").isChecked());
        assertFalse(box(list, "Algoritmos y Estructuras de Datos").isChecked());

        // a fixed channel cannot be left: the box goes back and the error shows
        tap(list, "Escuela de Gendarmería");
        assertEquals(0, ((JSONObject) list.getAdapter().getItem(5)).optInt("estado"));
        waitForSnackbar(activity, activity.getString(R.string.error_no_request));
        assertTrue(box(list, "Escuela de Gendarmería").isChecked());
        assertTrue(StandInServer.isSubscribed("jperez", "institucion.gendarmeria"));

        controller.pause();
        assertEquals(0, posts("curso.cc3001"));
        assertEquals(2, posts("curso.ma1001"));
        assertEquals(1, SyncRunner.runRequested(FEEDS));
        assertEquals(1, posts("comunidad.teatro"));
    }

    @Test
    public void pushBoxRegistersTheKeyAndGoesBackWhenTheServerRefuses() throws Exception {
        SettingsTesting.signIn("jperez", "clave123");
        // the app's start registers the device's key (checkTokenSynced)
        Robolectric.buildActivity(MainActivity.class).setup().get().startChannelsSettingsActivity(null);
        waitFor(() -> !StandInServer.pushKeys("jperez").isEmpty());
        String key = GcmUtilities.getRegistrationId(app);
        assertEquals(Collections.singletonList(key), StandInServer.pushKeys("jperez"));
        assertEquals(ChannelsSettingsActivity.class.getName(),
                shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
        ChannelsSettingsActivity activity = open().get();
        CheckBox push = activity.findViewById(R.id.toggleNotificationsCheckbox);
        assertTrue(push.isChecked());

        push.performClick();
        assertFalse(push.isEnabled());
        waitFor(() -> StandInServer.pushKeys("jperez").isEmpty() && push.isEnabled());
        assertFalse(GcmUtilities.areNotificationsToggled(activity));
        push.performClick();
        waitFor(() -> !StandInServer.pushKeys("jperez").isEmpty() && push.isEnabled());
        assertTrue(push.isChecked());
        assertTrue(GcmUtilities.areNotificationsToggled(activity));
        push.performClick();
        waitFor(() -> StandInServer.pushKeys("jperez").isEmpty() && push.isEnabled());

        StandInServer.setPushEnabled("jperez", false);
        push.performClick();
        assertTrue(push.isChecked());
        waitForSnackbar(activity, activity.getString(R.string.gcm_error_push_register));
        assertFalse(push.isChecked());
        assertTrue(push.isEnabled());
        assertFalse(GcmUtilities.areNotificationsToggled(activity));
        assertTrue(StandInServer.pushKeys("jperez").isEmpty());
    }
}
