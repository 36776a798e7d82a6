/*
 * Stand-in for the support library's LocalBroadcastManager, which is not served at the version
 * this app needs. Only the members the app calls: broadcasts stay in the process and reach every
 * registered receiver whose IntentFilter matches, on the main looper.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches receivers under the lock, then posts one main-looper message per matching receiver,
 * which is skipped if that receiver is no longer registered when the message runs.
 */
public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /** One manager per application. */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context replaces the manager and drops all registrations, unlike
        // the support library, which keeps its first instance.
        if (instance == null || instance.appContext != appContext) {
            instance = new LocalBroadcastManager(appContext);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registrations.add(new Registration(receiver, filter));
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            if (registrations.get(i).receiver == receiver) {
                registrations.remove(i);
            }
        }
    }

    /** Returns true when at least one receiver matched; each gets the intent on the main looper. */
    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> receivers = new ArrayList<>();
        synchronized (this) {
            for (Registration registration : registrations) {
                if (registration.filter.match(intent.getAction(),
                        intent.resolveTypeIfNeeded(appContext.getContentResolver()), intent.getScheme(),
                        intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    receivers.add(registration.receiver);
                }
            }
        }
        for (final BroadcastReceiver receiver : receivers) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (LocalBroadcastManager.this) {
                        if (!isRegistered(receiver)) {
                            return;
                        }
                    }
                    receiver.onReceive(appContext, intent);
                }
            });
        }
        return !receivers.isEmpty();
    }

    private boolean isRegistered(BroadcastReceiver receiver) {
        for (Registration registration : registrations) {
            if (registration.receiver == receiver) {
                return true;
            }
        }
        return false;
    }
}
