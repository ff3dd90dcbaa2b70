/*
 * Shows the channels the user can subscribe to, lets each one be toggled by a tap, and has a
 * checkbox that turns push notifications on or off. onResume starts a refresh that fetches the
 * subscriptions, and reload fills the list shared with the adapter, recording each item's starting
 * "estado" as "original_state". A tap flips "estado" locally and posts it to the server. The
 * change is reverted if the request fails, and the item is flagged "changed" if it succeeds.
 * onPause compares the flagged items with their original state, deletes stored feeds for channels
 * that were unsubscribed, and forces a feed sync. The checkbox registers or removes the push key
 * and listens for a local broadcast so it can roll back on error.
 */
package cl.lanrimex.ing.adi.ucursos.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.adapters.ChannelsSettingsAdapter;
import cl.lanrimex.ing.adi.ucursos.gcm.GcmUtilities;
import cl.lanrimex.ing.adi.ucursos.layouts.CustomSwipeToRefreshLayout;
import cl.lanrimex.ing.adi.ucursos.models.Feed;
import cl.lanrimex.ing.adi.ucursos.providers.FeedsContentProvider;
import cl.lanrimex.ing.adi.ucursos.utilities.AnalyticsTracker;
import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.SnackbarUtils;
import cl.lanrimex.ing.adi.ucursos.utilities.SyncAdapterUtilities;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiJsonCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Activity that manages subscriptions to channels.
 * Offers a list of all available channels, allows
 * the users to subscribe or unsubscribe as neccesary.
 */
