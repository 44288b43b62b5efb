// Stand-in for the Android system's part (the host) under Robolectric: it launches the launcher,
// follows its intent into MainActivity, creates and starts CarrierService when the app asks for it
// (startForegroundService), hands the service's binder to bindService, and runs the main loop.
package com.quarolio.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

public class AndroidHost {
    private static final long TIMEOUT_MS = 20000;
    private static CarrierService service;

    /** Launches the app as the launcher does and returns the MainActivity it opens, resumed. */
    public static ActivityController<MainActivity> launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return open(shadowOf(splash).getNextStartedActivity());
    }

    /**
     * Starts MainActivity with the given intent and, as Android does once the activity is resumed,
     * creates and starts the service it asked for, then hands the service's binder to its bindService.
     */
    public static ActivityController<MainActivity> open(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(app, CarrierService.class);
        // Binding is done here, once the service runs, not by Robolectric at bindService time.
        shadowOf(app).declareComponentUnbindable(component);
        int bound = shadowOf(app).getBoundServiceConnections().size();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Intent start = shadowOf(app).getNextStartedService();
        if (start != null) {
            // Called directly: the service's start and the bind come before anything else queued.
            service = Robolectric.buildService(CarrierService.class, start).get();
            service.onCreate();
            service.onStartCommand(start, 0, 1);
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = component;
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                    .setServices(Collections.singletonList(running));
        }
        List<ServiceConnection> connections = shadowOf(app).getBoundServiceConnections();
        for (ServiceConnection connection : new ArrayList<>(connections.subList(bound, connections.size()))) {
            connection.onServiceConnected(component, service.onBind(intent));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Runs the main loop until the condition holds; fails after a while. */
    public static void runUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
