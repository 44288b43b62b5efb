// Stand-in for the Android system's part (the host) under Robolectric: it launches the launcher,
// follows its intent into MainActivity, mounts an SD card, a SATA disk and a USB disk beside the
// primary storage, and runs the main loop. Whenever the app asks, as Android does, it creates and
// starts CarrierService (startForegroundService), hands the service's binder to each new
// bindService, and destroys the service once it stopped itself and nothing is bound; unbindService
// calls no onServiceDisconnected.
package com.quarolio.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

public class AndroidHost {
    private static final long TIMEOUT_MS = 20000;
    /** The application of the test that last launched; a new one starts with nothing running. */
    private static Application launchedApp;
    private static CarrierService service;
    private static int startId;
    /** The bound connections that have the service's binder. */
    private static final List<ServiceConnection> connected = new ArrayList<>();
    /** The SD card mounted at launch: the first volume folder in the storage folder, in temporary space. */
    static File sdCard;

    /** Launches the app as the launcher does and returns the MainActivity it opens, resumed. */
    public static ActivityController<MainActivity> launch() {
        if (launchedApp != RuntimeEnvironment.getApplication()) {
            launchedApp = RuntimeEnvironment.getApplication();
            service = null;
            connected.clear();
        }
        Path storage = RuntimeEnvironment.getTempDirectory().createIfNotExists("storage");
        // an SD card, a SATA disk and a USB disk, in that order by path
        String[] volumes = {"1A2B-3C4D", "5E6F-7A8B", "9C0D-1E2F"};
        for (String name : volumes) {
            File volume = storage.resolve(name).toFile();
            volume.mkdirs();
            ShadowEnvironment.setExternalStorageState(volume, Environment.MEDIA_MOUNTED);
        }
        sdCard = storage.resolve(volumes[0]).toFile();
        ShadowEnvironment.setStorageDirectory(storage);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return open(shadowOf(splash).getNextStartedActivity());
    }

    /** Starts MainActivity with the given intent and does the system's part for what it asked. */
    public static ActivityController<MainActivity> open(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Binding is done by serve, once the service runs, not by Robolectric at bindService time.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CarrierService.class));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        serve();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Does the system's part for what the app asked since the last call. Called directly, not
     * queued: the service's start and the binds come before anything else queued.
     */
    private static void serve() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(app, CarrierService.class);
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        connected.retainAll(bound);
        if (service != null && shadowOf(service).isStoppedBySelf() && connected.isEmpty()) {
            service.onDestroy();
            service = null;
            setRunning(Collections.emptyList());
        }
        for (Intent start = shadowOf(app).getNextStartedService(); start != null; start = shadowOf(app).getNextStartedService()) {
            if (service == null) {
                service = Robolectric.buildService(CarrierService.class, start).get();
                service.onCreate();
                ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
                running.service = component;
                setRunning(Collections.singletonList(running));
            }
            service.onStartCommand(start, 0, ++startId);
        }
        for (ServiceConnection connection : new ArrayList<>(bound)) {
            if (service != null && !connected.contains(connection)) {
                connected.add(connection);
                connection.onServiceConnected(component, service.onBind(new Intent(app, CarrierService.class)));
            }
        }
    }

    private static void setRunning(List<ActivityManager.RunningServiceInfo> services) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    /** Runs the main loop, doing the system's part, until the condition holds; fails after a while. */
    public static void runUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            serve();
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
