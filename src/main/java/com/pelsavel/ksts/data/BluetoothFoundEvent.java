/*
 * Immutable event carrying whether a Bluetooth search found something.
 */
package com.pelsavel.ksts.data;

public class BluetoothFoundEvent {
    private boolean find;

    public BluetoothFoundEvent(boolean find) {
        this.find = find;
    }

    public boolean isFind() {
        return find;
    }
}
