/*
 * Keeps one instance per service class, keyed by class name, so direct calls, binder calls and
 * delivered intents all reach the same object. The constructor must run before anything else in a
 * test: it resets the broadcast manager, makes AsyncTasks run inline and registers AudioService's
 * binder. run alternates between idling the main looper and taking the next started intent until
 * no intent is left. deliver passes one intent to its service with a start id that rises with
 * every delivery.
 */
package com.galdaza.slowremix.dj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Does the system's part for the app's services under Robolectric, which runs none of them by
 * itself: creates each service once, hands bindService the AudioService binder, delivers every
 * started intent to its service (an IntentService's worker runs it on its own thread), runs
 * AsyncTasks as they are started and runs the main looper until nothing is left to do.
 */
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    AppHost() {
        // The support library's LocalBroadcastManager is one instance for the JVM: the receivers
        // of earlier tests' screens and services would still get this test's broadcasts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // A direct executor runs each AsyncTask's background work on the calling thread as soon as
        // it is executed, instead of on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioService audio = service(AudioService.class);
        // Later bindService calls for AudioService get the binder of the instance held in the map.
        shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            // create() runs onCreate once, when the class is first asked for. Later calls reuse
            // the stored instance.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return (T)service;
    }

    /**
     * The binder that a bound client of the service gets.
     */
    IBinder bind(Class<? extends Service> serviceClass) {
        return service(serviceClass).onBind(new Intent(app, serviceClass));
    }

    void run() {
        run(intent -> true);
    }

    /**
     * Delivers started intents until none is left. Those that deliverable refuses are returned
     * undelivered, in the order they were started.
     */
    List<Intent> run(Predicate<Intent> deliverable) {
        List<Intent> held = new ArrayList<>();
        while (true) {
            // Idling first runs posted main-thread work before the queue is read, because that
            // work may start more services.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedService removes the intent from the queue. A held intent is therefore
            // not seen again, and the loop ends once the queue is empty.
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return held;
            }
            if (deliverable.test(intent)) {
                deliver(intent);
            }
            else {
                held.add(intent);
            }
        }
    }

    void deliver(Intent intent) {
        try {
            // The intent must name an explicit component. Its class is loaded by name and looked
            // up in the same map, so the intent reaches the instance a test already holds.
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            // startId counts deliveries across all services, not per service.
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // An IntentService hands the intent to its own worker looper. Idling that looper
                // runs the work before deliver returns, and the main looper is idled afterwards
                // for anything the work posted.
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        catch (ClassNotFoundException e) {
            // A component naming a class that cannot be loaded is a setup error in the test, so it
            // surfaces as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
