package com.renvafen.maqaril1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app's services under Robolectric, which only records
 * startService and bindService: one instance per service class, each started intent delivered to
 * it, binds answered with the service's own binder.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> controllers = new HashMap<>();
    /** Robolectric records a bind as a start too: these intents only bind, so they are not started. */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    private int startId;

    /** Statics outlive a test in Robolectric's sandbox: the broadcast manager keeps the last app's receivers. */
    ServiceHost() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = controllers.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            controllers.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Answers binds to the service with these actions (null: no action) with its binder. */
    <T extends Service> T bindable(Class<T> cls, String... actions) {
        T service = service(cls);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, cls), service.onBind(intent));
        }
        return service;
    }

    /** Binds the screen makes: AudioService (START and PLAY) and AudioCacheService. */
    void bindAll() {
        bindable(AudioService.class, "com.renvafen.maqaril1.audio.action.START",
                "com.renvafen.maqaril1.audio.action.PLAY");
        bindable(AudioCacheService.class, (String) null);
        bindOnly.add(new Intent.FilterComparison(new Intent("com.renvafen.maqaril1.audio.action.START", null, app, AudioService.class)));
        bindOnly.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
    }

    /** Delivers the started intents and runs the main looper until nothing is left. */
    void pump() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (bindOnly.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(cls);
                controllers.get(cls).withIntent(intent).startCommand(0, ++startId);
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Pumps until the condition holds, waiting for work on background threads; false on timeout. */
    boolean until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
