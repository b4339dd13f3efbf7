/*
 * Shows a month calendar above an AMap map and marks each day with a driving state worked out from
 * stored travel records and user-set exception days. Whenever the shown month changes, setMonth
 * stores it and refreshCalendar reloads exceptionDay and travels on a background thread. getTravel
 * rebuilds the day marks there, and setSchemeDay applies them on the main thread. Tapping a day
 * opens a dialog chosen by that day's state, and each answer writes to DBHelper and then refreshes
 * the same month. At start the activity also requests permissions, draws the restricted and
 * exception regions for KstsMonitor, starts GpsService and asks for a password whenever RxBus
 * reports a Bluetooth device that has not been ignored.
 */
package com.pelsavel.ksts;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarLayout;
import com.haibin.calendarview.CalendarView;
import com.tencent.mmkv.MMKV;
import com.pelsavel.common.PointD;
import com.pelsavel.common.RxBus;
import com.pelsavel.common.Utils;
import com.pelsavel.common.VBaseActivity;
import com.pelsavel.ksts.data.BluetoothFoundEvent;
import com.pelsavel.ksts.data.DBHelper;
import com.pelsavel.ksts.data.EventBleFind;
import com.pelsavel.ksts.data.LatLon;
import com.pelsavel.ksts.data.LimitRegionData;
import com.pelsavel.ksts.data.TravelBean;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own listener for calendar day clicks and month paging; the year and out-of-range
 * callbacks do nothing.
 */
