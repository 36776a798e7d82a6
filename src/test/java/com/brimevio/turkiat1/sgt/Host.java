package com.brimevio.turkiat1.sgt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's services under Robolectric as Android would: Robolectric records the services
 * that the code starts, and this runs each one, on its own worker thread, until none is left,
 * and lets the local broadcasts arrive on the main looper.
 */
final class Host {

    /**
     * Action names are built from these lists; a broadcast not listed here is never recorded, and
     * find returns null for it.
     */
    private static final String[] SOURCES = {"AudioCache", "FileDownloader", "AudioCacheLoader", "AudioCacheSaver", "AudioCacheUpdater"};
    private static final String[] NAMES = {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
            "STATUS_CHANGE", "LOADED", "FILE_NOT_FOUND", "SAVED", "CANCELLED", "ERROR"};
    private static final String[] PLAYLIST_NAMES = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
            "PLAYLIST_SAVED", "ERROR"};

    private Host() {
    }

    /** Records every local broadcast of the app's services from now on, in the order they arrive. */
    static List<Intent> recordBroadcasts() {
        IntentFilter filter = new IntentFilter();
        // Lets intents that carry the default category match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String source : SOURCES) {
            for (String name : NAMES) {
                filter.addAction("com.brimevio.turkiat1.sgt." + source + ".broadcast." + name);
            }
        }
        for (String name : PLAYLIST_NAMES) {
            filter.addAction(Audioplayer_1614072167_e63a50a8b8_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        // Synchronized, and find locks it while iterating, as additions and reads may come from
        // different threads.
        final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Runs every started service to its end, the services they start too, and delivers the broadcasts. */
    static void runStartedServices() throws ClassNotFoundException {
        for (;;) {
            // Idles the main looper first, so broadcasts and starts queued by the previous service
            // are delivered before the next one is taken.
            shadowOf(Looper.getMainLooper()).idle();
            // Each intent is returned once; services started while one runs are picked up on a
            // later turn.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            // The service's worker looper, read by reflection; every service run here must have
            // this field.
            Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
            // Runs the work the start command queued on that looper.
            shadowOf(worker).idle();
            // Destroyed only after its work has run.
            controller.destroy();
        }
    }

    /** Lets the main looper run until the condition holds, for work on other threads; five seconds at most. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 tries of 10 ms give five seconds; on timeout it just returns, leaving the caller's
        // assertion to fail.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The first recorded broadcast with the action, or null. */
    static Intent find(List<Intent> broadcasts, String action) {
        // Iterating a synchronized list needs its lock; add takes the same lock.
        synchronized (broadcasts) {
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
        }
        return null;
    }
}
