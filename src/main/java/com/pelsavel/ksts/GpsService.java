/*
 * Runs as a foreground service that an alarm it sets restarts every minute; each start turns
 * Bluetooth on, scans for a BLE tag and holds a partial wake lock. Scan results go out as
 * BluetoothFoundEvent on RxBus, and the service's subscription starts or stops GPS location on
 * them, with sound, vibration and a notification. The fetching flag, read by the scan callback and
 * set by that subscription, keeps repeated scans from restarting or re-stopping location. GPS
 * fixes are stored and passed to KstsMonitor, and the first start of each day checks travel
 * records for a limit warning.
 */
package com.pelsavel.ksts;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.tencent.mmkv.MMKV;
import com.pelsavel.common.Logger;
import com.pelsavel.common.RxBus;
import com.pelsavel.common.SoundUtils;
import com.pelsavel.common.Utils;
import com.pelsavel.common.VBaseService;
import com.pelsavel.ksts.data.BluetoothFoundEvent;
import com.pelsavel.ksts.data.DBHelper;
import com.pelsavel.ksts.data.EventBleFind;
import com.pelsavel.ksts.data.GpsDbHelper;
import com.pelsavel.ksts.data.TravelBean;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class GpsService extends VBaseService {

    private static final String NOTICE_CHANNEL_ID = "KSTS";
    private static final String TAG = "BluetoothFindService";
    /**
     * Client of the current location session: amapLocation creates it and stopLocation nulls it,
     * so it is non-null only while fetching is true.
     */
    private AMapLocationClient mlocationClient;
    private DBHelper dbHelper;
    private GpsDbHelper gpsDbHelper;
    /**
     * Makes sendNotice run only on the first onStartCommand of this service instance.
     */
    private boolean isLive=false;
    /**
     * True from a found event until a not-found event or onDestroy; only the main-thread event
     * handler and onDestroy change it.
     */
    private boolean fetching;

    /**
     * Sorts scan hits. A bound iPark tag or any k4t4 tag counts as found, and an unbound iPark is
     * posted as EventBleFind. Both events are posted only while location is off, so the scans that
     * repeat every minute don't restart it.
     */
    private BleScanCallback callback= new BleScanCallback() {

        // Whether the current scan saw a qualifying tag; reset when each scan starts.
        private boolean find;

        // Runs when the 10-second scan ends. A miss while idle frees the wake lock taken in
        // onStartCommand. A miss while location runs posts not-found, and its handler stops
        // location and frees the lock. A hit leaves the lock held.
        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
            Logger.i(TAG,"onScanFinished count:"+scanResultList.size());
            if(!find){
                if(!fetching){
                    wakeLock.release();
                }else{
                    RxBus.get().post(new BluetoothFoundEvent(false));
                    Logger.i("not found ble");
                }
            }
        }

        @Override
        public void onScanStarted(boolean success) {
            Logger.i(TAG,"onScanStarted:"+success);
            find=false;
        }

        @Override
        public void onScanning(BleDevice bleDevice) {
            if(bleDevice.getName()!=null && (bleDevice.getName().trim().equalsIgnoreCase("iPark")|| bleDevice.getName().trim().equalsIgnoreCase("k4t4"))){
                if(bleDevice.getName().trim().equalsIgnoreCase("iPark")){
                    // A tag counts as bound when MMKV holds true under "ble-" plus its MAC; a
                    // missing key reads as false.
                    boolean isBind = MMKV.defaultMMKV().decodeBool("ble-"+bleDevice.getMac(),false);
                    if(isBind){
                        find=true;
                        if(!fetching){
                            RxBus.get().post(new BluetoothFoundEvent(true));
                        }
                        Logger.i("find ble:"+bleDevice.getName());
                    }else{
                        // An unbound tag doesn't set find, so unless another tag matches, the scan
                        // ends as a miss.
                        if(!fetching){
                            RxBus.get().post(new EventBleFind(bleDevice));
                        }
                    }
                }else{
                    find=true;
                    if(!fetching){
                        RxBus.get().post(new BluetoothFoundEvent(true));
                    }
                    Logger.i("find ble:"+bleDevice.getName());
                }
            }
        }
    };
    private long today;
    private PowerManager.WakeLock wakeLock;


    /**
     * Maps a GATT connection onto the same BluetoothFoundEvent stream as scanning: connect success
     * posts found, disconnect posts not-found, and a failed connect posts nothing.
     */
    private void connectBle(BleDevice bleDevice) {
        BleManager.getInstance().connect(bleDevice,new BleGattCallback() {
            @Override
            public void onStartConnect() {

            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {

            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                RxBus.get().post(new BluetoothFoundEvent(true));
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                RxBus.get().post(new BluetoothFoundEvent(false));
            }
        });



    }

    /**
     * Binding isn't supported; the service only runs through start requests.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sets up notifications, databases, the scan timeout and the wake lock before the event
     * subscription and the alarm, so the handler and onStartCommand find them ready.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        initNoticeChannel();
        dbHelper=new DBHelper(this);
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(10 * 1000)//设置扫描的超时时间
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, GpsService.class.getSimpleName());
        // Scans that find the device acquire without releasing, so one release must free the lock.
        wakeLock.setReferenceCounted(false);

        gpsDbHelper=new GpsDbHelper(this);
        // Handles events on the main thread, so fetching is read and written there. Each branch
        // returns early when the state already matches, so a duplicate event does nothing.
        addSubscribe(RxBus.get().toObservable(BluetoothFoundEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BluetoothFoundEvent>() {
                    @Override
                    public void accept(BluetoothFoundEvent event) throws Exception {
                        if (event.isFind()) {
                            if(fetching) return;
                            Logger.i("start location");
                            amapLocation();
                            fetching=true;
                            //播放声音
                            SoundUtils.playSound(GpsService.this, R.raw.connect);
                            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            // The pattern alternates off and on times in ms, and -1 means no
                            // repeat: wait 1 s, buzz 1 s, pause 2 s, buzz 1 s. The disconnect
                            // pattern below uses 0.5 s buzzes.
                            vibrator.vibrate(new long[]{1000,1000, 2000, 1000}, -1);
                            sendNotification("通知","蓝牙已开启","开始运行");
                        } else {
                            if(!fetching) return;
                            Logger.i("stop location");
                            stopLocation();
                            fetching=false;
                            //播放声音
                            SoundUtils.playSound(GpsService.this,R.raw.disconnect);
                            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(new long[]{1000,500, 1000, 500}, -1);

                            sendNotification("通知","蓝牙已断开","停止运行");
                            // Releasing after location stops lets the device sleep until the next
                            // alarm.
                            wakeLock.release();
                        }
                    }
                })
        );
        // The alarm re-sends this intent every 60 s, starting 60 s from now, so onStartCommand
        // runs a new scan each minute. Cancelling the same PendingIntent first stops a second
        // onCreate from adding a second schedule.
        Intent serviceIntent=new Intent(getApplication(), GpsService.class);
        PendingIntent pi=PendingIntent.getService(getApplication(),1,serviceIntent,0);
        AlarmManager am= (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if(am!=null){
            am.cancel(pi);
            am.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+60*1000,60*1000,pi);
        }
    }

    NotificationChannel mChannel;
    /**
     * From API 26 on, notifications need a channel. This one uses "KSTS" as both id and name at
     * high importance, and both notification builders post to it.
     */
    private void initNoticeChannel() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTICE_CHANNEL_ID, NOTICE_CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);

            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.createNotificationChannel(channel);
        }
    }
    /**
     * Moves today to the current midnight and reruns the limit check for it.
     */
    private void onDateChanged() {
        today = Utils.getZeroClock(new Date()).getTime();
        calTodayLimit();
    }


    /**
     * Returns early when today is stored as an exception day. Otherwise it runs todayIsLimit on an
     * IO thread and alerts on the main thread when the result is true. An error ends the check
     * with no alert.
     */
    private void calTodayLimit() {
        // The int product 5*24*3600*1000 = 432,000,000 ms stays within int range.
        Map<Long, String> exceptionDay = dbHelper.getExceptionDay(System.currentTimeMillis() - 5 * 24 * 3600 * 1000, System.currentTimeMillis() + 5 * 24 * 3600 * 1000);
        if(exceptionDay.containsKey(today)) return;
        addSubscribe(Observable.just(1)
                .subscribeOn(Schedulers.io())
                .map(new Function<Integer, Boolean>() {
                    @Override
                    public Boolean apply(Integer integer) throws Exception {
                        return todayIsLimit();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                               @Override
                               public void accept(Boolean limit) throws Exception {
                                   if (limit) {

                                       sendNotification("注意注意!","今天限行","今天限行，请不要驶入限行区域");
                                       SoundUtils.playSound(GpsService.this,R.raw.connect);
                                       Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                       vibrator.vibrate(new long[]{1000,1000, 2000, 1000}, -1);
                                   }
                               }
                           }, new Consumer<Throwable>() {
                               @Override
                               public void accept(Throwable throwable) throws Exception {

                               }
                           }
                ));
    }

    /**
     * Every call uses notification id 1, so a new message replaces the last one; tapping it opens
     * MainActivity and dismisses it.
     */
    public void sendNotification(String ticker, String title, String text) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            builder = new Notification.Builder(this,NOTICE_CHANNEL_ID);
        else
            builder = new Notification.Builder(this);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setTicker(ticker);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setAutoCancel(true);
        //点击跳转
        builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this,MainActivity.class), PendingIntent.FLAG_ONE_SHOT));
        notificationManager.notify(1, builder.build());
    }
    /**
     * Walks 12 midnights from six days ago. A cycle opens at the first run day. From today on, a
     * missing or TRAVEL_OFF day is limited when it lies at least four days after the cycle start
     * and at most four days after the last run, for up to four such days. Four idle days in a row
     * close the cycle. Example: runs on the four days before today put today 4 days after the
     * start and 1 after the last run, so the result is true.
     */
    private boolean todayIsLimit() {
        Date minDate = new Date(System.currentTimeMillis()-6*24*3600*1000L);
        Date start = Utils.getZeroClock(minDate);
        long startTime = start.getTime();
        Date end = Utils.getZeroClock(new Date(System.currentTimeMillis()+6*24*3600*1000L));
        long endTime = end.getTime();
        // Records are looked up by the exact midnight values of cur, so the map keys must be those
        // timestamps.
        Map<Long, TravelBean> map = dbHelper.findTravelRecord(startTime,endTime);
        List<TravelBean> list = new ArrayList<>();
        int addDays = 0;
        int noneRun = 0;
        long preRunDay = 0;
        long firstDay = 0;
        long cur=start.getTime();
        // 345,600,000 ms; the L suffix keeps the product a long.
        final long fourDay = 96 * 3600 * 1000L;
        long todayZero = Utils.getZeroClock(new Date()).getTime();
        // Twelve steps cover today minus six through today plus five.
        for (int i = 0; i < 12; i++) {
            TravelBean travelBean = map.get(cur);
            if (travelBean != null && travelBean.getState()!=DBHelper.TRAVEL_OFF) {
                TravelBean t = new TravelBean(travelBean.getDate(), travelBean.getState());
                // Run days four or more days after the cycle start become TRAVEL_OUT, and earlier
                // ones become TRAVEL_ON.
                if (firstDay != 0 && cur-firstDay>=fourDay) {
                    t.setState(DBHelper.TRAVEL_OUT);
                } else {
                    t.setState(DBHelper.TRAVEL_ON);
                }
                if (firstDay==0) {
                    firstDay = cur;
                }
                list.add(t);
                preRunDay=cur;
                noneRun=0;
            } else {
                //期间今天为跑记录加一条
                if(cur>=todayZero){
                    // With no cycle open, firstDay and preRunDay are 0, so cur minus preRunDay is
                    // far over four days and no limit is marked.
                    if(addDays<4&&(cur-firstDay>=fourDay&&cur-preRunDay<=fourDay)) {
                        list.add(new TravelBean(new Date(cur), DBHelper.TRAVEL_LIMIT));
                        addDays++;
                        // Only a limited today returns true; later limited days are counted but
                        // can't change the result.
                        if(cur==todayZero) return true;
                    }
                }


                noneRun++;
                // Four idle days in a row close the cycle, so the next run day opens a new one.
                if(noneRun>=4){
                    firstDay=0;
                    preRunDay=0;
                }
            }

            // One day is 86,400,000 ms, which stays within int range.
            cur+=24*3600*1000;
        }

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A running location session and the wake lock end with the service.
        if(fetching){
            // The fetching check matters because stopLocation dereferences a client that exists
            // only during a session.
            stopLocation();
            fetching=false;
        }
        wakeLock.release();
        Logger.i("GpsService onDestroy");
    }

    /**
     * Turns the default adapter on when it is off so the scan can run. enable() only requests the
     * change and returns before it is done.
     */
    private void checkBluetooth(){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(!bluetoothAdapter.isEnabled()){
            bluetoothAdapter.enable();
        }
    }

    /**
     * Each start, from the app or the minute alarm, rechecks the date, starts a new scan and takes
     * the wake lock that onScanFinished or the not-found handler releases.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(!isLive){
            sendNotice();
            isLive=true;
        }
        // today starts at 0, so the first start always runs the daily check. After that the check
        // runs once the clock is more than 24 h plus 3 s past today's midnight. Example: 00:00:05
        // the next day gives 5,000 > 3,000.
        if (System.currentTimeMillis() - today - 24 * 3600 * 1000 > 3000) {
            onDateChanged();
            today = Utils.getZeroClock(new Date()).getTime();
        }

        checkBluetooth();
        BleManager.getInstance().scan(callback);
        wakeLock.acquire();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Puts the service in the foreground with notification id 110, after removing any earlier one.
     * The branches differ only in that API 26 and later must name the channel.
     */
    public void sendNotice() {
        stopForeground(true);
        Notification.Builder builder;
        Intent nfIntent = new Intent(this, MainActivity.class);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(getApplicationContext(),NOTICE_CHANNEL_ID);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, 0)) // 设置PendingIntent
                    .setContentTitle("开四停四助手") // 设置下拉列表里的标题
                    .setSmallIcon(R.mipmap.ic_launcher) // 设置状态栏内的小图标
                    .setContentText("") // 设置上下文内容
                    .setWhen(System.currentTimeMillis()); // 设置该通知发生的时间
            notification = builder.build(); // 获取构建好的Notification
            notification.defaults = Notification.DEFAULT_SOUND; //设置为默认的声音
            startForeground(110, notification);

        }else{
            builder = new Notification.Builder(getApplicationContext());
            builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, 0)) // 设置PendingIntent
                    .setContentTitle("开四停四助手") // 设置下拉列表里的标题
                    .setSmallIcon(R.mipmap.ic_launcher) // 设置状态栏内的小图标
                    .setContentText("") // 设置上下文内容
                    .setWhen(System.currentTimeMillis()); // 设置该通知发生的时间
            notification = builder.build(); // 获取构建好的Notification
            notification.defaults = Notification.DEFAULT_SOUND; //设置为默认的声音
            startForeground(110, notification);
        }
    }

    /**
     * 高德定位
     */
    public void amapLocation() {
        //初始化定位
        AMapLocationClientOption mLocationOption;
        // Starts a high-accuracy session with 2-second updates. Only successful fixes of type GPS
        // are stored and passed to KstsMonitor; other fixes are only logged.
        mlocationClient = new AMapLocationClient(this);
        //设置定位回调监听

        mlocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                if (amapLocation != null) {
                    if (amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                        Logger.i("Location type", String.valueOf(amapLocation.getLocationType()));
                        // GPS 定位
                        if (amapLocation.getLocationType() == AMapLocation.LOCATION_TYPE_GPS){

                            Logger.i("Gps location",amapLocation.toString());
                            //定位成功回调信息，设置相关消息
                            double amaplatitude = amapLocation.getLatitude();
                            double amaplongitude=amapLocation.getLongitude();
                            // Latitude comes first in both calls, and calLocation uses its x as
                            // the latitude of a LatLng.
                            gpsDbHelper.addGpsRecord(amaplatitude,amaplongitude);
                            KstsMonitor.getDefault().calLocation(amaplatitude,amaplongitude);
                        }

                    } else {
                        //显示错误信息ErrCode是错误码，errInfo是错误信息，详见错误码表。
                        Log.e("AmapError", "location Error, ErrCode:"
                                + amapLocation.getErrorCode() + ", errInfo:"
                                + amapLocation.getErrorInfo());
                    }
                }
                else {
                    Logger.i("amapLocation is NULL");
                }
            }





        });
        //初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为Hight_Accuracy高精度模式，Battery_Saving低功耗模式，Device_Sensors仅设备模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位间隔,单位毫秒,默认为2000ms
        mLocationOption.setInterval(2000);
        //设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
        //启动定位
           mlocationClient.startLocation();
    }
    /**
     * Requires a running session, because mlocationClient is dereferenced; callers check fetching
     * first.
     */
    private void stopLocation() {
        mlocationClient.stopLocation();
        mlocationClient=null;

    }

}
