package cl.lanrimex.ing.adi.ucursos.utilities;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.content.SyncInfo;
import android.os.Bundle;

import cl.lanrimex.ing.adi.ucursos.models.BaseModel;
import cl.lanrimex.ing.adi.ucursos.providers.AuthenticatedEventsContentProvider;
import cl.lanrimex.ing.adi.ucursos.providers.EventsContentProvider;
import cl.lanrimex.ing.adi.ucursos.providers.FeedsContentProvider;
import cl.lanrimex.ing.adi.ucursos.providers.MenuContentProvider;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.ImpossibleAndroidException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteAccountNotPresentException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteSecretTokenExpiredException;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

/**
 * Contains useful methods related with android sync adapters use.
 */
public class SyncAdapterUtilities {

    /**
     * This preferences file holds one boolean per authority that has a pending update.
     */
    private static final String UPDATES_PREFERENCES_NAME = "SYNCADAPTERS_UPDATES_RESOLVER";

    // 24 Hours for events
    private static final long HOURS_24 = 86400L;

    // 50 hours for authenticated events
    private static final long HOURS_50 = 50 * 60 * 60L;

    /**
     * Authorities whose pending updates are resolved by {@link #resolveUpdates(Context)}
     */
    private static final String[] AUTHORITIES = new String[]{
            FeedsContentProvider.AUTHORITY,
            EventsContentProvider.AUTHORITY
    };

    /**
     * Serializes setUpdate and resolveUpdates within this process. A flag set while resolveUpdates
     * is reading and removing flags waits until that pass has applied its changes.
     */
    private static final Object updatesLock = new Object();

    /**
     * Checks the events sync adapter periodicity and if it is not active or if the period
     * is different from the defined in HOURS_24 set the sync adapter and invokes it.
     */
    public static void checkEventsPeriodicity(Context context) {
        Account account;
        try {
            account = UcursosApi.getInstance(context).getAccount();
        } catch (UpasaporteAccountNotPresentException | ImpossibleAndroidException excpt) {
            return;
        }

        // Periodic sync periods are in seconds, so HOURS_24 (86400) is one day. A sync with any
        // other period is removed and added again with 86400.
        boolean eventsSyncOn = ContentResolver.getSyncAutomatically(account,
                EventsContentProvider.AUTHORITY);
        boolean needUpdate = false;

        if (!eventsSyncOn) {
            ContentResolver.setSyncAutomatically(account, EventsContentProvider.AUTHORITY, true);
            needUpdate = true;
        } else {
            // Find or update preferences for the given account
            List<PeriodicSync> syncdata = ContentResolver.getPeriodicSyncs(account,EventsContentProvider.AUTHORITY);
            for (PeriodicSync psync : syncdata) {
                if (psync.authority.equals(EventsContentProvider.AUTHORITY) && psync.period != HOURS_24) {
                    // If period updated not ok
                    ContentResolver.removePeriodicSync(account, EventsContentProvider.AUTHORITY, new Bundle());
                    needUpdate = true;
                }
            }
        }

        // Checking if needs an update or not exists
        if (ContentResolver.getPeriodicSyncs(account, EventsContentProvider.AUTHORITY).size() == 0 || needUpdate) {
            ContentResolver.addPeriodicSync(account, EventsContentProvider.AUTHORITY, new Bundle(), HOURS_24);
        }
    }

    /**
     * Checks the authenticated events sync adapter periodicity and if it is not active
     * set the sync adapter with the period defined in HOURS_50.
     */
    public static void checkAuthenticatedEventsPeriodicity(Context context) {
        Account account;
        try {
            account = UcursosApi.getInstance(context).getAccount();
        } catch (UpasaporteAccountNotPresentException | ImpossibleAndroidException excpt) {
            return;
        }

        // The period is 50 * 60 * 60 = 180000 seconds. Unlike the events check, an existing period
        // is never compared, so a different period stays in place.
        boolean authenticatedEventsOn = ContentResolver.getSyncAutomatically(account,
                AuthenticatedEventsContentProvider.AUTHORITY);
        boolean needUpdate = false;

        // If is not on put it
        if (!authenticatedEventsOn) {
                ContentResolver.setSyncAutomatically(account, AuthenticatedEventsContentProvider.AUTHORITY, true);
            needUpdate = true;
        }

        // Checking if needs an update or not exists
        if (ContentResolver.getPeriodicSyncs(account, AuthenticatedEventsContentProvider.AUTHORITY).size() == 0 || needUpdate) {
            ContentResolver.addPeriodicSync(account, AuthenticatedEventsContentProvider.AUTHORITY, new Bundle(), HOURS_50);
        }

    }

    /**
     * Cancels the periodicity of Feeds and MenuElements. This should be use at logout.
     * @param context Activity context
     */
    public static void cancelPeriodicity(Context context) {
        Account account;
        try {
            account = UcursosApi.getInstance(context).getAccount();
        } catch (UpasaporteAccountNotPresentException | ImpossibleAndroidException excpt) {
            return;
        }

        // Only feeds and menuelements are stopped. The events and authenticated events syncs stay
        // registered.
        String[] toCancel = new String[]{FeedsContentProvider.AUTHORITY,
                MenuContentProvider.AUTHORITY};
        for (String authority: toCancel) {
            ContentResolver.setSyncAutomatically(account, authority, false);
            ContentResolver.cancelSync(account, authority);
            ContentResolver.removePeriodicSync(account, authority, new Bundle());
        }
    }

