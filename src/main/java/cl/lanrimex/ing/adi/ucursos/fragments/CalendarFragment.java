/*
 * Shows the user's timetable in a week view, with events read month by month from the local events
 * table and turned into labelled, coloured entries that link to a channel path. Portrait shows one
 * day at full hour height, and landscape shows a week starting on Monday at half height; init
 * reapplies this on every configuration change. Refreshing, on view creation or by swipe, forces
 * the events sync, and a local broadcast on sync completion stops the spinner and reloads the
 * view. The options menu lists every event type seen so far as a checkable filter kept in
 * showOptions, which onMonthChange consults.
 */
package cl.lanrimex.ing.adi.ucursos.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.database.DBHelper;
import cl.lanrimex.ing.adi.ucursos.interfaces.FragmentTitleInterface;
import cl.lanrimex.ing.adi.ucursos.interfaces.MainActivityInterface;
import cl.lanrimex.ing.adi.ucursos.layouts.CustomSwipeToRefreshLayout;
import cl.lanrimex.ing.adi.ucursos.models.Event;
import cl.lanrimex.ing.adi.ucursos.providers.AuthenticatedEventsContentProvider;
import cl.lanrimex.ing.adi.ucursos.providers.EventsContentProvider;
import cl.lanrimex.ing.adi.ucursos.syncadapters.EventsSyncAdapter;
import cl.lanrimex.ing.adi.ucursos.utilities.AnalyticsTracker;
import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.NetworkUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.SyncAdapterUtilities;

import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.MonthLoader;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fragmento que maneja la vista de horario.
 */
