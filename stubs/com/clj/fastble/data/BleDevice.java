/*
 * Stand-in for FastBle's device: a found BluetoothDevice (see BleManager).
 */
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {

    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * A null device throws here; FastBle returns null instead.
     */
    public String getName() {
        return device.getName();
    }

    public String getMac() {
        return device.getAddress();
    }
}
