/*
 * Stands in for the system under Robolectric. service() creates each service once, keeps it in a
 * map and registers its binder for every bind action the screens use. run() repeatedly idles the
 * main looper and hands each started intent to the matching instance. Because AsyncTasks run
 * inline, a test can click something, call run() and then assert on the finished result.
 */
package com.lantevel.ilir7band;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The host's part under Robolectric: keeps one instance of each service, binds it to the screens
 * and delivers the intents the app starts to it (IntentServices handle them at once).
 */
class Host {

    /**
     * The actions of the intents the screens bind services with.
     */
    private static final String[] BIND_ACTIONS = {null, "com.lantevel.ilir7band.audio.action.START", "com.lantevel.ilir7band.audio.action.PLAY",
            "com.lantevel.ilir7band.AudioCache.action.START"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class, so every bind and every started intent for one class reaches the
     * same instance.
     */
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

    Host() {
        // Background tasks run as they are started, so that they end before the next step.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                task.run();
            }
        });
    }

    /**
     * @return The running instance of the service, created and made bindable on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            IBinder binder = service.onBind(new Intent(app, type));
            // The null entry covers bind intents that carry no action, and every registration
            // hands out the binder from the single onBind call above.
            for (String action : BIND_ACTIONS) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type), new ComponentName(app, type), binder);
            }
        }
        return (T) service;
    }

    /**
     * Delivers every started service intent and every posted task until nothing is left.
     */
    void run() throws Exception {
        ShadowApplication shadow = shadowOf(app);
        // At most 100 rounds, so a service that keeps starting itself cannot loop forever; any
        // intents still pending after that stay queued.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadow.getNextStartedService();
            if (intent == null) {
                return;
            }
            // Looking the instance up through service() creates it on first start, so an intent
            // can reach a service that no screen has bound yet.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = service(type.asSubclass(Service.class));
            if (service instanceof IntentService) {
                // The worker's job, done here so that it ends before the next step.
                Method m = type.getDeclaredMethod("onHandleIntent", Intent.class);
                m.setAccessible(true);
                m.invoke(service, intent);
            } else {
                // The loop counter serves as the start id.
                service.onStartCommand(intent, 0, i);
            }
        }
    }
}
