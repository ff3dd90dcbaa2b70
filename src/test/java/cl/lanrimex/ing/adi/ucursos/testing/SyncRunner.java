package cl.lanrimex.ing.adi.ucursos.testing;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the system's sync manager, which Robolectric only records: takes the requests recorded by
 * {@code ContentResolver.requestSync}, starts the sync service the manifest registers for the
 * authority (action and meta-data {@code android.content.SyncAdapter}), binds it and starts the
 * adapter it hands back through {@code ISyncAdapter.startSync}, which runs {@code onPerformSync}
 * on the adapter's own thread. Meanwhile the main looper keeps running, as on a device.
 */
public final class SyncRunner {
    private static final String SYNC_ADAPTER = "android.content.SyncAdapter";
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final long TIMEOUT_MILLIS = 30_000;

    private SyncRunner() {
    }

    /** Runs the requests recorded for the authority, one sync per account; returns how many ran. */
    public static int runRequested(String authority) {
        int ran = 0;
        for (Account account : AccountManager.get(context()).getAccounts()) {
            ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
            if (status != null && status.syncRequests > 0) {
                // repeated requests coalesce into one sync, as the sync manager does
                status.syncRequests = 0;
                sync(account, authority, status.syncExtras == null ? new Bundle() : status.syncExtras);
                ran++;
            }
        }
        return ran;
    }

    /** Runs the requests of every registered authority, and those the syncs make, until none is left. */
    public static int runAllRequested() {
        int total = 0;
        for (int round = 0; round < 10; round++) {
            int ran = 0;
            for (String authority : services().keySet()) {
                ran += runRequested(authority);
            }
            if (ran == 0) {
                break;
            }
            total += ran;
        }
        return total;
    }

    /** Runs one sync of the authority for the account through its registered service. */
    public static SyncResult sync(Account account, String authority, Bundle extras) {
        ServiceInfo info = services().get(authority);
        if (info == null) {
            throw new IllegalArgumentException("no sync service registered for " + authority);
        }
        Intent intent = new Intent(SYNC_ADAPTER).setClassName(info.packageName, info.name);
        ServiceController<? extends Service> controller;
        try {
            controller = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent).create();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        final SyncResult[] result = new SyncResult[1];
        final CountDownLatch finished = new CountDownLatch(1);
        ISyncContext syncContext = new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                finished.countDown();
            }
        };
        // startSync only answers the system, which is the part played here
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            ISyncAdapter.Stub.asInterface(controller.get().onBind(intent)).startSync(syncContext, authority, account, extras);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
        }
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        try {
            while (!finished.await(10, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle();
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("sync of " + authority + " did not finish");
                }
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
        return result[0];
    }

    /** Authority -> sync service, read from the manifest and each service's sync-adapter XML. */
    private static Map<String, ServiceInfo> services() {
        PackageManager pm = context().getPackageManager();
        Intent query = new Intent(SYNC_ADAPTER).setPackage(context().getPackageName());
        Map<String, ServiceInfo> services = new HashMap<>();
        for (ResolveInfo resolved : pm.queryIntentServices(query, PackageManager.GET_META_DATA)) {
            try (XmlResourceParser xml = resolved.serviceInfo.loadXmlMetaData(pm, SYNC_ADAPTER)) {
                while (xml != null && xml.next() != XmlPullParser.END_DOCUMENT) {
                    if (xml.getEventType() == XmlPullParser.START_TAG && xml.getName().equals("sync-adapter")) {
                        services.put(xml.getAttributeValue(ANDROID_NS, "contentAuthority"), resolved.serviceInfo);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("unreadable sync-adapter XML of " + resolved.serviceInfo.name, e);
            }
        }
        return services;
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
