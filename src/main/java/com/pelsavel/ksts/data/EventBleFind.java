/*
 * Immutable event object that carries one BleDevice to its receivers.
 */
package com.pelsavel.ksts.data;

import com.clj.fastble.data.BleDevice;

public class EventBleFind {

    private BleDevice device;

    public EventBleFind(BleDevice device) {
        this.device = device;
    }

    public BleDevice getDevice() {
        return device;
    }
}
