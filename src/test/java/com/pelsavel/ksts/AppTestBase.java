/*
 * Shared base for app-level Robolectric tests. Each test starts with location, storage and
 * Bluetooth permissions already granted. Tests start MainActivity and GpsService through
 * controllers, and every controller is torn down after the test. Waiting interleaves ShadowLooper
 * idling with short real sleeps, so work finished on other threads can post back to the main
 * looper. Calendar cells are found by the day number on the first line of their text.
 */
package com.pelsavel.ksts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsavel.common.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app the way its user does and waits for its background chains.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * One day in milliseconds. Because GMT+8 has no daylight saving, today() − i × DAY is always
     * an earlier GMT+8 midnight.
     */
    static final long DAY = 86400000L;

    /**
     * Every controller a test builds is added here so that destroyStarted can tear it down.
     */
    final List<ComponentController<?, ?>> started = new ArrayList<>();

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Permissions are granted before anything starts, so MainActivity's start-up finds them
        // already granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
    }

    @After
    public void destroyStarted() {
        // Activities are paused, stopped and destroyed in that order, while services only need
        // destroy. A component the test already finished may throw; that is ignored so the
        // remaining controllers are still torn down.
        for (ComponentController<?, ?> controller : started) {
            try {
                if (controller instanceof ActivityController) {
                    ((ActivityController<?>) controller).pause().stop().destroy();
                } else {
                    ((ServiceController<?>) controller).destroy();
                }
            } catch (RuntimeException ignored) {
                // already finished by the test
            }
        }
    }

    static long today() {
        // Today's GMT+8 midnight in epoch milliseconds, the same value the tests store travel
        // records and exception days under.
        return Utils.getZeroClock(new Date()).getTime();
    }

    /** Opens the app from its launcher intent and waits for the month's marks. */
    MainActivity startMain() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launch);
        // The controller is recorded before setup, so it is torn down even if setup throws.
        started.add(controller);
        controller.setup();
        // 300 ms of real time lets the month's marks load after setup.
        idle(300);
        return controller.get();
    }

    /** Starts GpsService from the intent that MainActivity handed to startService. */
    GpsService startService(MainActivity activity) {
        // Uses the intent MainActivity actually passed, so any extras set there reach the service.
        Intent intent = shadowOf(activity).getNextStartedService();
        ServiceController<GpsService> controller =
                Robolectric.buildService(GpsService.class, intent);
        started.add(controller);
        // Start id 1 stands for the first start. Later restarts in the tests pass 2, 3 and so on.
        controller.create().startCommand(0, 1);
        idle(100);
        return controller.get();
    }

    static void idle(long millis) {
        // At least one round runs even for 0 ms. Each round advances the main looper's clock by 10
        // ms, runs what has come due, and then sleeps 10 ms of real time so other threads can
        // post. Looper time therefore moves roughly in step with real time.
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    static void sleep(long millis) {
        try {
            // An interruption fails the test instead of being swallowed.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // Gives up after 15 s of real time, idling 20 ms between checks of the condition.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(20);
        }
    }

    /** The calendar cell of a day of the shown month; its text reads e.g. "18\n限行". */
    static TextView cell(MainActivity activity, int dayOfMonth) {
        List<TextView> texts = new ArrayList<>();
        collect(activity.findViewById(R.id.calendarView), texts);
        for (TextView text : texts) {
            // The whole first line must equal the number, so day 1 does not match "18". The first
            // TextView found in view order wins, and null means no match.
            if (text.getText().toString().split("\n")[0].equals(String.valueOf(dayOfMonth))) {
                return text;
            }
        }
        return null;
    }

    /**
     * Collects TextViews depth-first in child order, which fixes the order cell searches through.
     */
    static void collect(View view, List<TextView> out) {
        if (view instanceof TextView) {
            out.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static void bluetoothOff() {
        // Switches the shadow default adapter off for cases that need Bluetooth disabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    }
}
