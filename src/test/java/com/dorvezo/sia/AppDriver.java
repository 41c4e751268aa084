package com.dorvezo.sia;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvezo.sia.stubs.StandInHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: joins the app's parts the way Android does and Robolectric leaves to the test. It
 * creates the real services once, answers the screens' bindService calls with their binders, hands
 * every startService intent (and every sent PendingIntent) to the service it names, and runs the
 * main looper while background tasks finish. The stand-in host serves the playlists' URLs.
 */
final class AppDriver {
    /**
     * Duration in ms that every ShadowMediaPlayer data source reports; tests can check positions
     * against it.
     */
    static final int MEDIA_DURATION = 10000;
    /**
     * Static and started once, so every test in the process shares the same host and port.
     */
    private static StandInHost host;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

    AppDriver() {
        // Support-library static: each test starts with a LocalBroadcastManager free of earlier tests' receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AudioCacheService.putCache("audio_cache.dat", null); // the registry is static: no map of an earlier test
        // Every data source, the host's URLs included, gets the same media info with
        // MEDIA_DURATION.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 0));
        ShadowApplication shadowApp = shadowOf(app);
        ComponentName audio = new ComponentName(app, AudioService.class);
        ComponentName cache = new ComponentName(app, AudioCacheService.class);
        // One binding for each action the screens bind AudioService with; an intent with another
        // action gets no binder.
        for (String action : new String[] { "com.dorvezo.sia.audio.action.START", "com.dorvezo.sia.audio.action.PLAY" }) {
            // onBind runs once here, so every binding shares one binder and one service instance.
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, AudioService.class), audio, audioService().onBind(null));
        }
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class), cache, cacheService().onBind(null));
    }

    /**
     * Synchronized so two callers cannot start two hosts on the same port.
     */
    static synchronized StandInHost host() throws IOException {
        if (host == null) {
            host = new StandInHost(StandInHost.PORT);
            host.start();
        }
        return host;
    }

    AudioService audioService() {
        return service(AudioService.class);
    }

    AudioCacheService cacheService() {
        return service(AudioCacheService.class);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // IntentService subclasses need Robolectric's IntentService controller.
            service = IntentService.class.isAssignableFrom(type)
                    ? Robolectric.buildIntentService((Class<? extends IntentService>) type).create().get()
                    : Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Hands each started intent to its service. An IntentService handles it at once, in order; a
     * CANCEL goes through onStartCommand, where the services act on it before their queue.
     */
    AppDriver runServices() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        // At most 100 intents, so services that keep starting each other cannot loop forever.
        for (int round = 0; round < 100; round++) {
            // Idle first, so intents that main-thread work starts are queued before the next one
            // is read.
            idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return this;
            }
            if (intent.getAction() == null && AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
                continue; // Robolectric lists the screens' bindService intents among the started ones
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = service(type.asSubclass(Service.class));
            if (service instanceof IntentService && !String.valueOf(intent.getAction()).endsWith(".CANCEL")) {
                // onHandleIntent is protected, hence reflection; it runs on the test thread, in
                // the order the intents were started.
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, round);
            }
        }
        return this;
    }

    /** Runs the main looper until the condition holds, letting background tasks finish. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Wall-clock time, as the background tasks run on real threads.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
            // Idle after each sleep, so results posted to the main looper are delivered before the
            // condition is checked again.
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
