/*
 * Stand-in for the FastBle library (no registry serves it): Bluetooth LE scans through Android's
 * LE scanner and GATT connections through BluetoothDevice.connectGatt. Callbacks arrive on the
 * main thread.
 */
package com.clj.fastble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.List;

public class BleManager {

    private static final BleManager INSTANCE = new BleManager();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    /**
     * Reports each new device once through onScanning; after the rule's time-out the scan stops
     * and onScanFinished gets every device found. A scan that can't start (adapter off) only
     * reports onScanStarted(false).
     */
    public void scan(final BleScanCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled()
                ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            callback.onScanStarted(false);
            return;
        }
        final List<BleDevice> found = new ArrayList<>();
        final List<String> macs = new ArrayList<>();
        final boolean[] scanning = {true};
        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String mac = result.getDevice().getAddress();
                        if (!scanning[0] || macs.contains(mac)) {
                            return;
                        }
                        macs.add(mac);
                        BleDevice device = new BleDevice(result.getDevice());
                        found.add(device);
                        callback.onScanning(device);
                    }
                });
            }
        };
        callback.onScanStarted(true);
        scanner.startScan(scanCallback);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanner.stopScan(scanCallback);
                scanning[0] = false;
                callback.onScanFinished(found);
            }
        }, scanRule.getScanTimeOut());
    }

    /**
     * There is no Bluetooth-on check here; FastBle calls onConnectFail at once when Bluetooth is
     * off.
     */
    public void connect(final BleDevice bleDevice, final BleGattCallback callback) {
        callback.onStartConnect();
        // the app hands no context to this library; connectGatt does not use it
        bleDevice.getDevice().connectGatt(null, false, new BluetoothGattCallback() {
            private boolean connected;

            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                            connected = true;
                            callback.onConnectSuccess(bleDevice, gatt, status);
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            gatt.close();
                            if (connected) {
                                connected = false;
                                // isActiveDisConnected is always false here, as this class offers
                                // no disconnect call; FastBle passes true after its own
                                // disconnect.
                                callback.onDisConnected(false, bleDevice, gatt, status);
                            } else {
                                callback.onConnectFail(bleDevice, new BleException("connect failed, status " + status));
                            }
                        }
                    }
                });
            }
        });
    }
}
