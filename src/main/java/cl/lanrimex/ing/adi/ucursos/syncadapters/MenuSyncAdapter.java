/*
 * Rebuilds the menu_elements table from the server menu whenever any network connection is
 * available. The callback first stores the doodle and, when the user channel has the form
 * "x.name", saves the username and passes it to CrashUtilities. It then builds the rows: a user
 * header from "info", then every item of every "menu" category, plus an "Extras" category taken
 * from "extra" when present. A preferences entry is placed before the last item of the final
 * category. Only after all parsing succeeds are the old rows deleted and the new ones
 * bulk-inserted through MenuContentProvider. Local broadcasts report SYNC_ERROR on API errors and
 * SYNC_FINISHED after execution.
 */
package cl.lanrimex.ing.adi.ucursos.syncadapters;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cl.lanrimex.ing.adi.ucursos.layouts.Doodle;
import cl.lanrimex.ing.adi.ucursos.models.Menu;
import cl.lanrimex.ing.adi.ucursos.providers.MenuContentProvider;
import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.CrashUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.MenuUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.NetworkUtilities;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiJsonCallback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SyncAdapter para la tabla MENU
 */
public class MenuSyncAdapter
        extends AbstractThreadedSyncAdapter
{
    /**
     * Actions of the local broadcasts sent by the callback after execution and on API errors.
     */
    public static final String SYNC_FINISHED = "SYNCADAPTER_MENU_SYNC_FINISHED";
    public static final String SYNC_ERROR = "SYNCADAPTER_MENU_SYNC_ERROR";

    /**
     * Constructor
     *
     * @param context        Contexto de la aplicación
     * @param autoInitialize true para inicializar automáticamente el adapter
     */
    public MenuSyncAdapter(Context context, boolean autoInitialize)
    {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(
            Account account, Bundle extras,
            String authority, ContentProviderClient contentProviderClient,
            SyncResult syncResult
    )
    {
        if (getContext() == null) return;
        // Unlike the pendings adapter, any connection is enough, and no forced flag is consulted.
        if (!NetworkUtilities.isConnected(getContext())) return;

        // Request menu to server
        String url = "/kernel/menu?noextras=1";

        UcursosApi ucursosApi = UcursosApi.getInstance(getContext());
        // Response handler class
        UcursosApiJsonCallback ucursosApiJsonCallback = new MenuSyncAdapterCallback(getContext());

        // Pack everything up and fire!
        ucursosApi.makeGetRequest(url).blockingExecute(ucursosApiJsonCallback);
    }

    /**
     * Clase manejadora de la respuesta a la petición de obtención
     */
    private class MenuSyncAdapterCallback extends UcursosApiJsonCallback
    {

        private MenuSyncAdapterCallback(Context context)
        {
            super(context);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onUcursosApiSuccess(Object jsonObject)
        {
            if (context == null) return;
            try
            {

                // optJSONObject yields null when "doodle" is absent, and that null is passed on to
                // Doodle.set as is.
                JSONObject jsonDoodle = ((JSONObject) jsonObject).optJSONObject("doodle");
                Doodle.set(context, jsonDoodle);

                //Estoy actualizando el menú y necesito saber el nombre de mi channel-user
                JSONObject userJson = ((JSONObject) jsonObject).getJSONObject("info");
                // The user's own channel item is recognised by this name, for example "u.x"
                // becomes "u.x.mis_canales". A missing "info" or "c" throws here and aborts the
                // sync before any rows are deleted.
                String userChannelName = userJson.getString("c") + ".mis_canales";

                List<ContentValues> allMenuElements = new ArrayList<>();

                // Pos 0 => Header

                JSONObject infoJSON = ((JSONObject) jsonObject).getJSONObject("info");

                // The header row is added first, ahead of every menu item in the inserted batch.
                allMenuElements.add(new Menu(infoJSON, MenuUtilities.USER_HEADER_TYPE).getContentValues());

                //Aqui obtengo el username
                String userChannel = infoJSON.optString("c");
                String[] userParts = userChannel.split("\\.");

                // The username is saved only for exactly two parts with a non-empty second one.
                // "u.name" stores "name", while "u" or "a.b.c" store nothing.
                if (userParts.length == 2 && userParts[1].length() > 0)
                {
                    ApplicationUtilities
                            .getPreferences(context)
                            .edit()
                            .putString("UCAMPUS_USERNAME", userParts[1])
                            .apply();

                    CrashUtilities.setup(userParts[1]);
                }

                //Agrego todo lo que venga de menu al array
                JSONArray jsonArray = ((JSONObject) jsonObject).getJSONArray("menu");

                //extras
                try
                {
                    // If "extra" is absent or not an array, the exception is swallowed and no
                    // Extras category is added. Otherwise Extras becomes the last category and is
                    // the one that receives the preferences entry.
                    JSONObject extras = new JSONObject()
                            .put("items", ((JSONObject) jsonObject).getJSONArray("extra"))
                            .put("t", "Extras");

                    jsonArray.put(extras);
                } catch (Exception ignore) {}

                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject itemMenu = jsonArray.getJSONObject(i);
                    // The category title is passed to Menu with each of its items, so every row
                    // records the category it came from.
                    String title = itemMenu.getString("t");
                    JSONArray items = itemMenu.getJSONArray("items");

                    if (i == jsonArray.length() - 1)
                    {
                        // last category: preferences go right before its last item
                        JSONObject lastElement = items.getJSONObject(items.length() - 1);
                        // The entry is inserted before the last item: [A,B,C] first becomes
                        // [A,B,prefs] and then [A,B,prefs,C]. If the last category has no items,
                        // index -1 throws a JSONException and the whole sync is abandoned.
                        items.put(items.length() - 1, MenuUtilities.createPreferences(context));
                        items.put(lastElement);
                    }

                    for (int j = 0; j < items.length(); j++)
                    {
                        JSONObject itemJson = items.getJSONObject(j);

                        //Necesito darle al json ol titulo que quiero
                        //Es para el Timeline y que salga el nombre
                        //que quiero y no otro

                        if (userChannelName.equals(itemJson.getString("c")))
                        {
                            // Only the item whose channel equals the user's own channel is
                            // retitled, so the menu shows "Timeline" for it.
                            itemJson.put("t", "Timeline");
                        }


                        if ("ucursos.salir".equals(itemJson.getString("c")))
                        {
                            // The logout channel always gets this fixed title, whatever the server
                            // sent.
                            itemJson.put("t", "Cerrar Sesión");
                        }

                        allMenuElements.add(
                                new Menu(
                                        itemJson,
                                        title
                                ).getContentValues()
                        );
                    }
                }

                // Deletion waits until every row has been built, so a parsing error leaves the
                // previous menu in place rather than an empty table.
                Menu.deleteAll(context);
                context.getContentResolver().bulkInsert(
                        MenuContentProvider.CONTENT_URI,
                        allMenuElements.toArray(new ContentValues[allMenuElements.size()])
                );
                allMenuElements.clear();
            }
            catch (JSONException ex)
            {
                // Only JSONException is caught here. A response that is not a JSONObject raises a
                // ClassCastException, which is not handled in this method.
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.log("onUcursosApiSuccess MenuSyncAdapter");
                crashlytics.recordException(ex);
            }
        }

        @Override
        public void onUcursosApiError(UcursosError error)
        {
            // Envía mensaje de actualización del handler
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
            // The error broadcast goes out before the logging, and the logging records the error
            // code, description and server response.
            broadcastManager.sendBroadcast(new Intent(SYNC_ERROR));
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("onUcursosApiError MenuSyncAdapter");
            crashlytics.log(error.getErrorCode().name());
            crashlytics.log(error.getDescription());
            crashlytics.log(error.getServerResponse());
            crashlytics.recordException(new Exception("Error al actualizar menu"));
        }

        @Override
        public void onUcursosApiPostExecution()
        {
            if (context == null) return;
            // Envía mensaje de actualización del handler
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
            // SYNC_FINISHED is the signal listeners use to reload the menu rows written above.
            broadcastManager.sendBroadcast(new Intent(SYNC_FINISHED));
        }
    }
}
