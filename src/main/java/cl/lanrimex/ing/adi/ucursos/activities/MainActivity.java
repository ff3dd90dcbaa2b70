/*
 * Runs the app's main screen: a toolbar with a module spinner, a side drawer listing menu rows
 * that a cursor loader reads from a content provider, and a content frame whose fragment is picked
 * by the director methods. Launch and new intents, drawer clicks, long-click popup rows and the
 * floating action button all end in director(url, title, channel). That method normalises the URL
 * and chooses a calendar, timeline, web view, preferences or log-out action by matching patterns
 * on the channel and URL. Fragment swaps are deferred: changeFragment stores a Runnable that
 * closeLeftDrawer posts 300 ms later. Local broadcasts from sync adapters stop the swipe
 * indicator, show errors and refresh pending counts, and the static isActive flag set in onStart
 * and onStop gates fragment commits.
 */
package cl.lanrimex.ing.adi.ucursos.activities;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.adapters.ChannelLongClickAdapter;
import cl.lanrimex.ing.adi.ucursos.adapters.MenuElementsCursorAdapter;
import cl.lanrimex.ing.adi.ucursos.fragments.CalendarFragment;
import cl.lanrimex.ing.adi.ucursos.fragments.TimelineListFragment;
import cl.lanrimex.ing.adi.ucursos.fragments.WebViewFragment;
import cl.lanrimex.ing.adi.ucursos.gcm.GcmUtilities;
import cl.lanrimex.ing.adi.ucursos.interfaces.ActivityRunningInterface;
import cl.lanrimex.ing.adi.ucursos.interfaces.FragmentTitleInterface;
import cl.lanrimex.ing.adi.ucursos.interfaces.MainActivityInterface;
import cl.lanrimex.ing.adi.ucursos.layouts.CustomSwipeToRefreshLayout;
import cl.lanrimex.ing.adi.ucursos.layouts.HackyDrawerLayout;
import cl.lanrimex.ing.adi.ucursos.layouts.ModulesMenu;
import cl.lanrimex.ing.adi.ucursos.notifications.NotificationHandler;
import cl.lanrimex.ing.adi.ucursos.providers.MenuContentProvider;
import cl.lanrimex.ing.adi.ucursos.providers.MenuPendingsContentProvider;
import cl.lanrimex.ing.adi.ucursos.syncadapters.FeedsSyncAdapter;
import cl.lanrimex.ing.adi.ucursos.syncadapters.MenuSyncAdapter;
import cl.lanrimex.ing.adi.ucursos.utilities.AnalyticsTracker;
import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.MessageUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.NetworkUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.SnackbarUtils;
import cl.lanrimex.ing.adi.ucursos.utilities.SyncAdapterUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.UpdateChecker;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UpasaporteAccountManagerHelper;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiJsonCallback;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Actividad principal de la app.
 *
 * El {@link WebViewFragment} puede mostrar las páginas del sitio.
 *
 * Este Activity administra el menú lateral.
 */
