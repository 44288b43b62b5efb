// Stand-in for the Android system's part (the host) under Robolectric: it launches the launcher,
// follows its intent into MainActivity, creates and starts CarrierService when the app asks for it
// (startForegroundService), hands the service's binder to bindService, and runs the main loop.
package com.quarolio.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

public class AndroidHost {
    private static final long TIMEOUT_MS = 20000;

    /** Launches the app as the launcher does and returns the MainActivity it opens, resumed. */
    public static ActivityController<MainActivity> launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return open(shadowOf(splash).getNextStartedActivity());
    }

    /** Starts MainActivity with the given intent, serving its service start and bind. */
    public static ActivityController<MainActivity> open(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<CarrierService> service = Robolectric.buildService(CarrierService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CarrierService.class), service.get().onBind(intent));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).create();
        // Android runs the service's start before the queued bind reaches the activity.
        Intent start = shadowOf(app).getNextStartedService();
        if (start != null) {
            service.get().onCreate();
            service.get().onStartCommand(start, 0, 1);
        }
        return main.start().postCreate(null).resume().visible();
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
