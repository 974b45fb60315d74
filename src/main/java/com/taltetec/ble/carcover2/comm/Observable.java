/*
 * Subject that registers Observers and notifies them with a BleDevice.
 */
package com.taltetec.ble.carcover2.comm;

import com.clj.fastble.data.BleDevice;

public interface Observable {
    void addObserver(Observer obj);

    void deleteObserver(Observer obj);

    void notifyObserver(BleDevice bleDevice);
}
