package cl.lanrimex.ing.adi.ucursos.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.adapters.EventsSlidePagerAdapter;
import cl.lanrimex.ing.adi.ucursos.fragments.DayEventsPageFragment;
import cl.lanrimex.ing.adi.ucursos.layouts.CustomSwipeToRefreshLayout;
import cl.lanrimex.ing.adi.ucursos.providers.EventsContentProvider;
import cl.lanrimex.ing.adi.ucursos.syncadapters.EventsSyncAdapter;
import cl.lanrimex.ing.adi.ucursos.utilities.AnalyticsTracker;
import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.NetworkUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.SyncAdapterUtilities;

import java.util.Calendar;

/**
 * Activity that displays the user's events, changing between days using a ViewPager.
 * Utilizes {@link EventsSlidePagerAdapter}
 */
public class EventsActivity extends AppCompatActivity
        implements CustomSwipeToRefreshLayout.OnRefreshListener{

    private CustomSwipeToRefreshLayout swipe;
    private EventsSlidePagerAdapter mPagerAdapter;
    private SyncBroadcastReceiver syncReceiver;
    private ViewPager mPager;

    public static Intent getNewActivityIntent(Context context) {
        Intent intent = new Intent(context, EventsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Initializes the activity, setting the content view and restoring the appropiate values.
     * @param savedInstanceState the dormant data from a previous execution, can be null
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        swipe = findViewById(R.id.events_swipe_container);
        swipe.setOnRefreshListener(EventsActivity.this);
        // The layout starts without a spinner. The sync started below does not turn it on.
        swipe.setRefreshing(false);
        syncReceiver = new SyncBroadcastReceiver();
        setContent();
        SyncAdapterUtilities.forceStart(getApplicationContext(), EventsContentProvider.AUTHORITY);
    }

    public void setContent() {
        mPagerAdapter = new EventsSlidePagerAdapter(getSupportFragmentManager());
        mPager = findViewById(R.id.events_days_viewpager);
        mPager.setAdapter(mPagerAdapter);
        // Set current day based on today's day
        mPager.setCurrentItem(getDayOfWeek());
    }

    /**
     * Handles a selection of one of the ActionBar's options, either returning to the previous activity
     * or continuing as normal.
     *
     * @param item the item that was selected
     * @return true if the item was handled, false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Gets the current day of the week
     * @return the current day, as an offset of Monday
     */
    private int getDayOfWeek() {
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and MONDAY is 2. Monday maps to 0 and
        // Saturday to 5. Sunday gives -1, which is clamped to 0, so Sunday opens on Monday's page.
        int result = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY);
        return (result < 0)? 0 : result;
    }

    /**
     * Sends usage analytics when the activity's initalization is complete
     */
    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance(getApplicationContext()).sendScreenView(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ApplicationUtilities.secureActivity(this);
        SyncAdapterUtilities.resolveUpdates(this);
        // The receiver is active only between onResume and onPause. A sync that finishes while the
        // activity is paused will not stop the spinner.
        LocalBroadcastManager.getInstance(EventsActivity.this)
                .registerReceiver(syncReceiver, new IntentFilter(EventsSyncAdapter.SYNC_FINISHED));
        SyncAdapterUtilities.isSyncActive(this, EventsContentProvider.AUTHORITY);
    }

    @Override
    public void onPause() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        } catch (IllegalArgumentException e) {
            // receiver wasn't registered
        }
        super.onPause();
    }

    /**
     * Reloads the view's data from the server.
     */
    @Override
    public void onRefresh() {
        // When offline, the spinner is stopped at once and no sync is requested.
        if(!NetworkUtilities.isConnected(this)) {
            swipe.setRefreshing(false);
            return;
        }
        SyncAdapterUtilities.forceStart(getApplicationContext(), EventsContentProvider.AUTHORITY);
    }

    /**
     * Returns true if the current page is scrolled to the top.
     * @return true if at the top, false otherwise
     */
    @Override
    public boolean onTop() {
        // This assumes the pager adapter returns a DayEventsPageFragment for every position.
        DayEventsPageFragment page = ((DayEventsPageFragment) mPagerAdapter.getItem(mPager.getCurrentItem()));
        return page.onTop();
    }

    /**
     * Any broadcast of the finished-sync action stops the spinner, whether the sync succeeded or
     * failed.
     */
    private class SyncBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            swipe.setRefreshing(false);
        }
    }
}
