/*
 * Downloads per-channel pending counts and stores them grouped by user in a private
 * SharedPreferences file. onPerformSync runs only on Wi-Fi unless the sync extras mark the sync as
 * forced, and it hands the request to blockingExecute with an inner callback. On success the
 * callback groups keys by their first two dot-separated parts, sums each entry's "n" into a
 * "total", and saves the result as one JSON string under "pendings". After execution it sends two
 * local broadcasts: this class's SYNC_FINISHED and MainActivity.PENDING_COUNT_RECEIVER_INTENT.
 */
package cl.lanrimex.ing.adi.ucursos.syncadapters;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.utilities.CrashUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.NetworkUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.SyncAdapterUtilities;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiJsonCallback;

import java.util.Iterator;

import org.json.JSONObject;

public class MenuPendingsSyncAdapter
    extends AbstractThreadedSyncAdapter
{
    /**
     * Action of the local broadcast sent once the request has finished.
     */
    public static final String SYNC_FINISHED = "Gendarmer\u00eda_SYNCADAPTER_MENUELEMENTSPENDINGCOUNT_SYNC_FINISHED";

    public MenuPendingsSyncAdapter(Context context, boolean autoInitialize)
    {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(
            Account account,
            Bundle extras,
            String authority,
            ContentProviderClient contentProviderClient,
            SyncResult syncResult
    )
    {
        if (getContext() == null) return;
        // Without Wi-Fi the sync is skipped unless SyncAdapterUtilities finds the forced flag in
        // extras.
        if (!NetworkUtilities.isWifiConnected(getContext()) && !SyncAdapterUtilities.isSyncForced(extras)) return;

        String url = "/usuario/_/mis_canales/pendientes?extended=1";

        UcursosApi ucursosApi = UcursosApi.getInstance(getContext());

        ucursosApi.makeGetRequest(url).blockingExecute(new MenuPendingsSyncAdapterCallback(getContext()));
    }

    private class MenuPendingsSyncAdapterCallback extends UcursosApiJsonCallback
    {

        public MenuPendingsSyncAdapterCallback(Context context)
        {
            super(context);
        }

        @Override
        public void onUcursosApiSuccess(Object jsonObject)
        {
            if (MenuPendingsSyncAdapter.this.getContext() == null) return;
            try
            {
                JSONObject jsonPendings = (JSONObject) jsonObject;
                Iterator<String> pendingKeys = jsonPendings.keys();
                // clear() discards every earlier key in this preferences file, but only once
                // apply() runs. If parsing throws before then, the old counts stay untouched.
                SharedPreferences.Editor editor = MenuPendingsSyncAdapter.this.getContext().getSharedPreferences(
                        MenuPendingsSyncAdapter.this.getContext().getString(R.string.preferences_key_modules_count),
                        Context.MODE_PRIVATE
                ).edit().clear();


                JSONObject pendingsFixed = new JSONObject();

                while (pendingKeys.hasNext())
                {
                    String pendingKey = pendingKeys.next();

                    JSONObject pending = jsonPendings.getJSONObject(pendingKey);
                    // The key is split on literal dots, and the group key is its first two parts,
                    // so "a.b.c" groups under "a.b". A key with fewer than two parts throws an
                    // index exception, and the catch below then leaves the preferences unchanged.
                    String[] keyParts = pendingKey.split("\\.");
                    String userKey = keyParts[0] + "." + keyParts[1];

                    // The first key seen for a group creates its node with a total of 0, so the
                    // sum below always has a starting value.
                    if (!pendingsFixed.has(userKey))
                    {
                        JSONObject userNode = new JSONObject();
                        userNode.put("total", 0);
                        pendingsFixed.put(userKey, userNode);
                    }

                    JSONObject userNode = (JSONObject) pendingsFixed.get(userKey);

                    userNode.put(pendingKey, pending);
                    // Each raw entry is stored under its full key and its "n" is added to the
                    // total. For example, "a.b.x" with n=2 and "a.b.y" with n=3 give
                    // {"a.b":{"total":5,"a.b.x":{...},"a.b.y":{...}}}.
                    userNode.put("total", userNode.getInt("total") + pending.getInt("n"));
                }

                editor.putString("pendings", pendingsFixed.toString());
                // apply() writes asynchronously, and it both removes the cleared keys and stores
                // "pendings".
                editor.apply();
            }
            catch (Exception ex)
            {
                // Any failure, including a response that is not a JSONObject, is reported and
                // printed, and nothing is saved.
                CrashUtilities.report(ex);
                ex.printStackTrace();
            }
        }

        @Override
        public void onUcursosApiPostExecution()
        {
            if (MenuPendingsSyncAdapter.this.getContext() == null) return;
            // Listeners for SYNC_FINISHED receive this broadcast once the request has finished.
            Intent intent = new Intent(SYNC_FINISHED);
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MenuPendingsSyncAdapter.this.getContext());
            localBroadcastManager.sendBroadcast(intent);

            // A second broadcast goes to MainActivity's receiver so it can reread the stored
            // counts.
            intent = new Intent(MainActivity.PENDING_COUNT_RECEIVER_INTENT);
            localBroadcastManager = LocalBroadcastManager.getInstance(MenuPendingsSyncAdapter.this.getContext());
            localBroadcastManager.sendBroadcast(intent);
        }
    }
}