public class ChannelsSettingsActivity extends AppCompatActivity
        implements CustomSwipeToRefreshLayout.OnRefreshListener {

    private CustomSwipeToRefreshLayout swipe;
    private ChannelsSettingsAdapter adapter;
    private StickyListHeadersListView listView;
    /**
     * Created lazily on the first checkbox change and set back to null after it handles one
     * broadcast, so each toggle waits for exactly one result.
     */
    private BroadcastReceiver errorOnCheckboxUpdateReceiver;
    /**
     * Kept in a field so the receiver can detach and reattach the same listener around a
     * programmatic reset of the checkbox.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener;
    /**
     * This is the same list the adapter wraps, so reload sorts it in place and the adapter sees
     * the new order.
     */
    private List<JSONObject> data;

    public static Intent getNewActivityIntent(Context context) {
        Intent intent = new Intent(context, ChannelsSettingsActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing instance to the front instead of stacking a
        // second copy.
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
        setContentView(R.layout.activity_channels_settings);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final CheckBox toggleNotificationsCheckbox = findViewById(R.id.toggleNotificationsCheckbox);
        // The stored state is set before the listener is attached, so initialising the checkbox
        // does not trigger a register or unregister call.
        toggleNotificationsCheckbox.setChecked(GcmUtilities.areNotificationsToggled(this));
        toggleNotificationsCheckbox.setOnCheckedChangeListener(checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
                final Context context = ChannelsSettingsActivity.this;
                final String regid = GcmUtilities.getRegistrationId(context);
                final String type = GcmUtilities.getType(context);
                // Without a registration id the method returns here, before the checkbox is
                // disabled or a receiver is registered.
                if (TextUtils.isEmpty(regid)) {
                    SnackbarUtils.snackbar(R.string.gcm_error_push_register, SnackbarUtils.Type.ERROR, listView, getApplicationContext());
                    return;
                }
                // The checkbox stays disabled until the result broadcast arrives, which prevents a
                // second toggle while a request is pending.
                toggleNotificationsCheckbox.setEnabled(false);
                if (errorOnCheckboxUpdateReceiver == null) {
                    errorOnCheckboxUpdateReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (intent.getExtras().getBoolean("error")) {
                                // The listener is removed while the checkbox is reset to the
                                // stored state; otherwise the reset would fire onCheckedChanged
                                // and start another register or unregister.
                                toggleNotificationsCheckbox.setOnCheckedChangeListener(null);
                                toggleNotificationsCheckbox.setChecked(GcmUtilities.areNotificationsToggled(context));
                                toggleNotificationsCheckbox.setOnCheckedChangeListener(checkedListener);
                                SnackbarUtils.snackbar(R.string.gcm_error_push_register, SnackbarUtils.Type.ERROR, listView, getApplicationContext());
                            }
                            toggleNotificationsCheckbox.setEnabled(true);
                            try {
                                // The receiver unregisters itself after its first broadcast.
                                // IllegalArgumentException is ignored for the case where onDestroy
                                // has already removed it.
                                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(errorOnCheckboxUpdateReceiver);
                            } catch (IllegalArgumentException e) {
                                // receiver wasn't registered
                            }
                            errorOnCheckboxUpdateReceiver = null;
                        }
                    };
                }
                // The receiver is registered before the register or unregister call is issued, so
                // the broadcast on ERROR_UPDATING_KEY can reach it.
                LocalBroadcastManager.getInstance(context).registerReceiver(errorOnCheckboxUpdateReceiver, new IntentFilter(GcmUtilities.ERROR_UPDATING_KEY));
                if (isChecked) {
                    GcmUtilities.registerKey(context, regid, type);
                } else {
                    GcmUtilities.unregisterKey(context);
                }
            }
        });

        data = new ArrayList<JSONObject>();
        adapter = new ChannelsSettingsAdapter(ChannelsSettingsActivity.this, data);
        // Automatic notification is off so that clear and add in reload do not redraw the list
        // item by item; every change path calls notifyDataSetChanged explicitly.
        adapter.setNotifyOnChange(false);
        listView = findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView,
                                    final View view, final int position, final long id) {
                // The flip happens before the request, so the parameters below carry the new
                // state. For example, "estado" 1 becomes 0 and "0" is posted as the request to
                // unsubscribe.
                changeChannelStatus(position);
                adapter.notifyDataSetChanged();
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("not_id", "PUSH");
                    // getString throws JSONException when "canal" or "estado" is missing; the
                    // catch below then flips the item back.
                    params.put("can_id", adapter.getItem(position).getString("canal"));
                    params.put("estado", adapter.getItem(position).getString("estado"));
                    UcursosApi.getInstance(ChannelsSettingsActivity.this).
                            makePostRequest("/usuario/_/mis_canales/suscribir", params)
                            .asyncExecute(new UcursosApiJsonCallback(ChannelsSettingsActivity.this) {
                                @Override
                                public void onUcursosApiSuccess(Object result) {
                                    JSONObject response = (JSONObject) result;
                                    // Only a status of "1" counts as accepted, and only accepted
                                    // items get the "changed" flag that onPause looks at.
                                    if(response.optString("status").equals("1")) {
                                        JSONObject object = adapter.getItem(position);
                                        try {
                                            object.put("changed", true);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // Any other status undoes the optimistic flip by calling
                                        // the same toggle a second time.
                                        changeChannelStatus(position);
                                        adapter.notifyDataSetChanged();
                                        SnackbarUtils.snackbar(R.string.error_no_request,
                                                SnackbarUtils.Type.ERROR, listView, getApplicationContext());
                                    }
                                }
                                @Override
                                public void onUcursosApiError(UcursosError error) {
                                    // Network or API errors undo the flip the same way and show
                                    // the error's description.
                                    changeChannelStatus(position);
                                    adapter.notifyDataSetChanged();
                                    SnackbarUtils.snackbar(error.getDescription(),
                                            SnackbarUtils.Type.ERROR, listView, getApplicationContext());
                                }
                            });
                } catch (JSONException e) {
                    changeChannelStatus(position);
                    adapter.notifyDataSetChanged();
                    SnackbarUtils.snackbar(R.string.error_no_request,
                            SnackbarUtils.Type.ERROR, listView, getApplicationContext());
                }
            }
        });
        listView.setAdapter(adapter);
        swipe = findViewById(R.id.channel_settings_swipe_container);
        swipe.setOnRefreshListener(this);
    }

    /**
     * Reloads the view's data from the server.
     */
    @Override
    public void onRefresh() {
        // The refresh runs only when the layout is already in the refreshing state. onResume sets
        // that state before calling, and a call made while it is not refreshing does nothing.
        if(!swipe.isRefreshing())
            return;
        swipe.setRefreshing(true);
        UcursosApi.getInstance(this).makeGetRequest("/usuario/_/mis_canales/suscripciones")
                .asyncExecute(new UcursosApiJsonCallback(this) {
            @Override
            public void onUcursosApiSuccess(Object result) {  // success
                reload(result);
            }
            @Override
            public void onUcursosApiError(UcursosError error) {// failed
                SnackbarUtils.snackbar(error.getDescription(), SnackbarUtils.Type.ERROR, listView, getApplicationContext());
            }

            @Override
            public void onUcursosApiPostExecution() {
                // The refreshing state is cleared here rather than in the success or error
                // handler.
                swipe.setRefreshing(false);
            }
        });
    }

    /**
     * Returns true if the list is scrolled to the top.
     * @return true if at the top, false otherwise
     */
    @Override
    public boolean onTop() {
        // Returns true when the list has no children, or when position 0 is the first visible item
        // and its top edge is not above the list. For example, a first child scrolled to top -12
        // gives false.
        return listView.getListChildCount() == 0
                || listView.getFirstVisiblePosition() == 0 && listView.getListChildAt(0).getTop() >= 0;
    }

    /**
     * Forces the activity to be protected / secured and runs whatever preparation code is required every time the activity is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ApplicationUtilities.secureActivity(this);
        // Each resume refetches the list and replaces all items. onPause has already processed
        // their "changed" flags before that happens.
        swipe.setRefreshing(true);
        onRefresh();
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
    public void onDestroy() {
        super.onDestroy();
        try {
            // This covers a push result that never arrived before the activity was destroyed; the
            // exception is ignored when the receiver is not registered.
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(errorOnCheckboxUpdateReceiver);
        } catch (IllegalArgumentException e) {
            // receiver wasn't registered
        }
        errorOnCheckboxUpdateReceiver = null;
    }

    /**
     * Handles pausing of the activity, cleaning up resources and holding state if needed.
     */
    @Override
    public void onPause() {
        // Channel values of items that ended up unsubscribed; their stored feeds are deleted.
        List<String> deleteChannels = new ArrayList<String>();
        int totalChanged = 0;
        for(int i = 0; i < adapter.getCount(); i++) {
            JSONObject object = adapter.getItem(i);
            try {
                // An item counts only if a request succeeded and its final state differs from the
                // one loaded. For example, original 1 tapped twice with both requests accepted
                // ends at 1 and is not counted, while a single accepted tap ends at 0, is counted,
                // and its "c" value is queued for deletion.
                if(object.optBoolean("changed", false) &&
                        object.optInt("original_state", 0) != object.optInt("estado", 0)) {
                    totalChanged++;
                    if(object.optInt("estado", 0) == 0) {
                        deleteChannels.add(object.getString("c"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The feed sync is forced only when at least one subscription changed in net terms, and
        // deletions happen before the sync starts.
        if(totalChanged > 0) {
            if(deleteChannels.size() > 0) {
                Feed.deleteByChannels(this, deleteChannels.toArray(new String[deleteChannels.size()]));
            }
            SyncAdapterUtilities.forceStart(getApplicationContext(), FeedsContentProvider.AUTHORITY);
        }
        swipe.clearAnimation();
        super.onPause();
    }

    /**
     * Changes the state of a channel item in the list
     * @param position the position of the channel in the list
     */
    private void changeChannelStatus(final int position) {
        // Only an "estado" of exactly 1 becomes 0. Every other value, including a missing key
        // (read as 0), becomes 1.
        int newValue = (adapter.getItem(position).optInt("estado", 0) == 1)? 0 : 1;
        try {
            adapter.getItem(position).put("estado", newValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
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
                // Home finishes this activity and returns to whatever is beneath it in the back
                // stack.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reloads the list data from a JSONArray.
     * @param result The data to load
     */
    public void reload(final Object result) {
        try {
            adapter.clear();
            JSONArray array = (JSONArray) result;
            for (int i = 0; i < array.length(); i++) {
                JSONObject newObject = array.getJSONObject(i);
                // This snapshot of the loaded state is what onPause compares against to detect net
                // changes.
                newObject.put("original_state", newObject.optInt("estado", 0));
                adapter.add(newObject);
            }
            // The backing list is sorted directly by "canal", with a missing value treated as ""
            // so such items come first. The display only updates at the notify call below.
            Collections.sort(data, (a, b) ->
                a.optString("canal", "").compareTo(b.optString("canal", ""))
            );
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            // On a JSON error partway through, the items already added stay in the list, but it is
            // neither sorted nor redrawn.
            e.printStackTrace();
        }
    }

}