    /**
     * Verifies if a sync is forced. We are defining a sync as forced by checking
     * 'force' and 'expedited'.
     */
    public static boolean isSyncForced(Bundle extras) {
        // Both flags must be true, so a sync marked manual but not expedited is not treated as
        // forced. Null extras throw.
        return (extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false) &&
                extras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false));
    }

    /**
     * Informs about if an specific authority is already in sync
     * @param context Activity context
     * @param authority Authority to verify
     * @return boolean true the authority is active, false otherwise
     */
    public static boolean isSyncActive(Context context, String authority) {
        Account account;
        try {
            account = UcursosApi.getInstance(context).getAccount();
        } catch (UpasaporteAccountNotPresentException | ImpossibleAndroidException excpt) {
            return false;
        }
        return isSyncActive(account, authority);
    }

    /**
     * Informs about an specific authority is already in sync
     * @param account Account to verify
     * @param authority Authority to verify
     * @return boolean true the authority is active, false otherwise
     */
    private static boolean isSyncActive(Account account, String authority) {
        return isSyncActiveHoneycomb(account, authority);
    }

    /**
     * Informs about an specific authority is already in sync (especific for Honeycomb and more)
     * @param account Account to verify
     * @param authority Authority to verify
     * @return boolean true the authority is active, false otherwise
     */
    private static boolean isSyncActiveHoneycomb(Account account, String authority) {
        // Only syncs running right now count; queued requests are not included. getCurrentSyncs
        // requires the READ_SYNC_STATS permission.
        List<SyncInfo> syncs = ContentResolver.getCurrentSyncs();

        for (SyncInfo sync : syncs) {
            if (sync.account.equals(account) && sync.authority.equals(authority)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tries to start forced the given authority.
     */
    public static boolean forceStart(Context context, String authority) {
        // The default extras mark the request as manual and expedited, so isSyncForced is true for
        // it.
        return forceStart(context, authority, null);
    }

    /**
     * Tries to start forced the given authority with given extra data.
     */
    private static boolean forceStart(Context context, String authority, Bundle extras) {
        Account account;
        try {
            account = UcursosApi.getInstance(context).getAccount();
        } catch (UpasaporteAccountNotPresentException | ImpossibleAndroidException excpt) {
            return false;
        }

        // Returns false without requesting anything while the same account and authority are
        // already syncing.
        if (SyncAdapterUtilities.isSyncActive(account, authority)) {
            return false;
        }

        // Caller-supplied extras are used as they are, with no flags added.
        if (extras == null) {
            extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        }

        ContentResolver.requestSync(account, authority, extras);

        return true;
    }

    /**
     * Define an update to be resolved while no connection is available
     *
     * @param context The activity context
     * @param authority Authority to resolve
     */
    public static void setUpdate(Context context, String authority) {
        if (context == null) {
            return;
        }

        // The authority string is the key, so setting it twice leaves a single flag.
        synchronized (updatesLock) {
            SharedPreferences pref = context.getSharedPreferences(UPDATES_PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putBoolean(authority, true);
            prefEditor.apply();
        }
    }

    /**
     * Sync if a pending update exists while there was no connection
     *
     * @param context The current context
     */
    public static void resolveUpdates(Context context) {
        synchronized (updatesLock) {
            SharedPreferences pref = context.getSharedPreferences(UPDATES_PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = pref.edit();
            Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

            // Only authorities listed in AUTHORITIES are resolved, and flags stored for any other
            // authority remain. A flag is cleared whatever forceStart returns, including when it
            // requested nothing.
            for(String authority : AUTHORITIES) {
                if (pref.getBoolean(authority, false)) {
                    forceStart(context, authority, extras);
                    prefEditor.remove(authority);
                }
            }

            prefEditor.apply();
        }
    }

    /**
     * Returns null for a null context or null data. The data must be a JSON array whose elements
     * map to objectClass. Malformed JSON throws IOException, an empty array gives an empty result,
     * and element order is kept.
     */
    public static ContentValues[] jacksonParseJson(Context context, byte[] data, Class<? extends BaseModel> objectClass) throws AuthenticatorException, UpasaporteSecretTokenExpiredException, UpasaporteAccountNotPresentException, OperationCanceledException, IOException {

        if(context == null || data == null) {
            return null;
        }

        // Initializing Jackson
        ObjectMapper mapper = new ObjectMapper();
        // Create array from JSON object
        List<? extends BaseModel> validObjects = mapper.readValue(data, mapper.getTypeFactory().constructCollectionType(List.class, objectClass));
        // Create the content values
        ContentValues[] contentsValues = new ContentValues[validObjects.size()];
        for(int i = 0; i<validObjects.size(); i++) {
            contentsValues[i] = validObjects.get(i).getContentValues();
        }

        validObjects.clear();
        return contentsValues;
    }
}