public class CalendarFragment extends Fragment implements FragmentTitleInterface,
    MonthLoader.MonthChangeListener, WeekView.EventClickListener,
    CustomSwipeToRefreshLayout.OnRefreshListener {

  private static int HOUR_HEIGHT = 60; //en dp
  private WeekView weekview;
  private CustomSwipeToRefreshLayout swipe;
  private Calendar visibleDay;
  /**
   * Maps each event type to whether it is shown. Entries are added as types appear in query
   * results and kept for the fragment's lifetime.
   */
  private Map<String, Boolean> showOptions = new HashMap<>();
  private SyncBroadcastReceiver syncReceiver;
  /**
   * Captured in onCreate and used for database, resource and sync calls.
   */
  private Context context;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    context = getContext();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ViewGroup rootView =
        (ViewGroup) inflater.inflate(R.layout.fragment_calendar, container, false);
    //Inicializar weekview
    weekview = rootView.findViewById(R.id.weekView);
    weekview.setOnEventClickListener(this);
    weekview.setMonthChangeListener(this);

    //Formato de la fecha que aparece al inicio de cada dia
    //(la vista no incluye el nombre del mes así que hay que incluirlo)
    weekview.setDateTimeInterpreter(new DateTimeInterpreter() {
      @Override
      public String interpretDate(Calendar date) {
        SimpleDateFormat sdf = new SimpleDateFormat("E d/M",
                                                    new Locale("es", "ES"));
        return sdf.format(date.getTime());
      }

      @Override
      public String interpretTime(int hour) {
        // Hour labels are the bare hour number, with no minutes.
        return "" + hour;
      }
    });

    swipe = rootView.findViewById(R.id.calendar_swipe_container);
    swipe.setOnRefreshListener(this);

    AnalyticsTracker.getInstance(getActivity().getApplicationContext()).sendScreenView(this);
    syncReceiver = new SyncBroadcastReceiver();
    // Starts a sync of authenticated events each time the view is created, not only on swipe.
    SyncAdapterUtilities.forceStart(context, AuthenticatedEventsContentProvider.AUTHORITY);
    init(getResources().getConfiguration());
    return rootView;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Reapplies the layout for the new orientation; visibleDay carries the shown day across the
    // switch.
    init(newConfig);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Skips registration when detached; onPause still tries to unregister, and ignores the
    // exception that may cause.
    if (!isAdded()) {
      return;
    }
    ApplicationUtilities.secureActivity(getActivity());

    //Registrar receivers
    SyncAdapterUtilities.resolveUpdates(getActivity());
    // The receiver is active only between onResume and onPause, so a sync that finishes while
    // paused does not touch the view.
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver,
                                                                      new IntentFilter(
                                            EventsSyncAdapter.SYNC_FINISHED));
    //Pedir información a SA
    SyncAdapterUtilities.isSyncActive(getActivity(), EventsContentProvider.AUTHORITY);

    ((MainActivityInterface) getActivity()).menu(".horario");
  }

  @Override
  public void onPause() {
    try {
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
    } catch (IllegalArgumentException ignore) {
    }
    super.onPause();
  }

  private void init(Configuration newConfig) {
    //Considerar orientación landscape y portrait
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      weekview.setNumberOfVisibleDays(7);
      // 60 dp becomes 30 dp per hour in landscape, so more of the day fits with seven columns.
      weekview.setHourHeight(dpToPx(HOUR_HEIGHT / 2));
      //Siete días, guardar el primer día visible
      visibleDay = weekview.getFirstVisibleDay();
    } else {
      weekview.setNumberOfVisibleDays(1);
      weekview.setHourHeight(dpToPx(HOUR_HEIGHT));
      //Solo un día, ir a la fecha marcada como "visible"
      if (visibleDay != null) {
        weekview.goToDate(visibleDay);
      }
    }

    //Hacer scroll a la hora actual
    Calendar now = Calendar.getInstance();
    //ir a la semana que contiene el día actual, si estamos en landscape
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      int day = now.get(Calendar.DAY_OF_WEEK);
      Calendar monday = (Calendar) now.clone();
      // Moves back to Monday. Sunday (1) goes back 6 days, and any other day d moves 2 - d; for
      // example, Wednesday (4) moves -2.
      monday.add(Calendar.DAY_OF_WEEK, day == Calendar.SUNDAY ? -6 : 2 - day);
      weekview.goToDate(monday);
    }
    // Scrolls so the current hour sits two rows down, clamped at 0: at hour 10 the view starts at
    // 8, and at hour 1 it starts at 0.
    weekview.goToHour(Math.max(0, now.get(Calendar.HOUR_OF_DAY) - 2));
  }

  private int dpToPx(int dp) {
    // Scales dp by the display's horizontal dots per inch over the default density of 160. For
    // example, 30 dp on a 320 xdpi screen gives 30 × 2 = 60 px.
    return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
  }

  @Override
  public List<WeekViewEvent> onMonthChange(int newYear, int newMonth) {
    List<WeekViewEvent> events = new ArrayList<>();
    // Selects rows whose date column falls in the requested month, matched as "YYYY-MM". Months
    // below 10 are zero-padded, so month 3 becomes "03" and month 11 stays "11". The %% escapes
    // keep the STRFTIME codes literal through String.format.
    String query = String.format(Locale.getDefault(), "SELECT * FROM %s AS e WHERE STRFTIME('%%Y-%%m', e" +
                                     ".%s) = '%s'",
                                 "events", "date", newYear + "-" +
                                     (newMonth < 10 ? "0" : "") + newMonth);

    Cursor c = DBHelper.getInstance(context).getReadableDatabase().rawQuery(query, null);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    //Iterar sobre los elementos en la db
    for (int i = 0; c.moveToNext(); i++) {
      try {
        String date = c.getString(c.getColumnIndex("date")),
            startTimeStr = c.getString(c.getColumnIndex("start_time_str")),
            endTimeStr = c.getString(c.getColumnIndex("end_time_str"));
        Calendar startTime = Calendar.getInstance();
        // Start and end are the row's date joined with each time string and parsed as "yyyy-MM-dd
        // HH:mm"; a row that fails to parse is skipped by the catch below.
        startTime.setTime(sdf.parse(date + " " + startTimeStr));
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(sdf.parse(date + " " + endTimeStr));
        String title = c.getString(c.getColumnIndex("title")),
            channel = c.getString(c.getColumnIndex("channel")),
            type = c.getString(c.getColumnIndex("type")),
            code = c.getString(c.getColumnIndex("code")),
            rooms = c.getString(c.getColumnIndex("rooms"));

        //Si el tag no está, mostrarlo por defecto
        if (!showOptions.containsKey(type)) {
          showOptions.put(type, true);
        } else if (!showOptions.get(type)) {
          continue;
        }
        //Línea 1: salas
        if (TextUtils.isEmpty(rooms)) {
          rooms = "";
        }

        //Línea 2: tipo - sigla
        String location = String.format("%s\n%s - %s", rooms, type, code);

        //Línea 3: horario
        location += String.format("\n%s a %s", startTimeStr, endTimeStr);

        CustomWeekViewEvent event = new CustomWeekViewEvent(i, title, location, startTime, endTime);
        // ORing with 0xFF000000 forces full opacity on the channel color, whatever alpha it
        // carries.
        event.setColor(0xFF000000 | Event.getChannelColor(context, channel));
        // Dots become slashes, so channel "x.y" is stored as path "x/y" for onEventClick to pass
        // to the activity's director.
        event.setExtra(channel.replaceAll("\\.", "/"));
        events.add(event);
      } catch (ParseException ignore) {
      }
    }
    c.close();
    return events;
  }

  @Override
  public void onEventClick(WeekViewEvent event, RectF eventRect) {
    // Events without a stored path do nothing on click.
    String path = ((CustomWeekViewEvent) event).getExtra();
    if (path == null) {
      return;
    }
    ((MainActivityInterface) getActivity()).director(path);
  }

  @Override
  public boolean customBackPressed() {
    return false;
  }

  @Override
  public String getCurrentTag() {
    return "horario";
  }

  @Override
  public boolean onKeyDownMenu() {
    return false;
  }

  @Override
  public boolean onTop() {
    // Reports being at the top only when the first visible hour is 0 or less.
    return weekview.getFirstVisibleHour() <= 0;
  }

  @Override
  public void onRefresh() {
    // When offline, the spinner is stopped at once, because no sync will run to send the finished
    // broadcast.
    if (!NetworkUtilities.isConnected(getActivity())) {
      swipe.setRefreshing(false);
      return;
    }

    SyncAdapterUtilities.forceStart(context, AuthenticatedEventsContentProvider.AUTHORITY);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // Empties the menu here; the filter entries are rebuilt in onPrepareOptionsMenu each time the
    // menu is prepared.
    menu.clear();
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    menu.clear();

    // Keys are sorted so the filter list keeps a stable alphabetical order regardless of HashMap
    // iteration order.
    String opts[] = showOptions.keySet().toArray(new String[showOptions.size()]);
    Arrays.sort(opts);

    for (final String key : opts) {
      MenuItem item = menu.add(key);
      item.setCheckable(true);
      item.setChecked(showOptions.get(key));
      item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          // Flips the type's flag and notifies the week view so its next load applies the filter.
          showOptions.put(key, !showOptions.get(key));
          weekview.notifyDatasetChanged();
          return true;
        }
      });
    }
  }

  /**
   * Clase que maneja los broadcasts de estado del SyncAdapter.
   */
  private class SyncBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Received when the events sync adapter broadcasts SYNC_FINISHED; stops the refresh spinner
      // and notifies the week view to reload its events.
      swipe.setRefreshing(false);
      weekview.notifyDatasetChanged();
    }
  }

  /*
   * Subclase que guarda el path del evento
   */
  public class CustomWeekViewEvent extends WeekViewEvent {
    /**
     * Channel path with dots turned into slashes, set after construction in onMonthChange; it
     * stays null if never set.
     */
    private String mExtra;

    public CustomWeekViewEvent(long id, String name, String location, Calendar startTime,
                               Calendar endTime) {
      super(id, name, location, startTime, endTime);
    }

    public String getExtra() {
      return mExtra;
    }

    public void setExtra(String extra) {
      mExtra = extra;
    }
  }
}