public class MainActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<Cursor>,
        ActivityRunningInterface,
        ActivityCompat.OnRequestPermissionsResultCallback,
        CustomSwipeToRefreshLayout.OnRefreshListener, MainActivityInterface {

    /**
     * Intención para actualización de valor de cantidad de elementos pendientes
     * en el server.
     */
    public static String PENDING_COUNT_RECEIVER_INTENT = "Gendarmería_PENDINGCOUNTRECEIVERINTENT";

    /**
     * Backs the drawer list. Its cursor is swapped in onLoadFinished and cleared in onLoaderReset,
     * and the click listeners read the url, channel and title columns from the row that getItem
     * returns.
     */
    private MenuElementsCursorAdapter menuElementsAdapter;

    /**
     * Lista del menú lateral.
     */
    private ExpandableStickyListHeadersListView drawerListView;
    /**
     * Permite al usuario forzar la sincronización del menú con un swipe en esta lista.
     */
    private CustomSwipeToRefreshLayout swipe;

    /**
     * Verdadero si la actividad está en foreground
     */
    private static boolean isActive = false;

    /**
     * Layout principal de la actividad
     */
    private CoordinatorLayout coordinatorLayout;

    /**
     * Soporte para hamburguesa de menú lateral.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Drawer container; closeLeftDrawer also uses it as the handler that posts the deferred
     * fragment change.
     */
    private HackyDrawerLayout drawerLayout;
    /**
     * Popup of per-module pending counts shown on a long click of a drawer channel; a new one
     * replaces this field on each long click, and any drawer state change dismisses it.
     */
    private ListPopupWindow popupWindow;
    /**
     * The drawer pane itself, passed to every open, close and isDrawerOpen call made with a view.
     */
    private RelativeLayout drawerRelativeLayout;
    /**
     * Shown in place of the drawer list when the menu cursor is empty and no forced reload is
     * pending.
     */
    private LinearLayout emptyDrawerLinearLayout;
    private Toolbar toolbarTop;

    private ProgressDialog progressDialog;
    /**
     * Registered in onResume and unregistered in onPause, so sync errors only reach the screen
     * while it is in the foreground.
     */
    private SyncErrorBroadcastReceiver syncErrorReceiver;
    /**
     * Stops the drawer's refresh spinner when a menu sync finishes; registered and unregistered
     * together with the error receiver.
     */
    private SyncBroadcastReceiver syncReceiver;
    /**
     * Redraws the drawer counters; registered only while the drawer is open, in onDrawerOpened,
     * and removed in onDrawerClosed.
     */
    private BroadcastReceiver pendingCountUpdateReceiver;
    private BroadcastReceiver startDownloadReceiver;
    private BroadcastReceiver cancelDownloadReceiver;
    private BroadcastReceiver finishedDownloadReceiver;

    /**
     * Wraps the toolbar spinner. setTitle and the web view branch of director hide it, and the
     * menu(...) callbacks fill or hide it.
     */
    private ModulesMenu modules;

    /**
     * Guarda el fragment actual.
     */
    private FragmentTitleInterface currentFragment;
    /**
     * Fragment change waiting for the drawer to close. changeFragment sets it, and closeLeftDrawer
     * posts it once and then clears it.
     */
    private Runnable changeFragmentRunnable;
    /**
     * director clears this button's listener and hides it on each navigation; setupFAB arms it
     * again.
     */
    private FloatingActionButton actionButton;
    /**
     * Set by onRefresh so the next onLoadFinished shows the list even if the cursor is empty;
     * reset after every load.
     */
    private boolean forceReload = false;

    /**
     * Dialogs registered through putDialog and dismissed together in onStop. The list is created
     * late in onCreate, so putDialog calls before that are dropped.
     */
    private List<AppCompatDialog> dialogs;

    /**
     * Título de la barra superior.
     *
     * @param title
     */
    public void setTitle(String title) {
        // A null title returns early, so the toolbar keeps its title and the module spinner stays
        // as it was, because modules.hide() is skipped.
        if (title == null) {
            return;
        }
        if (toolbarTop != null) {
            // The title may carry HTML markup, which Html.fromHtml renders. Clearing the subtitle
            // drops any module subtitle left by the previous page.
            toolbarTop.setTitle(Html.fromHtml(title));
            toolbarTop.setSubtitle(null);
        }
        modules.hide();
    }

    public static Intent getNewActivityIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK lets a non-activity context start this screen, and CLEAR_TOP removes the
        // activities above an existing MainActivity in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the "currentFragment" key that onCreate reads back. Only an added fragment
        // can be put, so nothing is saved before the first deferred commit has run.
        Fragment frag = (Fragment) currentFragment;
        if (frag != null && frag.isAdded()) {
            getSupportFragmentManager().putFragment(outState, "currentFragment", frag);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState!=null) {
            // Restores the reference to the fragment the manager rebuilt, so back handling, the
            // menu key and permission results keep reaching it after recreation.
            currentFragment = (FragmentTitleInterface) getSupportFragmentManager().getFragment(
                    savedInstanceState, "currentFragment");
        }

        // The theme is set before setContentView so the layout inflates without a window action
        // bar, which lets the toolbar become the support action bar.
        setTheme(R.style.AppTheme_NoActionBar);
        setContentView(R.layout.activity_main_coordinator);

        /**
         * Barra superior de la app con el título y el acceso al
         * menú del lado izquierdo de la pantalla.
         */
        toolbarTop = findViewById(R.id.toolbar_main_activity_top);
        setSupportActionBar(toolbarTop);
        if (getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        /**
         * Menú de módulos de la cuenta.
         */
        ModulesMenu.CustomSpinner toolbarSpinner = findViewById(R.id.spinner_toolbar_main_activity_top);
        modules = new ModulesMenu(this, toolbarSpinner);

        drawerRelativeLayout = findViewById(R.id.fragment_left_drawer_main_relative_layout);
        // Created with no cursor; the loader started below supplies one in onLoadFinished.
        menuElementsAdapter = new MenuElementsCursorAdapter(
                                MainActivity.this, null, true);
        emptyDrawerLinearLayout = findViewById(R.id.drawer_menu_empty);
        drawerListView = findViewById(
                R.id.main_activity_drawer_list_view);
        drawerListView.setAdapter(menuElementsAdapter);
        drawerListView.setOnItemClickListener(new DrawerClickListener());
        drawerListView.setOnItemLongClickListener(new DrawerLongClickListener());
        // Single choice mode lets director clear the highlighted row with
        // setItemChecked(INVALID_POSITION).
        drawerListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        drawerListView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(StickyListHeadersListView listview, View header, int itemPosition, long headerId, boolean currentlySticky) {
                // Tapping a section header toggles it: a collapsed header expands and an expanded
                // one collapses.
                if (drawerListView.isHeaderCollapsed(headerId)) {
                    drawerListView.expand(headerId);
                }else {
                    drawerListView.collapse(headerId);
                }
            }

            // Returning false leaves long presses on headers unhandled.
            public boolean onHeaderLongClick(StickyListHeadersListView listview, View header, int itemPosition, long headerId, boolean currentlySticky) {
                return false;
            }
        });


        swipe = findViewById(R.id.drawer_swipe_container);
        // The activity's onRefresh decides whether a pull actually starts a sync.
        swipe.setOnRefreshListener(this);

        syncReceiver = new SyncBroadcastReceiver();
        syncErrorReceiver = new SyncErrorBroadcastReceiver();
        // Loader id 0 uses this activity's callbacks: onCreateLoader builds the query and
        // onLoadFinished shows the rows or the empty view.
        getSupportLoaderManager().initLoader(0, null, this);


        // Drawer (menú a la izquierda)
        drawerLayout = findViewById(R.id.main_activity_drawerlayout);
        // The custom toggle also registers the pending-count receiver and closes the long-click
        // popup as the drawer moves.
        drawerToggle
                = new MainMenuDrawerToggle(toolbarTop);
        drawerLayout.addDrawerListener(drawerToggle);


        actionButton = findViewById(R.id.fab);

        coordinatorLayout = findViewById(R.id.main_coordinator);

        // Routes the launch intent. It must stay after the toolbar, modules, drawer list and
        // action button are assigned, because director uses all of them.
        director(getIntent());

        FeedsSyncAdapter.periodicChecks(this);
        dialogs = new ArrayList<>();

        // Only created here; MainMenuDrawerToggle registers it when the drawer opens.
        pendingCountUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                menuElementsAdapter.notifyDataSetChanged();
                drawerLayout.invalidate();
            }
        };

        SyncAdapterUtilities.cancelPeriodicity(getApplicationContext());
        SyncAdapterUtilities.checkEventsPeriodicity(getApplicationContext());
        SyncAdapterUtilities.checkAuthenticatedEventsPeriodicity(getApplicationContext());

        GcmUtilities.checkTokenSynced(getApplicationContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Static flag read by isActivityRunning, which decides whether changeFragment flushes
        // transactions and commits.
        isActive = true;
        NotificationHandler.createNotificationChannel(this);
        AnalyticsTracker.getInstance(getApplicationContext()).sendScreenView(this);
    }

    @Override
    public void onStop() {
        // Cleared first, so a fragment change posted after this point skips its commit whenever a
        // fragment is already shown.
        isActive = false;
        dismissDialogs();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        UpdateChecker.getInstance().check(this);
        ApplicationUtilities.secureActivity(this);
        SyncAdapterUtilities.resolveUpdates(this);

        /**
         * Se quitan las notificaciones mostradas.
         */
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted each time the screen returns to the
        // foreground.
        notificationManager.cancelAll();

        /**
         * Handlers para eventos de sincronización en background del menú
         */
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered on each resume and removed on each pause, so sync results only touch the UI
        // while the screen is visible.
        localBroadcastManager.registerReceiver(
                syncReceiver, new IntentFilter(MenuSyncAdapter.SYNC_FINISHED));
        localBroadcastManager.registerReceiver(
                syncErrorReceiver, new IntentFilter(MenuSyncAdapter.SYNC_ERROR));
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Pairs with the registrations in onResume; an IllegalArgumentException here is
            // swallowed.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(syncErrorReceiver);
        }
        catch(IllegalArgumentException ex) {

        }
    }

    @Override
    protected void onDestroy() {
        // The pending-count receiver is left registered while the drawer is open.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pendingCountUpdateReceiver);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // New intents take the same route as the launch intent. An intent with neither a URL nor a
        // channel keeps the current fragment.
        director(intent);
        SyncAdapterUtilities.resolveUpdates(this);
    }

    private void closeLeftDrawer() {
        // Guards against calls made before onCreate has found the drawer views.
        if (drawerLayout == null || drawerRelativeLayout == null) {
            return;
        }
        drawerLayout.closeDrawer(drawerRelativeLayout);
        if (changeFragmentRunnable!=null) {
            // The stored change is posted 300 ms later so the swap happens while the drawer
            // animates shut; clearing the field makes each change run once. It is posted even if
            // the drawer was already closed.
            drawerLayout.postDelayed(changeFragmentRunnable, 300);
            changeFragmentRunnable = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            // Botón "Atrás" cierra el menú izquierdo si está abierto
            closeLeftDrawer();
        } else if (currentFragment!=null && currentFragment.customBackPressed()) {
            // El fragment que se presenta sobre MainActivity recibe el evento
            // Por ejemplo, WebViewFragment puede ir hacia atrás en el navegador
        } else {
            // A fragment is added to the back stack only when its tag differs from the current one
            // (see changeFragment), so the count holds distinct destinations only.
            FragmentManager fragmentManager = getSupportFragmentManager();
            int count = fragmentManager.getBackStackEntryCount();
            if (count > 0) {
                // The pop runs at once, so the frame then holds the new current fragment, the
                // first one shown included.
                fragmentManager.popBackStackImmediate();
                Fragment fragment = fragmentManager.findFragmentById(R.id.main_activity_frame);
                if(fragment!=null){
                    // currentFragment is kept in step with the frame after a pop, so later back
                    // presses, menu keys and permission results reach the fragment the user sees.
                    currentFragment = (FragmentTitleInterface)fragment;
                }
            } else {
                // Botón Atrás cierra el programa
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down of the hardware menu key is routed; every other key goes to the
        // default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                // El fragment que se presenta sobre MainActivity recibe la tecla de menú
                return currentFragment!=null && currentFragment.onKeyDownMenu();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the whole menu table with no projection, selection or sort order, so the
        // provider decides the row order.
        Uri.Builder uriBuilder = MenuContentProvider.CONTENT_URI.buildUpon();
        return new CursorLoader(this, uriBuilder.build(), null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // changeCursor closes the previous cursor, so the adapter never holds two.
        menuElementsAdapter.changeCursor(data);
        // && binds tighter than ||, so the list shows when the cursor has rows or a forced reload
        // is pending. For example, an empty result after a pull-to-refresh keeps the list visible
        // once.
        if (data!=null && data.getCount() > 0 || forceReload) {
            drawerListView.setVisibility(View.VISIBLE);
            emptyDrawerLinearLayout.setVisibility(View.INVISIBLE);
        }else{
            drawerListView.setVisibility(View.INVISIBLE);
            emptyDrawerLinearLayout.setVisibility(View.VISIBLE);
        }
        forceReload = false;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor before the loader closes it.
        menuElementsAdapter.changeCursor(null);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cuando el usuario aprieta la hamburguesa, abre o cierra el menú.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the hamburger icon; it toggles the drawer pane and consumes the
        // event.
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(drawerRelativeLayout)) {
                drawerLayout.closeDrawer(drawerRelativeLayout);
            } else {
                drawerLayout.openDrawer(drawerRelativeLayout);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sincroniza el estado del toggle después de crear la actividad.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Run after the restored state is applied, so the hamburger icon matches whether the
        // drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Resources res = getResources();

        // Applies the new configuration to the app's resources, using the system display metrics,
        // before super and the toggle handle it.
        res.updateConfiguration(newConfig, Resources.getSystem().getDisplayMetrics());

        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Implementación de listener para click en item del channel drawer.
     *
     * Extrae datos del Cursor apuntando al item clickeado en los MenuElements.
     */
    private class DrawerClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns the adapter's cursor moved to the clicked row.
                Cursor cursor = (Cursor) menuElementsAdapter.getItem(position);
                try {
                    // getColumnIndexOrThrow throws IllegalArgumentException for a missing column;
                    // the catch below turns that into a click that does nothing.
                    int urlCol = cursor.getColumnIndexOrThrow("url");
                    int channelCol = cursor.getColumnIndexOrThrow("channel");
                    int titleCol = cursor.getColumnIndexOrThrow("title");
                    String url = cursor.getString(urlCol);
                    String channel = cursor.getString(channelCol);
                    String title = cursor.getString(titleCol);

                    director(url, title, channel);
                }catch(IllegalArgumentException ignored){

                }

        }
    }

    private class DrawerLongClickListener implements
            AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
            // Rows for the popup; each map holds a title, icon, count and channel under the
            // ChannelLongClickAdapter keys.
            ArrayList<HashMap<String,Object>> menu = new ArrayList<>();
            Cursor cursor = (Cursor) menuElementsAdapter.getItem(position);
            int channelCol = cursor.getColumnIndexOrThrow("channel");
            String channel = cursor.getString(channelCol);
            // The channel is split on dots. Three parts ("a.b.c") is treated as a module and
            // returns false, which leaves the long click unconsumed; "a.b" continues to the
            // counts.
            String[] channelParts = channel.split("\\.");
            if (channelParts.length == 3) { // si es un módulo, no se hace el contador
              return false;
            }
            // Pending counts are a JSON string under the "pendings" key in a preferences file
            // named by a string resource.
            SharedPreferences preferences = getActivity().getSharedPreferences(
                    getActivity().getString(R.string.preferences_key_modules_count),
                    Context.MODE_PRIVATE
            );
            try {
                // A missing value yields "", which makes the JSONObject constructor throw; that
                // and a channel absent from the JSON both fall to the catch and return false.
                JSONObject pendings = new JSONObject(
                        preferences.getString("pendings", ""));
                JSONObject chan = pendings.getJSONObject(channel);
                // Every key except "total" is a module entry with n (count), i (icon) and t
                // (title), and the key itself becomes the row's channel. For example
                // {"total":5,"x":{"n":2,"i":"…","t":"Foo"}} yields one row, "Foo", with count 2
                // and channel "x".
                Iterator<String> keys = chan.keys();
                while(keys.hasNext()){
                    String key = keys.next();
                    if(key.equals("total")) continue;
                    JSONObject mod = chan.getJSONObject(key);
                    int count = mod.getInt("n");
                    String icon = mod.getString("i");
                    String title = mod.getString("t");
                    addItemOnLongClickMenu(menu, title, icon, count, key);

                }
                // With no module rows, false is returned so the long click is not consumed.
                if(menu.size()>0){
                    showLongClickMenuList(menu, view);
                    return true;
                }
            } catch (Exception ignored) {

            }
            return false;
        }
    }


    private class LongClickMenuListener implements
            AdapterView.OnItemClickListener{
        /**
         * Same list the popup's adapter shows, so a click position indexes straight into it.
         */
        private ArrayList<HashMap<String, Object>> mData;

        public LongClickMenuListener(ArrayList<HashMap<String, Object>> data){
            super();
            mData = data;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                long l) {
            // A position equal to the list size is a row past the last entry; it sends one request
            // that names every entry's channel.
            if (position == mData.size()){
                String url = "/usuario/_/mis_canales/leer?canal=";
                for(HashMap<String, Object> map : mData){
                    String channel = (String)map.get(ChannelLongClickAdapter.CHANNEL);
                    // Channels are joined with a trailing comma: entries "a" and "b" give
                    // "...canal=a,b,".
                    url += channel + ",";
                }
                UcursosApi.getInstance(view.getContext())
                        .makeGetRequest(url)
                        .asyncExecute(new UcursosApiJsonCallback(view.getContext()) {
                            @Override
                            public void onUcursosApiSuccess(Object data) {
                                JSONObject response = (JSONObject) data;
                                String status = response.optString("status");
                                // optString returns "" for a missing status. Only "1" forces a
                                // pending-count sync, which refreshes the drawer counters.
                                if(status.equals("1")){
                                    SyncAdapterUtilities.forceStart(getApplicationContext(), MenuPendingsContentProvider.AUTHORITY);

                                }
                            }
                        });
                // The popup closes right away, without waiting for the response.
                popupWindow.dismiss();
            }else{
                HashMap<String, Object> selectedItem = mData.get(position);
                String title = (String) selectedItem
                        .get(ChannelLongClickAdapter.TITLE);
                String channel = (String) selectedItem
                        .get(ChannelLongClickAdapter.CHANNEL);
                // Dots become slashes to form a relative URL, e.g. "x.y" becomes "x/y", and
                // director opens it under the same channel.
                String url = channel.replace(".", "/");
                director(url, title, channel);
            }
        }

    }

    /**
     * Subclase de ActionBarDrawerToggle para funcionalidades personalizadas.
     */
    private class MainMenuDrawerToggle extends ActionBarDrawerToggle {

        public MainMenuDrawerToggle(Toolbar toolbar) {
            // The two string resources describe the open and closed states of the drawer for
            // accessibility.
            super(
                    MainActivity.this,
                    drawerLayout,
                    toolbar,
                    R.string.drawer_open,
                    R.string.drawer_close);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            // Counts are listened for only while the drawer is open, and a pending sync is forced
            // so the open drawer shows fresh numbers.
            LocalBroadcastManager.getInstance(MainActivity.this)
                    .registerReceiver(pendingCountUpdateReceiver,
                            new IntentFilter(PENDING_COUNT_RECEIVER_INTENT)
                    );
            SyncAdapterUtilities.forceStart(getApplicationContext(), MenuPendingsContentProvider.AUTHORITY);

            // Rebuilds the options menu for the new drawer state.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            super.onDrawerStateChanged(newState);

            // Any drag or settle of the drawer closes the popup, which is anchored to a drawer
            // row.
            if (popupWindow!=null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }

        @Override
        public void onDrawerClosed(View view) {
            supportInvalidateOptionsMenu();
            // Pairs with the registration in onDrawerOpened.
            LocalBroadcastManager.getInstance(MainActivity.this)
                    .unregisterReceiver(pendingCountUpdateReceiver);
        }
    }

    public void startChannelsSettingsActivity(View v) {
        // The View argument is not used; the signature suits an XML onClick handler.
        Intent intent = ChannelsSettingsActivity.getNewActivityIntent(this);
        startActivity(intent);
    }

    /**
     * Ejecutada por el usuario en pull to refresh sobre el menú del drawer.
     */
    public void reloadDrawerMenuData(View v) {
        // The spinner shows only if the menu sync actually started; SyncBroadcastReceiver turns it
        // off when the sync finishes. The pending-count sync is started either way.
        boolean syncStarted = SyncAdapterUtilities.forceStart(getApplicationContext(), MenuContentProvider.AUTHORITY);
        swipe.setRefreshing(syncStarted);
        SyncAdapterUtilities.forceStart(getApplicationContext(), MenuPendingsContentProvider.AUTHORITY);
    }

    @Override
    public boolean onKeyDownMenu() {
        return modules.onKeyDownMenu();
    }

    @Override
    public void menu(String suffix) {
        modules.updateUsuario(suffix);
    }

    @Override
    public void menu(JSONArray menu, String channel, String pageName) {
        // A null or empty module list hides the spinner; otherwise the page name becomes its
        // subtitle.
        if (menu!=null && menu.length()>0) {
            modules.setSubtitle(pageName);
            modules.update(menu, channel);
        }else{
            modules.hide();
        }
    }

    @Override
    public boolean onTop() {
        // True when the list has no visible children or its first visible child's top is not above
        // the list's top edge.
        return drawerListView.getChildCount() == 0 ||
                drawerListView.getChildAt(0).getTop() >= 0;
    }

    @Override
    public void onRefresh() {
        // Offline, the spinner stops at once and no sync starts.
        if (!NetworkUtilities.isConnected(this)) {
            swipe.setRefreshing(false);
            return;
        }
        // Set before the sync so the next load shows the list even if it comes back empty.
        forceReload = true;
        reloadDrawerMenuData(null);
    }

    private void addItemOnLongClickMenu(ArrayList<HashMap<String, Object>> menu,
                                        String title, String icon, int count, String channel) {
        HashMap<String, Object> item = new HashMap<>();
        item.put(ChannelLongClickAdapter.TITLE, title);
        item.put(ChannelLongClickAdapter.ICON, icon);
        // The count is stored as a string, and "" + channel also turns a null key into the text
        // "null".
        item.put(ChannelLongClickAdapter.COUNT, "" + count);
        item.put(ChannelLongClickAdapter.CHANNEL, "" + channel);
        menu.add(item);
    }

    private void showLongClickMenuList(ArrayList<HashMap<String, Object>> menu,
                                       View view){
        ChannelLongClickAdapter adapter = new ChannelLongClickAdapter(
                view.getContext(), menu);
                // A new popup replaces the field each time, so onDrawerStateChanged always
                // dismisses the latest one.
                popupWindow = new ListPopupWindow(getApplicationContext());
                popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.popup_shadow));
                popupWindow.setAdapter(adapter);
                popupWindow.setOnItemClickListener(new LongClickMenuListener(menu));
                popupWindow.setModal(true);
                popupWindow.setAnchorView(view);
                // Shifts the popup by a tenth of the row width, e.g. 40 px for a 400 px row.
                int offset = view.getWidth() / 10;
                popupWindow.setHorizontalOffset(offset);
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // The pattern is 0 ms delay, 100 ms vibration and 0 ms pause; -1 means it does not
                // repeat.
                long[] pattern = {0, 100, 0};
                vibrator.vibrate(pattern, -1);
                popupWindow.show();
    }

    @Override
    public void director(Intent intent) {
        // setIntent(null) makes getIntent return null afterwards, so this intent is consumed and
        // not routed again.
        setIntent(null);
        if(intent == null){
            director();
            return;
        }
        String url;
        // A data URI wins over the "u" extra; the "t" and "c" extras give the title and channel.
        if (intent.getData() !=null) {
            url = intent.getDataString();
        } else {
            url = intent.getStringExtra("u");
        }
        String title = intent.getStringExtra("t");
        String channel = intent.getStringExtra("c");
        // With no URL and no channel, the current fragment stays if there is one; otherwise the
        // empty URL leads to the timeline.
        if (url==null && channel==null) {
            if (currentFragment!=null) {
                // Se mantiene el fragment actual
                return;
            }
            url = "";
        }
        // The channel defaults to "webview". For example, an intent with only u="/foo" calls
        // director("/foo", null, "webview") and reaches the web view branch.
        if (channel == null) {
            channel = "webview";
        }
        director(url, title, channel);
    }

    public void director() {
        // Empty URL and channel fall through to the timeline branch.
        director("", "", "");
    }

    @Override
    public void director(String url) {
        director(url, "", "");
    }

    @Override
    public void director(String url, String title, String channel) {
        // URL vacía por defecto
        if (url==null) {
            url = "";
        }

        // Actualiza Title en Toolbar.
        if(title!=null && !title.equals("Preferencias")) {
            // A null title or the title "Preferencias" leaves the toolbar title unchanged.
            toolbarTop.setTitle(Html.fromHtml(title));
        }

        if(channel==null) {
            channel = "";
        }

        // Transforma la URL a relativa si es absoluta del sitio
        url = url.replaceAll("^" + Pattern.quote("https://campus.example/"), "").replaceAll("\\bm=[023]\\b", "");

        // Si la URL es de restauración de password o externa, se abre en el navegador
        // y se cierra la app.
        if (url.matches(".*[?&]reset=[^&]+&pass=[^&]+$") || url.matches(".*[?&]externo=1")) {
            // These tests run on the URL after the site prefix and any standalone m=0, m=2 or m=3
            // parameter were removed. The selector, an https intent with no address, limits
            // resolution to browsers, while the real intent carries the full URL.
            Intent browserIntent = new Intent()
                    .setAction(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setData(Uri.fromParts("https", "", null));

            Intent intent = new Intent()
                    .setAction(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setData(Uri.parse("https://campus.example/" + url));
            intent.setSelector(browserIntent);

            startActivity(intent);
            finish();
        }

        // Navegación especial dentro de la app hacia el módulo 'calendario'.
        if (channel.matches("usuario\\..+\\.horario")) {
            // For example, channel "usuario.42.horario" opens the calendar under tag "calendar
            // usuario.42.horario".
            changeFragment(new CalendarFragment(), "calendar " + channel);
        // Navegación especial hacia la ventana de preferencias.
        } else if(channel.equals("ucursos.preferencias")) {
            // Preferences open as a separate activity; no fragment change is queued.
            startActivity(PreferencesActivity.getNewActivityIntent(this));
        // Canales del usuario: se muestra el timeline.
        } else if(channel.matches("usuario\\..+\\.mis_canales")) {
            // A mis_canales channel shows the timeline unless the current fragment already carries
            // the "timeline" tag, which avoids replacing it with an identical one.
            FragmentTitleInterface fragment = currentFragment;
            String currentTag = null;
            if (fragment!=null) {
                currentTag = fragment.getCurrentTag();
            }
            if (!"timeline".equals(currentTag)) {
                changeFragment(new TimelineListFragment(), "timeline");
            }
        // Sin URL: se muestra el timeline.
        } else if(url.equals("") || url.equals("/")) {
            // An empty URL or "/" is routed the same way as the mis_canales channel.
            FragmentTitleInterface fragment = currentFragment;
            String currentTag = null;
            if (fragment!=null) {
                currentTag = fragment.getCurrentTag();
            }
            if (!"timeline".equals(currentTag)) {
                changeFragment(new TimelineListFragment(), "timeline");
            }
        } else if(channel.equals("ucursos.salir")) {
            // On confirmation the account is removed, app data deleted, the push key unregistered
            // and the activity recreated.
            MessageUtilities.showDialog(
                this,
                getString(R.string.log_out),
                getString(R.string.log_out_confirm),
                getString(R.string.log_out_confirm_positive),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UpasaporteAccountManagerHelper.removeAccount(getApplicationContext());
                        ApplicationUtilities.deleteAppData(getApplicationContext());
                        GcmUtilities.unregisterKey(MainActivity.this);
                        recreate();
                    }
                }
            );
        // Navegación normal por la webview.
        } else {
            // The web view gets the site base plus the relative URL and is tagged "webview_" plus
            // the channel, so moving between channels adds back-stack entries.
            modules.hide();
            changeFragment(
                    new WebViewFragment()
                            .setAttributes("https://campus.example/" + url, channel, false),
                    "webview_" + channel
            );
        }



        // This runs after every branch: any spinner and drawer are closed, and the drawer
        // selection is cleared with INVALID_POSITION.
        modules.closeSpinner();
        // Posts the Runnable that changeFragment just stored; without this call no fragment change
        // queued above would run.
        closeLeftDrawer();
        // Se quita la selección del menú lateral
        drawerListView.setItemChecked(AdapterView.INVALID_POSITION, true);
        // The button is disarmed on every navigation; the new destination calls setupFAB to show
        // it again, since showFAB refuses an unarmed button.
        actionButton.setOnClickListener(null);
        // runOnUiThread runs the hide immediately when already on the UI thread and posts it
        // otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                actionButton.hide();
            }
        });
    }


    /**
     * Prepara el reemplazo del fragment en el contenedor; el cambio se ejecuta
     * al cerrar el menú lateral.
     *
     * @param fragment
     */
    private void changeFragment(final FragmentTitleInterface fragment, final String tag) {
        // Flushes earlier queued transactions, only while the activity is running and not
        // finishing; any exception is ignored.
        if (isActivityRunning() && !isFinishing()) {
            try {
                getSupportFragmentManager().executePendingTransactions();
            }catch(Exception ignored) {
            }
        }


        // With no current fragment this equals the new tag, so the first fragment never enters the
        // back stack. For example, timeline then "webview_x" differ and add an entry, while
        // "webview_x" twice only replaces.
        String currentTag = (currentFragment==null) ? tag : currentFragment.getCurrentTag();
        changeFragmentRunnable = new Runnable() {
            @Override
            public void run() {
                // A stopped or finishing activity skips the change unless no fragment is shown
                // yet, so the first fragment is still committed.
                if (currentFragment!=null && (!isActivityRunning() || isFinishing())) {
                    return;
                }
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                // The tag is what getCurrentTag and findFragmentById later rely on to identify
                // what the frame holds.
                fragmentTransaction.replace(R.id.main_activity_frame, (Fragment) fragment, tag);
                if (!currentTag.equals(tag)) {
                    fragmentTransaction.addToBackStack(tag);
                }
                // Commits when no fragment exists or the activity is running and not finishing.
                // commitAllowingStateLoss permits a commit after state was saved, and
                // currentFragment changes only if the commit did not throw.
                if (currentFragment==null || isActivityRunning() && !isFinishing()) {
                    try {
                        fragmentTransaction.commitAllowingStateLoss();
                        currentFragment = fragment;
                    }catch(IllegalStateException ignored) {
                    }
                }
            }
        };
    }


    /**
     * Verifica si la activity está en foreground.
     *
     * @return
     */
    @Override
    public boolean isActivityRunning() {
        // The flag is static, so every instance of this activity reads the same value.
        return isActive;
    }

    @Override
    public void putDialog(AppCompatDialog dialog) {
        // The list is still null before onCreate creates it; such dialogs are not tracked.
        if(dialogs==null){
            return;
        }
        dialogs.add(dialog);
    }


    /**
     * Descarta los dialogos registrados que estén abiertos actualmente.
     */
    @Override
    public void dismissDialogs(){
        if(dialogs==null){
            return;
        }
        // Null entries are skipped, and the list is emptied so each dialog is dismissed once.
        for(AppCompatDialog d : dialogs){
            if(d==null){
                continue;
            }
            d.dismiss();
        }
        dialogs.clear();
    }


    @Override
    public void showFAB() {
        // Shows the button only when setupFAB has armed it; director clears the listener, so a
        // stale button cannot reappear.
        if (!actionButton.hasOnClickListeners()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                actionButton.show();
            }
        });
    }

    @Override
    public void hideFAB() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                actionButton.hide();
            }
        });
    }

    @Override
    public void cleanFAB() {
        // Leaves the button's visibility alone, but later showFAB calls do nothing until setupFAB
        // runs again.
        actionButton.setOnClickListener(null);
    }

    /**
     *
     * @param url Should handle relative paths and nulls.
     */
    @Override
    public void setupFAB(final String url) {
        // Connectivity is checked at click time: online routes the URL through director, offline
        // shows an error snackbar in the coordinator layout.
        actionButton.setOnClickListener(v -> {
            if (NetworkUtilities.isConnected(getActivity())) {
                director(url);
            } else {
                SnackbarUtils.snackbar(
                        getString(R.string.api_error_no_network_connection),
                        SnackbarUtils.Type.ERROR, coordinatorLayout,
                        getApplicationContext()
                );
            }
        });
        showFAB();
    }

    @Override
    public boolean hasToRequestPermission(int requestCode, String[] permissions) {
        List<String> requestable = new ArrayList<>();
        // WRITE_EXTERNAL_STORAGE is never requested above API 29, even if not granted.
        for (String perm : permissions) {
            // WRITE_EXTERNAL_STORAGE no se solicita para versiones mayores a 29.
            if (perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                continue;
            }
            if (
                    ContextCompat.checkSelfPermission(this, perm)
                            !=
                            PackageManager.PERMISSION_GRANTED)
                requestable.add(perm);
        }

        // Only missing permissions are requested. True means a request was made and the result
        // arrives in onRequestPermissionsResult; false means nothing needed asking.
        if (requestable.size()>0) {
            ActivityCompat.requestPermissions(
                    this,
                    requestable.toArray(new String[requestable.size()]),
                    requestCode);
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results go to the current fragment; with none shown they are dropped.
        if (currentFragment == null) {
            return;
        }
        currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    private class SyncBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops the spinner that reloadDrawerMenuData started once the menu sync reports that
            // it finished.
            swipe.setRefreshing(false);
        }
    }

    private class SyncErrorBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The error snackbar is attached to the current fragment; with no fragment shown, no
            // message appears.
            Fragment frag = (Fragment) currentFragment;
            if (frag!=null) {
                SnackbarUtils.snackbar(getString(R.string.api_error_connection), frag);
            }
        }
    }
}
