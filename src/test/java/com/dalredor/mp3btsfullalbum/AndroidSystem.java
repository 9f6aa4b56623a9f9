/*
 * Drives services in tests the way Android would. service keeps one created instance per class,
 * and deliverStarted drains Robolectric's queue of started intents into those instances. waitUntil
 * alternates main-looper work with that delivery while background threads run. bindCache must be
 * called before anything binds to the cache, and shutDown clears static state so the next test
 * starts fresh.
 */
package com.dalredor.mp3btsfullalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part under Robolectric, which only records started services: each recorded
 * intent goes to the onStartCommand of one running instance of its service, created on first use.
 */
final class AndroidSystem {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name; computeIfAbsent runs onCreate once, so later intents reach the same
     * instance.
     */
    private final Map<String, Service> running = new HashMap<>();
    // Robolectric records a bind as a start too; Android only binds
    private Intent bindIntent;

    <T extends Service> T service(Class<T> type) {
        return type.cast(running.computeIfAbsent(type.getName(),
                name -> Robolectric.buildService(type).create().get()));
    }

    // Makes binding to the audio cache hand over the running AudioCacheService, as Android does
    AudioCacheService bindCache() {
        AudioCacheService cache = service(AudioCacheService.class);
        bindIntent = new Intent(application, AudioCacheService.class);
        // Robolectric hands this binder to every bindService call naming the cache component, so a
        // bound client gets the same service that receives started intents.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AudioCacheService.class), cache.onBind(null));
        return cache;
    }

    // Delivers every service intent started so far
    void deliverStarted() throws ClassNotFoundException {
        // The queue is polled again on each pass, so intents started during delivery are delivered
        // in the same call.
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            // filterEquals is false while bindIntent is still null, so before bindCache nothing is
            // skipped.
            if (intent.filterEquals(bindIntent)) {
                continue;
            }
            // The intent must name its component; the service class is looked up by that name.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(type).onStartCommand(intent, 0, 1);
        }
    }

    // Stops the running services and forgets the process-wide broadcast manager and caches
    void shutDown() throws Exception {
        for (Service service : running.values()) {
            service.onDestroy();
        }
        // Resetting the singleton drops the receivers the test registered, which would otherwise
        // outlive it in the same process.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Nulling the static caches field keeps cache maps from carrying into the next test.
        Field caches = AudioCacheService.class.getDeclaredField("caches");
        caches.setAccessible(true);
        caches.set(null, null);
    }

    // Runs the main looper, delivering started services, until the condition holds
    void waitUntil(BooleanSupplier condition) throws Exception {
        // Ten-second deadline; the condition is checked only after each round of looper work and
        // delivery.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStarted();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The short sleep gives downloads and other background threads time to progress
            // between rounds.
            Thread.sleep(10);
        }
    }
}
