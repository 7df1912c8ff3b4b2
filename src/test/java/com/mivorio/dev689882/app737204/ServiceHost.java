/*
 * Plays the Android service lifecycle by hand for tests. bind and start both go through
 * controller, which builds and creates one ServiceController per class name on first use and keeps
 * it in running. Intents the app passes to startService wait in Robolectric's queue until deliver
 * runs them with rising start ids. deliver then destroys any service that stopped itself for its
 * latest id and was never bound. await interleaves main looper runs with deliver, so callbacks
 * from worker threads and services started along the way all get processed.
 */
package com.mivorio.dev689882.app737204;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Test helper: runs the services the app starts by intent as Android would (one instance per
 * class, created on first start or bind, destroyed once it stopped itself for its latest start
 * unless bound), and waits for work on other threads while running the main looper.
 */
final class ServiceHost {
    private final Application app;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Latest start id per class; stopSelf with an id only ends the service when the id matches
     * this.
     */
    private final Map<String, Integer> lastStartId = new HashMap<>();
    /**
     * Names are added on bind and never removed, so a bound service is never destroyed by deliver.
     */
    private final Set<String> bound = new HashSet<>();
    /**
     * One counter for all services, so ids keep rising across classes.
     */
    private int startId;

    ServiceHost(Application app) {
        this.app = app;
    }

    /** Starts the service the intent names, and those it starts in turn. */
    void start(Intent intent) {
        app.startService(intent);
        deliver();
    }

    /** Binds as bindService(intent, connection, BIND_AUTO_CREATE) does; returns the service's binder. */
    IBinder bind(Intent intent) {
        bound.add(intent.getComponent().getClassName());
        // On first contact, the bind intent also serves as the creation intent.
        return controller(intent).get().onBind(intent);
    }

    <T extends Service> T get(Class<T> serviceClass) {
        return serviceClass.cast(running.get(serviceClass.getName()).get());
    }

    /** Runs the main looper and started services until condition holds (10 s at most). */
    void await(BooleanSupplier condition) {
        // Uses the wall clock, not looper time, because work on other threads needs real time;
        // hence also the 10 ms sleep between checks.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void deliver() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            controller(next).withIntent(next).startCommand(0, ++startId);
            lastStartId.put(next.getComponent().getClassName(), startId);
        }
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = running.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
            ShadowService shadow = shadowOf(entry.getValue().get());
            int stopId = shadow.getStopSelfId();
            // A stopId of 0 means stopSelf without an id, which always ends the service. A stale
            // id, such as 1 after a later start numbered 2, keeps it running.
            if (shadow.isStoppedBySelf() && !bound.contains(entry.getKey()) && (stopId == 0 || stopId == lastStartId.get(entry.getKey()))) {
                entry.getValue().destroy();
                // Dropped from running, so a later start or bind creates a fresh instance.
                it.remove();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                // The class is loaded by the component's name, so every intent must carry an
                // explicit component.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, controller);
        }
        return controller;
    }
}