public class MainActivity extends VBaseActivity implements
        CalendarView.OnCalendarSelectListener,
        CalendarView.OnYearChangeListener, CalendarView.OnMonthChangeListener {


    private CalendarLayout calendarLayout;
    private CalendarView calendarView;
    private MapView vMap;
    private AMap aMap;
    private ImageView vPreMonth;
    private TextView vMonth;
    private ImageView vNext;
    private DBHelper dbHelper;
    //异常天
    private Map<Long, String> exceptionDay = new HashMap<>();
    /**
     * Day marks from the last getTravel run, keyed by the day's millisecond value; it stays null
     * until the first refresh finishes, and onCalendarSelect reads it to choose a dialog.
     */
    private Map<Long, TravelBean> travels;
    /**
     * java.util.Calendar months run 0 to 11 while the calendar library's run 1 to 12, hence the
     * +1, so a 0-based month 2 becomes month 3. The day is read through Utils.getGMT8, so the mark
     * lands on the day as seen in that calendar.
     */
    private Calendar getSchemeCalendar(Date date, int color, String text) {
        Calendar calendar = new Calendar();
        java.util.Calendar d = Utils.getGMT8(date);
        calendar.setYear(d.get(java.util.Calendar.YEAR));
        calendar.setMonth(d.get(java.util.Calendar.MONTH) + 1);
        calendar.setDay(d.get(java.util.Calendar.DAY_OF_MONTH));
        calendar.setSchemeColor(color);
        calendar.setScheme(text);
        return calendar;
    }

    /**
     * The displayed month, written only by setMonth; every dialog refreshes with these so the view
     * stays on the month the user is looking at.
     */
    private int showYear;
    private int showMonth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MapView must receive the activity's lifecycle calls, so this one and onResume, onPause,
        // onDestroy and onSaveInstanceState each forward right after super. View fields are used
        // from here on, so bindView must have assigned them by this point.
        vMap.onCreate(savedInstanceState);
        // dbHelper must exist before setMonth, because setMonth starts refreshCalendar, whose
        // background steps query it.
        dbHelper = new DBHelper(this);
        requestPermission();
        // Draws the current month once before the listeners attach; later months arrive through
        // onMonthChange.
        setMonth(calendarView.getCurYear(), calendarView.getCurMonth());
        calendarView.setOnCalendarSelectListener(this);
        calendarView.setOnYearChangeListener(this);
        calendarView.setOnMonthChangeListener(this);
        //地图初始化
        initAmap();
        //初始化限行区域
        loadRegion();
        //初始化蓝牙
        initBle();
        initView();
        //检查蓝牙
        checkBluetooth();
        //监听屏幕开关
        final ScreenManager screenManager = ScreenManager.getInstance(this);
        // On screen off ScreenManager's startActivity is called, and on screen on its
        // finishActivity is called.
        ScreenBroadcastListener listener = new ScreenBroadcastListener(this);
        listener.registerListener(new ScreenBroadcastListener.ScreenStateListener() {
            @Override
            public void onScreenOn() {
                screenManager.finishActivity();
            }

            @Override
            public void onScreenOff() {
                screenManager.startActivity();
            }
        });
    }

    private void initView() {
        // These clicks only drive calendarView; the title text and the day data update later
        // through onMonthChange.
        vPreMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarView.scrollToPre(true);
            }
        });
        vNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarView.scrollToNext(true);
            }
        });
        vMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the year picker at the calendar's current year rather than at showYear.
                calendarView.showYearSelectLayout(calendarView.getCurYear());
            }
        });
    }

    private void initAmap() {
        aMap = vMap.getMap();
        MyLocationStyle myLocationStyle;
        myLocationStyle = new MyLocationStyle();
        // The location dot refreshes every 2000 ms; the style is set before the location layer and
        // its button are enabled.
        myLocationStyle.interval(2000);
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        aMap.setMyLocationEnabled(true);
    }

    private void initBle() {
        // startService on a service that is already running only delivers another start to it, so
        // recreating the activity does not start a second copy.
        Intent intent = new Intent(this, GpsService.class);
        startService(intent);
        // The subscription goes through addSubscribe. Every EventBleFind posted on RxBus passes
        // the filter below and then opens a dialog on the main thread.
        addSubscribe(RxBus.get().toObservable(EventBleFind.class)
                .filter(new Predicate<EventBleFind>() {
                    @Override
                    public boolean test(EventBleFind eventBleFind) throws Exception {
                        // A device whose "ignore-" plus MAC key is true in the default MMKV store
                        // is dropped before any dialog appears. A missing key reads as false, so
                        // unknown devices pass.
                        return !MMKV.defaultMMKV().decodeBool("ignore-" + eventBleFind.getDevice().getMac(), false);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<EventBleFind>() {
                    @Override
                    public void accept(final EventBleFind eventBleFind) throws Exception {
                        // The dialog body is inflated without a parent because AlertDialog
                        // supplies its own container through setView.
                        View content = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_input_pwd, null);
                        TextView message = content.findViewById(R.id.vMessage);
                        message.setText("请输入验证密码");
                        final EditText editText = content.findViewById(R.id.vEdit);
                        new AlertDialog.Builder(MainActivity.this)
                                .setView(content)
                                .setNegativeButton("确定", new DialogInterface
                                        .OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String pwd = editText.getText().toString().trim();
                                        // A matching password stores "ble-" plus the MAC as true
                                        // and posts BluetoothFoundEvent(true). A wrong password
                                        // only shows a toast and stores nothing, so the device is
                                        // not remembered.
                                        if (pwd.equals("Ksts985")) {
                                            MMKV.defaultMMKV().encode("ble-" + eventBleFind.getDevice().getMac(), true);
                                            RxBus.get().post(new BluetoothFoundEvent(true));
                                        } else {
                                            showToast("密码错误", 1);
                                        }
                                    }
                                })
                                .setPositiveButton("取消", new DialogInterface
                                        .OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setNeutralButton("忽略此蓝牙", new DialogInterface
                                        .OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Stores the "ignore-" key that the filter above checks,
                                        // so later events for this MAC never open the dialog; the
                                        // clear cache menu item wipes these keys.
                                        MMKV.defaultMMKV().encode("ignore-" + eventBleFind.getDevice().getMac(), true);
                                    }
                                })
                                .create().show();
                    }
                }));
    }

    private void requestPermission() {
        // Collects only the permissions that are not yet granted and requests them in one call
        // with code 100, which onRequestPermissionsResult matches. A missing storage write
        // permission also adds the read permission.
        List<String> permissions = new ArrayList<>(10);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.BLUETOOTH);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
        }
        // If everything is already granted, no request is made and onRequestPermissionsResult is
        // not called for it.
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 100);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-checks the real grant state instead of reading grantResults, so permissions refused
        // earlier count too. While any remain missing, the dialog either asks again with code 100,
        // which loops back here, or finishes the activity.
        if (requestCode == 100) {
            final List<String> remindPermissions = new ArrayList<>(10);
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                remindPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                remindPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                remindPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                remindPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                remindPermissions.add(Manifest.permission.BLUETOOTH);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                remindPermissions.add(Manifest.permission.BLUETOOTH_ADMIN);
            }
            if (!remindPermissions.isEmpty()) {
                new AlertDialog.Builder(this)
                        .setMessage("您需要同意使用以下权限,否则程序将不能正常工作")
                        .setNegativeButton("同意", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                String[] arrs = remindPermissions.toArray(new String[0]);
                                ActivityCompat.requestPermissions(MainActivity.this, arrs, 100);
                            }
                        })
                        .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                MainActivity.this.finish();
                            }
                        })
                        .create()
                        .show();
            }

        }
    }

    /**
     * Turns the adapter on without asking the user; the toast is shown right after enable() is
     * called, not when the adapter reports that it is on.
     */
    private void checkBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //打开蓝牙
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
            showToast("蓝牙已打开");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        vMap.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        vMap.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        vMap.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        vMap.onSaveInstanceState(outState);
    }

    /**
     * Runs two independent loads, each reading on an io thread and building map polygons only
     * after switching to the main thread; neither waits for the other.
     */
    private void loadRegion() {
        addSubscribe(Observable.just(1)
                .subscribeOn(Schedulers.io())
                .map(new Function<Integer, List<List<LatLng>>>() {
                    @Override
                    public List<List<LatLng>> apply(Integer integer) throws Exception {
                        return LimitRegionData.getRegion();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<List<LatLng>>>() {
                    @Override
                    public void accept(List<List<LatLng>> polygons) throws Exception {
                        // Each region is kept twice: as PointD lists (latitude first, then
                        // longitude) for setLimitEdge and as drawn polygons for setLimitRegion.
                        // Both lists are filled in the same loop, so index i refers to the same
                        // region in each.
                        List<List<PointD>> limitEdge = new ArrayList<>();
                        List<Polygon> regions = new ArrayList<>(polygons.size());
                        for (List<LatLng> polygon : polygons) {
                            List<PointD> edge = new ArrayList<>(polygon.size());
                            for (LatLng latLng : polygon) {
                                edge.add(new PointD(latLng.latitude, latLng.longitude));
                            }
                            limitEdge.add(edge);
                            regions.add(getPolygon(aMap, polygon, true));
                        }
                        KstsMonitor.getDefault().setLimitEdge(limitEdge);
                        KstsMonitor.getDefault().setLimitRegion(regions);
                    }
                }));
        addSubscribe(Observable.just(1)
                .subscribeOn(Schedulers.io())
                .map(new Function<Integer, Map<Integer,List<LatLon>>>() {
                    @Override
                    public Map<Integer,List<LatLon>> apply(Integer integer) throws Exception {
                        return dbHelper.getExceptionRegion();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Map<Integer,List<LatLon>>>() {
                    @Override
                    public void accept(Map<Integer,List<LatLon>> polygons) throws Exception {
                        // Only the values of the id-keyed map are drawn and the ids are dropped,
                        // so the polygon order follows the map's iteration order.
                        Collection<List<LatLon>> edges = polygons.values();
                        List<Polygon> regions = new ArrayList<>(polygons.size());
                        for (List<LatLon> polygon : edges) {
                            regions.add(getPolygonLatLon(aMap, polygon, true));
                        }
                        KstsMonitor.getDefault().setExceptionRegion(regions);
                    }
                }));
    }


    /**
     * Replaces the whole map with what DBHelper returns for the window. refreshCalendar calls this
     * in its background step before getTravel, which reads the new map.
     */
    public void loadExceptionDay(long from, long to) {
        exceptionDay = dbHelper.getExceptionDay(from, to);
    }

    //设置标记日
    public void setSchemeDay(Map<String, Calendar> schemeMap) {
        // Copies the input so the caller's map is not changed. Exception days are put after the
        // travel marks, so a day that has both keeps the exception mark when their toString keys
        // match. A null or empty tag shows the default label instead.
        Map<String, Calendar> map = new HashMap<>(schemeMap);
        for (Map.Entry<Long, String> entry : exceptionDay.entrySet()) {
            Date date = new Date(entry.getKey());
            String tagText = entry.getValue();
            Calendar calendar = getSchemeCalendar(date, 0xFF2EA603, tagText == null || tagText.isEmpty() ? "不限" : tagText);
            map.put(calendar.toString(), calendar);
        }
        calendarView.setSchemeDate(map);
    }

    /**
     * Converts each LatLon to an AMap LatLng in the same order and draws it with AMap's default
     * polygon style; the returned Polygon lets callers change or remove it later.
     */
    public Polygon getPolygonLatLon(AMap aMap, List<LatLon> edge, boolean visible) {
        PolygonOptions polygonOptions = new PolygonOptions();
        for (LatLon latLng : edge) {
            polygonOptions.add(new LatLng(latLng.getLatitude(), latLng.getLongitude()));
        }
        polygonOptions.visible(visible);
        return aMap.addPolygon(polygonOptions);
    }

    public Polygon getPolygon(AMap aMap, List<LatLng> edge, boolean visible) {
        PolygonOptions polygonOptions = new PolygonOptions();
        for (LatLng l : edge) {
            polygonOptions.add(l);
        }
        // A fill colour of 0 is fully transparent in ARGB, so only the outline of a restricted
        // region is visible on the map.
        polygonOptions.strokeWidth(3)
                .strokeColor(0xFF030679)
                .fillColor(0);
        polygonOptions.visible(visible);
        return aMap.addPolygon(polygonOptions);
    }

    private void refreshCalendar(final int year, final int month) {
        // Three map steps run in order on the single background thread: reload exception days,
        // build the day list, then turn it into calendar marks. Refreshes therefore finish in the
        // order they were started, so the last month asked for is the one shown. Only the final
        // setSchemeDay runs on the main thread, and any error goes to showError.
        addSubscribe(Observable.just(1).subscribeOn(Schedulers.single())
                .map(new Function<Integer, Integer>() {
                    @Override
                    public Integer apply(Integer integer) throws Exception {
                        java.util.Calendar calendar = java.util.Calendar.getInstance();
                        // Day 0 rolls back to the last day of the previous month and keeps the
                        // current time of day. For month 3, set(year, 2, 0) gives the last day of
                        // month 2; from is 10 days before that and to is 41 days after, which
                        // covers getTravel's 40-day window.
                        calendar.set(year, month - 1, 0);
                        long to = calendar.getTimeInMillis();
                        long from = to - 86400000L * 10;
                        to += 86400000L * 41;
                        // Must come before the getTravel step, because getTravel reads
                        // exceptionDay to decide which days are restricted.
                        loadExceptionDay(from, to);
                        return integer;
                    }
                })
                .map(new Function<Integer, List<TravelBean>>() {
                    @Override
                    public List<TravelBean> apply(Integer integer) throws Exception {
                        return getTravel(year, month);
                    }
                })
                .map(new Function<List<TravelBean>, Map<String, Calendar>>() {
                    @Override
                    public Map<String, Calendar> apply(List<TravelBean> travelBeans) throws Exception {
                        // State 1 is marked as driving, 3 as a violation and 4 as restricted.
                        // getTravel never emits any other state, so every entry gets a mark, and
                        // mapTemp keys each bean by its date for onCalendarSelect.
                        Map<Long, TravelBean> mapTemp = new HashMap<>(travelBeans.size());
                        Map<String, Calendar> map = new HashMap<>();
                        for (TravelBean bean : travelBeans) {
                            if (bean.getState() == DBHelper.TRAVEL_ON) {
                                Calendar calendar = getSchemeCalendar(bean.getDate(), 0xFFDA9328, "行驶");
                                map.put(calendar.toString(), calendar);
                            } else if (bean.getState() == DBHelper.TRAVEL_OUT) {
                                Calendar calendar = getSchemeCalendar(bean.getDate(), 0xFF818189, "违规");
                                map.put(calendar.toString(), calendar);
                            } else if (bean.getState() == DBHelper.TRAVEL_LIMIT) {
                                Calendar calendar = getSchemeCalendar(bean.getDate(), 0xFFB6174D, "限行");
                                map.put(calendar.toString(), calendar);
                            }
                            mapTemp.put(bean.getDate().getTime(), bean);
                        }
                        // The field is swapped as a whole map here on the background thread; it
                        // is not updated entry by entry.
                        travels = mapTemp;
                        return map;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Map<String, Calendar>>() {
                    @Override
                    public void accept(Map<String, Calendar> map) throws Exception {
                        setSchemeDay(map);

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showError(throwable);
                    }
                }));
    }


    /**
     * Returns the last day of the month at the current time of day. getTravel uses it as the upper
     * bound for findTravelRecord, so days after it load no record and count as not driven.
     */
    private Date monthEnd(int year, int month) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // Day 1 first, so that today's 29th to 31st can't roll a shorter month into the next.
        calendar.set(java.util.Calendar.DATE, 1);
        calendar.set(java.util.Calendar.YEAR, year);
        calendar.set(java.util.Calendar.MONTH, month - 1);
        calendar.set(java.util.Calendar.DATE, calendar.getActualMaximum(java.util.Calendar.DATE));
        return calendar.getTime();
    }

    @Override
    protected void bindView() {
        // Every view field is looked up here; the rest of the class uses them without null checks.
        calendarLayout = findViewById(R.id.calendarLayout);
        calendarView = findViewById(R.id.calendarView);
        vMap = findViewById(R.id.vMap);
        vPreMonth = findViewById(R.id.vPreMonth);
        vMonth = findViewById(R.id.vMonth);
        vNext = findViewById(R.id.vNext);
    }


    @Override
    protected boolean canBack() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item breaks out of the switch and still reaches
        // super.onOptionsItemSelected.
        switch (item.getItemId()) {
            case R.id.mClearCache:
                new AlertDialog.Builder(this)
                        .setTitle("清除提示:")
                        .setMessage("清除缓存后,已经记录的蓝牙设备和已经忽略的蓝牙设备记录都会被清除,需要重新添加.是否继续清除")
                        .setCancelable(true)
                        .setNegativeButton(R.string.yes, new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // clearAll empties the entire default MMKV store, both the "ble-"
                                // and the "ignore-" keys written in initBle, so every device will
                                // prompt again.
                                MMKV.defaultMMKV().clearAll();
                            }
                        })
                        .setPositiveButton(R.string.no, new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .create().show();
                break;
            case R.id.mLimitRule:
                // The rule text is passed as inline HTML together with the page title for
                // WebActivity to show.
                WebActivity.showThis(this,null,"<h2 id=\"-font-size-9-font-\"><font size=9>普通日子(工作日及周末)实行开四停四</font></h2>\n"
                        +"<font size=8>非广州市籍中小客车驶入广州市中心区施行“开四停四”管理措施，即驶入管控区域连续行驶时间最长不得超过4天，再次驶入须间隔4天以上。\n"
                        +"</font>\n"
                        + "\n"
                        + "<h2 id=\"-font-size-9-font-\"><font size=9>特定日子不受限制</font></h2>\n"
                        + "<font size=8>法定节日、召开中国共产 党广东省代表大会、中国共产 党广东省委员会全体会议、省人大会议、省政协会议和广交会期间不实施“开四停四”措施，非广州市籍中小客车在管控区域内可正常通行，无论行驶或停驶，均按停驶时间计算。\n"
                        + "</font>","限行规则");
                break;
            case R.id.mUserGuide:
                WebActivity.showThis(this,null,"<h2><font size=9>使用说明</font></h1>\n"
                        + "\n"
                        + "<hr/>\n"
                        + "\n"
                        + "<ol><font size=8><li>请关注微信公众号example_account,咨询购买硬件设备</li></font>"
                        + "<font size=8><li>购买蓝牙车载设备接入汽车电源,当汽车启动后,蓝牙设备通电开启</li></font>"
                        + "<font size=8><li>打开App, App会自动扫描蓝牙设备,扫描到指定设备时,会有声音和震动提醒,此时打开手机定位.如果车辆进入限行区域,会自动记录,并自动计算.</li></font>"
                        + "<font size=8><li>如果当天限行,App会自动发出通知提醒</li></font>"
                        + "<font size=8><li>用户可以手动指定某天行驶和未行驶.</li></font>"
                        + "<font size=8><li>清除缓存功能,可以清除所有缓存的蓝牙设备信息,如果您误操作添加了设备或者更换了设备,可以使用此功能.</li></font>"
                        + "</ol>","使用说明");
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onCalendarOutOfRange(Calendar calendar) {

    }

    @Override
    public void onCalendarSelect(Calendar calendar, boolean isClick) {
        // Only user clicks open a dialog; selections made by the calendar itself, with isClick
        // false, are ignored.
        if (isClick) {
            // The clicked day is reduced to midnight with Utils.getZeroClock so it matches the
            // keys of travels and exceptionDay and can be compared with today.
            long time = Utils.getZeroClock(new Date(calendar.getTimeInMillis())).getTime();
            // A day with no entry in travels is treated as state 2, not driven, because getTravel
            // only emits states 1, 3 and 4.
            int type = DBHelper.TRAVEL_OFF;
            long today = Utils.getZeroClock(new Date()).getTime();
            if (travels != null) {
                TravelBean bean = travels.get(time);
                if (bean != null) {
                    type = bean.getState();
                }
            }
            // A driving or violation day asks whether to mark it as not driven. An unmarked day
            // asks about restriction if it is in the future, opens the today dialog if it is
            // today, and otherwise asks whether the car was driven. A restricted day asks about
            // restriction. Any other value opens nothing.
            switch (type) {
                case DBHelper.TRAVEL_ON:
                case DBHelper.TRAVEL_OUT:
                    showTravelDayState(calendar, time);
                    break;
                case DBHelper.TRAVEL_OFF:
                    if (time > today) {
                        showFutureDayState(calendar, time);
                    } else if (time == today) {
                        showTodayState(calendar, time);
                    } else {
                        showNotTravelDayState(calendar, time);
                    }
                    break;
                case DBHelper.TRAVEL_LIMIT:
                    showFutureDayState(calendar, time);
                    break;
            }
        }
    }

    private void showTodayState(final Calendar calendar, final long time) {
        final boolean isExceptionDay;
        String todayState;
        // A key in exceptionDay means the user marked the day as not restricted; the neutral
        // button toggles that. A present key is deleted, restoring restriction, and a missing key
        // is added with an empty tag.
        if (exceptionDay.containsKey(time)) {
            isExceptionDay = true;
            todayState = "今日限行";

        }else {
            todayState = "今日不限行";
            isExceptionDay = false;
        }
        new AlertDialog.Builder(this)
                .setMessage(String.format("今天是否开车进入了限行区域?", calendar.getMonth(), calendar.getDay()))
                .setCancelable(true)
                .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Yes records today as driven with state 1, replacing any existing record,
                        // and then reloads the displayed month.
                        dbHelper.replaceTravelRecord(time, DBHelper.TRAVEL_ON);
                        refreshCalendar(showYear, showMonth);
                    }
                })
                .setNeutralButton(todayState, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (isExceptionDay) {
                            //设置为限行
                            dbHelper.deleteExceptionDay(time);
                            exceptionDay.remove(time);
                        } else {
                            //设置为不限行
                            dbHelper.setExceptionDay(time,"");
                            exceptionDay.put(time, "");
                        }
                        refreshCalendar(showYear, showMonth);
                    }
                })
                .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .create().show();
    }

    /**
     * Yes removes the exception so getTravel may mark the day restricted again; no stores an
     * exception with an empty tag, which shows the default label. Both change the database and the
     * in-memory map, and the refresh then reloads the map from the database.
     */
    private void showFutureDayState(final Calendar calendar, final long time) {
        new AlertDialog.Builder(this)
                .setMessage(String.format("%d月%d日是否限行?", calendar.getMonth(), calendar.getDay()))
                .setCancelable(true)
                .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //设置为限行
                        dbHelper.deleteExceptionDay(time);
                        exceptionDay.remove(time);
                        refreshCalendar(showYear, showMonth);
                    }
                })
                .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //设置为不限行
                        dbHelper.setExceptionDay(time,"");
                        exceptionDay.put(time, "");
                        refreshCalendar(showYear, showMonth);
                    }
                })
                .create().show();

    }

    /**
     * Yes replaces the day's record with state 2, so the next refresh treats it as not driven.
     */
    private void showTravelDayState(final Calendar calendar, final long time) {
        new AlertDialog.Builder(this)
                .setMessage(String.format("%d月%d日是否不限行或没进入限行区域", calendar.getMonth(), calendar.getDay()))
                .setCancelable(true)
                .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dbHelper.replaceTravelRecord(time, DBHelper.TRAVEL_OFF);
                        refreshCalendar(showYear, showMonth);
                    }
                })
                .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .create().show();
    }

    /**
     * Yes replaces the day's record with state 1, so the next refresh counts it as a driving day.
     */
    private void showNotTravelDayState(final Calendar calendar, final long time) {
        new AlertDialog.Builder(this)
                .setMessage(String.format("%d月%d日是否开车进入限行区域", calendar.getMonth(), calendar.getDay()))
                .setCancelable(true)
                .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dbHelper.replaceTravelRecord(time, DBHelper.TRAVEL_ON);
                        refreshCalendar(showYear, showMonth);
                    }
                })
                .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .create().show();
    }

    @Override
    public void onYearChange(int year) {

    }

    /**
     * Notification id 1 means each call replaces the previous notification. Tapping it opens
     * MainActivity through a one-shot PendingIntent with request code 0, and auto-cancel removes
     * it on tap.
     */
    public void sendNotification(String ticker, String title, String content) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setTicker(ticker);
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        builder.setLargeIcon(largeIcon);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setAutoCancel(true);
        Intent resultIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent,
                PendingIntent.FLAG_ONE_SHOT);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        manager.notify(1, notification);
    }

    /**
     * Walks 40 consecutive midnights and rebuilds each day's state from the driving records and
     * exceptionDay. Driving days become 1, or 3 once the current streak has lasted 4 days. Idle
     * days from today on that directly follow a streak become 4.
     */
    private List<TravelBean> getTravel(int year, int month) {
        //计算开始时间
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // For month 3 after a 28-day month 2, day 0 is day 28 of month 2 and the -4 moves back to
        // day 24. The 40-day walk then runs from day 24 of month 2 to day 4 of month 4.
        calendar.set(year, month - 1, 0);
        calendar.add(java.util.Calendar.DAY_OF_MONTH, -4);
        Date start = Utils.getZeroClock(calendar.getTime());
        long from = start.getTime();
        Date end = monthEnd(year, month);
        //当月往前5天,往后一个月
        //真正的行驶数据
        Map<Long, TravelBean> beans = dbHelper.findTravelRecord(from, end.getTime());
        List<TravelBean> travel = new ArrayList<>();
        // cur advances by exactly 86400000 ms from midnight, so beans.get(cur) only finds records
        // stored under those same midnight values.
        long cur = start.getTime();
        long todayZeroClock = Utils.getZeroClock(new Date()).getTime();
        //进入限行区域第一天的时间
        long limitFirstDayTime = 0L;
        //限行区域最后一天时间
        long lastTravelTime = 0L;
        //连续未行驶时间
        int days = 0;
        //开四停四后不限行天数
        int exceptionLimitDays = 0;
        for (int i = 0; i < 40; i++) {
            TravelBean bean = beans.get(cur);
            //异常天优先处理
            if (exceptionDay.containsKey(cur) || bean == null || bean.getState() == DBHelper.TRAVEL_OFF) {
                //当前日期大于等于今天才处理,以前的时间不处理
                if (cur >= todayZeroClock) {
                    //不超过4个不限天
                    if (exceptionLimitDays < 4) {
                        //第一天进入限行区域大于等于四天日期并且当前日期到结束日期的前四天
                        if (cur - limitFirstDayTime >= 4 * 86400000L
                                && cur - lastTravelTime <= 4 * 86400000L
                                //并且异常天中未设置为限行
                                && !exceptionDay.containsKey(cur)) {
                            travel.add(new TravelBean(new Date(cur), DBHelper.TRAVEL_LIMIT));
                            // This counter is never reset inside the loop, so one call emits at
                            // most four restricted days in total.
                            exceptionLimitDays++;
                        }
                    }
                }
                // days counts consecutive idle days. Reaching 4 clears the streak, so the next
                // driving day starts a new streak at state 1.
                days++;
                //超过四天清空第一次进入限行的信息
                if (days >= 4) {
                    limitFirstDayTime = 0;
                    lastTravelTime = 0;
                }
            } else {
                // A copy is made so the database bean keeps its state. Fewer than 4 idle days do
                // not end a streak: driving on d, idle on d+1 to d+3 and driving on d+4 gives cur
                // minus the first day of exactly 4 days, so d+4 becomes 3.
                TravelBean copy = new TravelBean(bean.getDate(), bean.getState());
                //当前日期距离第一次进入限行时间大于等于4天
                if (limitFirstDayTime != 0 && cur - limitFirstDayTime >= 4 * 86400000L) {
                    copy.setState(DBHelper.TRAVEL_OUT);
                } else {
                    copy.setState(DBHelper.TRAVEL_ON);
                }
                //设置第一次有效限行时间,只有当前为0的时候才设置,否则为上一次设置的值
                if (limitFirstDayTime == 0) {
                    limitFirstDayTime = cur;
                }
                travel.add(copy);
                // Remembers the last driving day for the restricted-day test and restarts the idle
                // count.
                lastTravelTime = cur;
                days = 0;
            }
            cur += 86400000L;
        }
        return travel;
    }

    @Override
    public void onMonthChange(int year, int month) {
        // Paging or swiping the calendar arrives here and follows the same path as the first load.
        setMonth(year, month);
    }

    /**
     * Stores the month for the dialogs, updates the title text and starts an asynchronous reload;
     * the marks appear once refreshCalendar's chain completes.
     */
    private void setMonth(int year, int month) {
        showYear = year;
        showMonth = month;
        vMonth.setText(String.format("%d年%d月", year, month));
        refreshCalendar(year, month);
    }
}
