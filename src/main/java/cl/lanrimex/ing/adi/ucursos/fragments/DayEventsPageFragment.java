package cl.lanrimex.ing.adi.ucursos.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.models.Event;
import cl.lanrimex.ing.adi.ucursos.providers.EventsContentProvider;
import cl.lanrimex.ing.adi.ucursos.syncadapters.EventsSyncAdapter;

/**
 * Página de EventsActivity con los eventos de un día de la semana, leídos de
 * {@link EventsContentProvider} con {@code ?day_of_week=} y en el orden de hora que entrega el
 * proveedor. Se recarga cuando la sincronización de eventos avisa que terminó.
 */
public class DayEventsPageFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String ARG_DAY_OF_WEEK = "day_of_week";
    private static final int LOADER_ID = 0;

    private int dayOfWeek;
    private ListView listView;
    private TextView emptyView;
    private EventsCursorAdapter adapter;
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Una sincronización terminada puede haber cambiado los eventos: se vuelven a leer.
            if (isAdded()) {
                LoaderManager.getInstance(DayEventsPageFragment.this).restartLoader(LOADER_ID, null, DayEventsPageFragment.this);
            }
        }
    };

    /**
     * Page for one day of the week, as stored in the events' day_of_week column: 1 is Monday and
     * 6 is Saturday.
     */
    public static DayEventsPageFragment newInstance(int dayOfWeek) {
        DayEventsPageFragment fragment = new DayEventsPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DAY_OF_WEEK, dayOfWeek);
        fragment.setArguments(args);
        return fragment;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dayOfWeek = (getArguments() != null) ? getArguments().getInt(ARG_DAY_OF_WEEK, 1) : 1;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_day_events, container, false);
        listView = view.findViewById(R.id.day_events_list);
        emptyView = view.findViewById(R.id.day_events_empty);
        adapter = new EventsCursorAdapter(requireContext());
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Las páginas vecinas quedan iniciadas, así que también se recargan.
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(syncReceiver, new IntentFilter(EventsSyncAdapter.SYNC_FINISHED));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(syncReceiver);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            adapter.swapCursor(null);
        }
        listView = null;
        emptyView = null;
        super.onDestroyView();
    }

    /**
     * True when the day's list is scrolled to its top, or has no view yet, so a pull may start.
     */
    public boolean onTop() {
        return listView == null || !listView.canScrollVertically(-1);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = EventsContentProvider.CONTENT_URI.buildUpon()
                .appendQueryParameter("day_of_week", String.valueOf(dayOfWeek))
                .build();
        return new CursorLoader(requireContext(), uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        if (adapter != null) {
            adapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    /**
     * Fila de un evento: franja con el color del canal, horario, título, tipo y sigla, y salas.
     */
    private static class EventsCursorAdapter extends ResourceCursorAdapter {

        EventsCursorAdapter(Context context) {
            super(context, R.layout.row_day_event, null, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String start = text(cursor, "start_time_str");
            String end = text(cursor, "end_time_str");
            String type = text(cursor, "type");
            String code = text(cursor, "code");
            String rooms = text(cursor, "rooms");

            ((TextView) view.findViewById(R.id.day_event_hours)).setText(
                    TextUtils.isEmpty(end) ? start : start + " - " + end);
            ((TextView) view.findViewById(R.id.day_event_title)).setText(text(cursor, "title"));

            // "Tipo - SIGLA", sin separador si falta alguno.
            String typeAndCode = (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(code))
                    ? type + " - " + code : type + code;
            TextView typeView = view.findViewById(R.id.day_event_type_and_code);
            typeView.setText(typeAndCode);
            typeView.setVisibility(TextUtils.isEmpty(typeAndCode) ? View.GONE : View.VISIBLE);

            TextView roomsView = view.findViewById(R.id.day_event_rooms);
            roomsView.setText(rooms);
            roomsView.setVisibility(TextUtils.isEmpty(rooms) ? View.GONE : View.VISIBLE);

            // Alfa completo, como en el calendario y el widget.
            view.findViewById(R.id.day_event_color).setBackgroundColor(
                    0xFF000000 | Event.getChannelColor(context, text(cursor, "channel")));
        }

        private static String text(Cursor cursor, String column) {
            int index = cursor.getColumnIndex(column);
            if (index < 0 || cursor.isNull(index)) {
                return "";
            }
            return cursor.getString(index);
        }
    }
}
