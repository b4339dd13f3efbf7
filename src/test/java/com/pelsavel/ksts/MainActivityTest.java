/*
 * Robolectric tests of the main screen, built on AppTestBase's app, started list and helpers. Each
 * test seeds the database or MMKV, calls startMain, then drives the activity through view clicks,
 * menu items, dialog buttons or direct callbacks. It then checks titles, toasts, dialogs, calendar
 * cell text and stored rows. Calendar marks come from travel records and exception days read back
 * through DBHelper, so a test that changes the database after start pages away and back before
 * checking. The dialog helpers act on the latest AlertDialog Robolectric saw, so each dialog is
 * answered before the next one opens.
 */
package com.pelsavel.ksts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.pelsavel.common.Utils;
import com.pelsavel.ksts.data.DBHelper;
import com.pelsavel.ksts.data.LatLon;
import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class MainActivityTest extends AppTestBase {

    /**
     * Converts an epoch-millisecond instant to its day of month through the Calendar from
     * Utils.getGMT8, the same conversion select uses, so the number picks that instant's calendar
     * cell.
     */
    static int dayOfMonth(long day) {
        return Utils.getGMT8(new Date(day)).get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Casts the action bar's custom view to TextView, so it only fits activities whose custom view
     * is a TextView; any other view throws ClassCastException.
     */
    static String title(android.support.v7.app.AppCompatActivity activity) {
        return ((TextView) activity.getSupportActionBar().getCustomView()).getText().toString();
    }

    /**
     * The header reads year + 年 + month 1–12 + 月, for example 2019年10月, as the assertions build
     * it.
     */
    static String monthTitle(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.vMonth)).getText().toString();
    }

    /**
     * Robolectric keeps only the most recent AlertDialog, so this returns whatever dialog opened
     * last in the process, not one tied to a given activity.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    static void press(int which) {
        dialog().getButton(which).performClick();
        idle(50);
    }

    /** The options menu that the action bar holds. */
    static android.view.Menu menu(MainActivity activity) {
        // AppCompat puts its Toolbar under R.id.action_bar; its menu carries the inflated option
        // items, so findItem and performIdentifierAction reach them without opening the overflow.
        return ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    static void clickMenu(MainActivity activity, int id) {
        menu(activity).performIdentifierAction(id, 0);
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Taps a day the way the calendar reports it. */
    static void select(MainActivity activity, long day) {
        Calendar gmt8 = Utils.getGMT8(new Date(day));
        com.haibin.calendarview.Calendar calendar = new com.haibin.calendarview.Calendar();
        calendar.setYear(gmt8.get(Calendar.YEAR));
        // One is added because java.util.Calendar counts months from 0, while the header shows
        // them as 1–12.
        calendar.setMonth(gmt8.get(Calendar.MONTH) + 1);
        calendar.setDay(gmt8.get(Calendar.DAY_OF_MONTH));
        // Calling onCalendarSelect with isClick true skips the view, so a day outside the visible
        // cells works too: on the 1st, today - DAY lies in the previous month.
        activity.onCalendarSelect(calendar, true);
    }

    static void refresh(MainActivity activity) {
        // Pages one month ahead and back to the month already shown, so its marks are drawn again
        // from a database the test has changed.
        activity.findViewById(R.id.vNext).performClick();
        activity.findViewById(R.id.vPreMonth).performClick();
        idle(300);
    }

    @Test
    public void startShowsCalendarMapAndStartsService() throws Exception {
        // Location is denied so the start-up permission request, code 100, has to include
        // ACCESS_FINE_LOCATION.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With Bluetooth off, the test expects the app to switch it on and toast 蓝牙已打开.
        bluetoothOff();
        // Exception region 7 is the square 23.10–23.12 N by 113.30–113.32 E; (23.11, 113.31),
        // checked below, is its centre.
        new DBHelper(app).setExceptionRegion(7, Arrays.asList(new LatLon(23.10, 113.30, 0),
                new LatLon(23.12, 113.30, 0), new LatLon(23.12, 113.32, 0), new LatLon(23.10, 113.32, 0)));
        MainActivity activity = startMain();

        assertEquals("开四停四助手", title(activity));
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月", monthTitle(activity));
        assertEquals("清除缓存", menu(activity).findItem(R.id.mClearCache).getTitle());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals("蓝牙已打开", ShadowToast.getTextOfLatestToast());

        GpsService service = startService(activity);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("开四停四助手", shadowOf(notification).getContentTitle());

        // The regions reach KstsMonitor only after start, so the test waits for one exception and
        // one limit region before testing points.
        waitUntil("regions", () -> KstsMonitor.getDefault().getExceptionRegion() != null
                && KstsMonitor.getDefault().getExceptionRegion().size() == 1
                && KstsMonitor.getDefault().getLimitRegion().size() == 1);
        assertTrue(KstsMonitor.getDefault().getExceptionRegion().get(0).contains(new LatLng(23.11, 113.31)));
        // This test doesn't seed the limit region; the test expects it to hold (23.13, 113.33) but
        // not (22.80, 113.30).
        assertTrue(KstsMonitor.getDefault().getLimitRegion().get(0).contains(new LatLng(23.13, 113.33)));
        assertFalse(KstsMonitor.getDefault().getLimitRegion().get(0).contains(new LatLng(22.80, 113.30)));
    }

    @Test
    public void marksFollowRecordsAndExceptionDays() throws Exception {
        DBHelper db = new DBHelper(app);
        long today = today();
        int day = dayOfMonth(today);
        db.replaceTravelRecord(today, DBHelper.TRAVEL_ON);
        MainActivity activity = startMain();
        // Cell text is the day number, a newline and the mark; a record of today alone gives 行驶.
        waitUntil("行驶", () -> (day + "\n行驶").equals(cell(activity, day).getText().toString()));

        // The four days before today make five driving days in a row, and today turns 违规 (fifth
        // day of a streak).
        for (int i = 1; i <= 4; i++) {
            db.replaceTravelRecord(today - i * DAY, DBHelper.TRAVEL_ON);
        }
        refresh(activity);
        waitUntil("违规", () -> (day + "\n违规").equals(cell(activity, day).getText().toString()));

        // Today switched to TRAVEL_OFF after four driving days shows 限行.
        db.replaceTravelRecord(today, DBHelper.TRAVEL_OFF);
        refresh(activity);
        waitUntil("限行", () -> (day + "\n限行").equals(cell(activity, day).getText().toString()));

        // An exception day on today replaces the travel mark with 不限.
        db.setExceptionDay(today, "");
        refresh(activity);
        waitUntil("不限", () -> (day + "\n不限").equals(cell(activity, day).getText().toString()));
    }

    @Test
    public void arrowsSwipeAndYearChoicePageTheMonth() throws Exception {
        MainActivity activity = startMain();
        Calendar shown = Calendar.getInstance();
        activity.findViewById(R.id.vNext).performClick();
        shown.add(Calendar.MONTH, 1);
        assertEquals(shown.get(Calendar.YEAR) + "年" + (shown.get(Calendar.MONTH) + 1) + "月", monthTitle(activity));

        View calendarView = activity.findViewById(R.id.calendarView);
        long t = SystemClock.uptimeMillis();
        // A mostly horizontal drag from x 100 to 500 (y 20 to 24) swipes right, which is expected
        // to go back one month.
        calendarView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        calendarView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, 22, 0));
        calendarView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 500, 24, 0));
        shown.add(Calendar.MONTH, -1);
        assertEquals(shown.get(Calendar.YEAR) + "年" + (shown.get(Calendar.MONTH) + 1) + "月", monthTitle(activity));

        activity.findViewById(R.id.vMonth).performClick();
        AlertDialog years = dialog();
        // The index assumes the year list starts ten years before the shown year: with 2025 shown
        // it starts at 2015 and 2019 is item 4.
        int index = 2019 - (shown.get(Calendar.YEAR) - 10);
        shadowOf(years).clickOnItem(index);
        assertTrue(monthTitle(activity).startsWith("2019年"));
        // The shown month survives the year pick, so this steps one month at a time toward
        // October: from 12 it goes back twice, from 7 forward three times.
        for (int month = shown.get(Calendar.MONTH) + 1; month != 10; month += month > 10 ? -1 : 1) {
            activity.findViewById(month > 10 ? R.id.vPreMonth : R.id.vNext).performClick();
        }
        assertEquals("2019年10月", monthTitle(activity));
        // 1 October 2019 is expected to carry the 国庆 mark.
        waitUntil("国庆", () -> "1\n国庆".equals(cell(activity, 1).getText().toString()));
    }

    @Test
    public void dayDialogsWriteTheDatabase() throws Exception {
        DBHelper db = new DBHelper(app);
        long today = today();
        int day = dayOfMonth(today);
        MainActivity activity = startMain();

        // Tapping today's empty cell asks whether one drove into the limited area today; the
        // negative button stores state 1 and the cell turns 行驶.
        cell(activity, day).performClick();
        assertEquals("今天是否开车进入了限行区域?", message(dialog()));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, db.findTravelRecord(today, today).get(today).getState());
        waitUntil("行驶", () -> (day + "\n行驶").equals(cell(activity, day).getText().toString()));

        // A second tap on the now marked day asks the other way round; the negative button stores
        // state 2 and the cell shows only the day number.
        cell(activity, day).performClick();
        assertTrue(message(dialog()).endsWith("是否不限行或没进入限行区域"));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, db.findTravelRecord(today, today).get(today).getState());
        waitUntil("unmarked", () -> String.valueOf(day).equals(cell(activity, day).getText().toString()));

        // A past day, picked through select, also stores state 1 from its negative button.
        select(activity, today - DAY);
        assertTrue(message(dialog()).endsWith("是否开车进入限行区域"));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, db.findTravelRecord(today - DAY, today - DAY).get(today - DAY).getState());

        // A future day asks whether it is limited; the positive button saves it as an exception
        // day.
        select(activity, today + DAY);
        assertTrue(message(dialog()).endsWith("是否限行?"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(db.getExceptionDay(today, today + DAY).containsKey(today + DAY));
    }

    @Test
    public void clearCacheWipesStoredDevices() {
        MainActivity activity = startMain();
        // One key with the ble- prefix and one with ignore-; after clearing, decodeBool falls back
        // to its default false for both.
        MMKV.defaultMMKV().encode("ble-AA:BB:CC:DD:EE:01", true);
        MMKV.defaultMMKV().encode("ignore-AA:BB:CC:DD:EE:02", true);
        clickMenu(activity, R.id.mClearCache);
        assertEquals("清除提示:", shadowOf(dialog()).getTitle());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(MMKV.defaultMMKV().decodeBool("ble-AA:BB:CC:DD:EE:01", false));
        assertFalse(MMKV.defaultMMKV().decodeBool("ignore-AA:BB:CC:DD:EE:02", false));
    }

    /**
     * setup takes the WebActivity through create, start and resume with the captured intent; the
     * controller is kept in started, the list ScreenTest also adds to.
     */
    private WebActivity openWeb(Intent intent) {
        ActivityController<WebActivity> controller =
                Robolectric.buildActivity(WebActivity.class, intent);
        started.add(controller);
        return controller.setup().get();
    }

    @Test
    public void menuPagesAndWebActivity() {
        MainActivity activity = startMain();
        clickMenu(activity, R.id.mLimitRule);
        WebActivity rule = openWeb(shadowOf(activity).getNextStartedActivity());
        assertEquals("限行规则", title(rule));
        // The rule page is loaded as data, not from a URL, and is expected to contain 开四停四.
        assertTrue(shadowOf((WebView) rule.findViewById(R.id.vWeb)).getLastLoadData().data.contains("开四停四"));
        clickMenu(activity, R.id.mUserGuide);
        assertEquals("使用说明", title(openWeb(shadowOf(activity).getNextStartedActivity())));

        WebActivity.showThis(activity, "https://example.com/rule", null, null);
        WebActivity page = openWeb(shadowOf(activity).getNextStartedActivity());
        WebView web = page.findViewById(R.id.vWeb);
        assertEquals("https://example.com/rule", shadowOf(web).getLastLoadedUrl());
        // A title fed through the WebChromeClient is expected to become the action bar title.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "页面标题");
        assertEquals("页面标题", title(page));

        // With a null first argument the page is expected to load nothing and toast 网址不能为空.
        WebActivity.showThis(activity, null, null, "空");
        openWeb(shadowOf(activity).getNextStartedActivity());
        assertEquals("网址不能为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPermissionsOfferAgainOrExit() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH);
        MainActivity activity = startMain();
        String[] asked = {Manifest.permission.BLUETOOTH};
        int[] refused = {PackageManager.PERMISSION_DENIED};
        // Answers request 100 with BLUETOOTH refused, which is expected to open the explanation
        // dialog.
        activity.onRequestPermissionsResult(100, asked, refused);
        assertEquals("您需要同意使用以下权限,否则程序将不能正常工作", message(dialog()));
        // The negative button asks again for exactly the refused permissions.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(asked), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        activity.onRequestPermissionsResult(100, asked, refused);
        // The positive button on the repeated dialog finishes the activity.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        // reset drops the latest dialog, so assertNull below shows that a granted result opens
        // none.
        ShadowAlertDialog.reset();
        activity.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Day d of the month that lies the given number of months from now. */
    static long dayIn(int months, int d) {
        // Adding months first and then setting the day keeps days 1–28 in that month: dayIn(2, 17)
        // is the 17th two months ahead, dayIn(-2, 1) the 1st two months back.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, months);
        calendar.set(Calendar.DAY_OF_MONTH, d);
        return Utils.getZeroClock(calendar.getTime()).getTime();
    }

    static void assertMarks(MainActivity activity, String... marks) throws Exception {
        for (int d = 1; d <= marks.length; d++) {
            // An empty mark expects the bare day number, any other day + newline + mark: marks[4]
            // = 违规 gives 5\n违规.
            String expected = marks[d - 1].isEmpty() ? String.valueOf(d) : d + "\n" + marks[d - 1];
            int day = d;
            waitUntil(expected, () -> expected.equals(cell(activity, day).getText().toString()));
        }
    }

    @Test
    public void streakRules() throws Exception {
        DBHelper db = new DBHelper(app);
        // Days 1–5 form a five-day streak, day 7 drives again after one idle day, and days 16–17
        // come after a long gap; day 17 is also the exception day 展会.
        for (int d : new int[]{1, 2, 3, 4, 5, 7, 16, 17}) {
            db.replaceTravelRecord(dayIn(2, d), DBHelper.TRAVEL_ON);
        }
        db.setExceptionDay(dayIn(2, 17), "展会");
        // Two months back, four driving days and nothing after them, to check that past rest days
        // stay unmarked.
        for (int d = 1; d <= 4; d++) {
            db.replaceTravelRecord(dayIn(-2, d), DBHelper.TRAVEL_ON);
        }
        MainActivity activity = startMain();
        // Reaches the month dayIn(2, …) wrote to. Trace: 1–4 行驶, 5 违规, 6 限行, 7 driving again 违规,
        // 8–10 限行 (four rest days with 6), 11–15 blank, 16 行驶 anew, 17 展会, 18–19 blank.
        activity.findViewById(R.id.vNext).performClick();
        activity.findViewById(R.id.vNext).performClick();
        // fifth day of a streak is a violation, rest days stop after four, four idle days end the streak
        assertMarks(activity, "行驶", "行驶", "行驶", "行驶", "违规", "限行", "违规", "限行", "限行", "限行",
                "", "", "", "", "", "行驶", "展会", "", "");
        for (int i = 0; i < 4; i++) {
            // Four clicks back from two months ahead reach the month dayIn(-2, …) wrote to, where
            // days 5–9 after its four-day streak must stay blank.
            activity.findViewById(R.id.vPreMonth).performClick();
        }
        // rest days in the past are not marked
        assertMarks(activity, "行驶", "行驶", "行驶", "行驶", "", "", "", "", "");
    }
}
