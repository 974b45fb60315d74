/*
 * Receives a notice carrying the BleDevice that disconnected.
 */
package com.taltetec.ble.carcover2.comm;

import com.clj.fastble.data.BleDevice;

public interface Observer {
    void observerDisConnected(BleDevice bleDevice);
}
