/*
 * Callbacks a screen implements to receive BLE events: connect start, failure, success and
 * disconnect, data coming back from the device, and the three scan phases. BleConnectFragment
 * registers itself with MainActivity.
 */
package com.taltetec.ble.carcover2.comm;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

/**
 * 蓝牙操作回调
 */

public interface IBleActionCallback {

    void onStartConnect();

    void onConnectFail(BleDevice bleDevice, BleException exception);

    void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    void onDeviceDataBack(byte[] data);

    void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);

    void onScanStarted();

    void onScanning(BleDevice result);

    void onScanFinished();

}
