/*
 * Tests GpsService's Bluetooth tracking and its rest-day alert, on top of AppTestBase. Scan
 * results are fed straight into every registered LE scan callback. A scan is ended by advancing
 * the main looper 11 seconds. Restarts are made by calling onStartCommand with rising start ids,
 * as the repeating alarm would. Results are read from notification id 1, the vibrator's last
 * pattern, the latest wake lock, toasts, dialogs and MMKV keys of the form "ble-" plus the MAC
 * address. The rest-day cases seed travel records relative to today's GMT+8 midnight.
 */
package com.pelsavel.ksts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.PowerManager;
import android.os.Vibrator;
import android.widget.EditText;

import com.pelsavel.ksts.data.DBHelper;
import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

public class GpsServiceTest extends AppTestBase {

    /**
     * The MAC address used for the iPark device in most cases. A second address, ending in 02, is
     * used for a device that is never bound.
     */
    static final String IPARK = "AA:BB:CC:DD:EE:01";

    /** A device that the running LE scan reports. */
    static void found(String mac, String name) {
        // Each registered scan callback receives an all-matches result with RSSI −40 and timestamp
        // 0. idle(50) then lets the service react.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -40, 0));
        }
        idle(50);
    }

    /** Lets the running scan time out, then the alarm starts the service again. */
    static void nextScan(GpsService service, int startId) {
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        // A null intent with a new start id matches an alarm-driven restart, which starts the next
        // scan.
        service.onStartCommand(null, 0, startId);
        idle(50);
    }

    String notice() {
        // Only notification id 1 is read. The result is null when nothing is posted under that id.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return notification == null ? null : shadowOf(notification).getContentTitle().toString();
    }

    long[] vibration() {
        // Returns only the most recent pattern given to the vibrator, so each check sees the
        // latest vibration.
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
    }

    @Test
    public void unboundIParkIsBoundByPasswordOrIgnored() {
        MainActivity activity = startMain();
        GpsService service = startService(activity);
        // Starting the service sets a repeating alarm with a 60 s interval.
        assertEquals(60000, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().getIntervalMs());
        found(IPARK, "iPark");
        // The text 123 in the dialog's vEdit field followed by the negative button gives a 密码错误
        // toast. It leaves the ble key unset and posts no notification.
        AlertDialog dialog = MainActivityTest.dialog();
        ((EditText) dialog.findViewById(R.id.vEdit)).setText("123");
        MainActivityTest.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(MMKV.defaultMMKV().decodeBool("ble-" + IPARK, false));
        assertNull(notice());

        // Because the device is still unbound, the next scan shows the dialog again. This time
        // Ksts985 sets the ble key to true and posts 蓝牙已开启.
        nextScan(service, 2);
        found(IPARK, "iPark");
        ((EditText) MainActivityTest.dialog().findViewById(R.id.vEdit)).setText("Ksts985");
        MainActivityTest.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(MMKV.defaultMMKV().decodeBool("ble-" + IPARK, false));
        assertEquals("蓝牙已开启", notice());

        nextScan(service, 3);
        // A different MAC named "ipark " (lower case, trailing space) still gets the dialog, and
        // the neutral button dismisses it. After the shadow dialog record is reset, the next scan
        // that finds the same device shows no dialog.
        found("AA:BB:CC:DD:EE:02", "ipark ");
        MainActivityTest.press(AlertDialog.BUTTON_NEUTRAL);
        ShadowAlertDialog.reset();
        nextScan(service, 4);
        found("AA:BB:CC:DD:EE:02", "ipark ");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void foundDeviceTracksUntilAScanMissesIt() {
        MainActivity activity = startMain();
        GpsService service = startService(activity);
        // The device is marked bound before it is found, so no password dialog appears.
        MMKV.defaultMMKV().encode("ble-" + IPARK, true);
        found(IPARK, "iPark");
        assertEquals("蓝牙已开启", notice());
        // On finding the device, the vibration pattern is 1000, 1000, 2000, 1000 ms and a wake
        // lock is held.
        assertArrayEquals(new long[]{1000, 1000, 2000, 1000}, vibration());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // Scan 2 sees the device and scan 3 does not. Once scan 3's 11 s window passes, the
        // service posts 蓝牙已断开, vibrates 1000, 500, 1000, 500 and releases the wake lock.
        nextScan(service, 2);
        found(IPARK, "iPark");
        nextScan(service, 3);
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        idle(50);
        assertEquals("蓝牙已断开", notice());
        assertArrayEquals(new long[]{1000, 500, 1000, 500}, vibration());
        assertFalse(wakeLock.isHeld());
    }

    /** Starts the service on its own, as its alarm does, and tells whether it raised the rest-day alert. */
    boolean alerts() {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        ServiceController<GpsService> controller = Robolectric.buildService(GpsService.class);
        started.add(controller);
        controller.create().startCommand(0, 1);
        idle(400);
        return "今天限行".equals(notice());
    }

    @Test
    public void restDayAlertOnTheFirstStartOfTheDay() throws Exception {
        DBHelper db = new DBHelper(app);
        // Four driven days in a row before today make today a rest day.
        for (int i = 1; i <= 4; i++) {
            db.replaceTravelRecord(today() - i * DAY, DBHelper.TRAVEL_ON);
        }
        MainActivity activity = startMain();
        GpsService service = startService(activity);
        // Polls for up to 15 s, because the alert appears only after the service's start-up work
        // finishes.
        waitUntil("今天限行", () -> "今天限行".equals(notice()));
        assertArrayEquals(new long[]{1000, 1000, 2000, 1000}, vibration());

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // A second start on the same day, with start id 2, posts no alert, so only the first start
        // of the day raises it.
        service.onStartCommand(null, 0, 2);
        idle(400);
        assertNull(notice());
    }

    @Test
    public void restDayRules() {
        DBHelper db = new DBHelper(app);
        long today = today();
        // Three driven days in a row are not enough for an alert.
        db.replaceTravelRecord(today - 3 * DAY, DBHelper.TRAVEL_ON);
        db.replaceTravelRecord(today - 2 * DAY, DBHelper.TRAVEL_ON);
        db.replaceTravelRecord(today - DAY, DBHelper.TRAVEL_ON);
        assertFalse("three days driven", alerts());

        // Adding the fourth day completes the streak, but an exception day on today suppresses the
        // alert. Deleting the exception brings the alert back.
        db.replaceTravelRecord(today - 4 * DAY, DBHelper.TRAVEL_ON);
        db.setExceptionDay(today, "");
        assertFalse("exception day", alerts());
        db.deleteExceptionDay(today);
        assertTrue(alerts());

        // The travel_record table is emptied directly through SQLite. From six days ago the days
        // read: driven, off, off, no row, no row, driven. The four days without driving, two OFF
        // rows and two missing rows, break the run, so no alert is expected.
        db.getWritableDatabase().delete("travel_record", null, null);
        db.replaceTravelRecord(today - 6 * DAY, DBHelper.TRAVEL_ON);
        db.replaceTravelRecord(today - 5 * DAY, DBHelper.TRAVEL_OFF);
        db.replaceTravelRecord(today - 4 * DAY, DBHelper.TRAVEL_OFF);
        db.replaceTravelRecord(today - DAY, DBHelper.TRAVEL_ON);
        assertFalse("four idle days end a streak", alerts());
    }
}
