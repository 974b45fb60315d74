/*
 * Implements every IBleActionCallback method as a no-op, so a holder can always call its callback
 * without a null check, and a subclass overrides only the events it needs.
 */
package com.taltetec.ble.carcover2.comm;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

/**
 * 空实现, BleBaseActivity在没有界面注册时使用
 */
public class BleActionCallbackAdapter implements IBleActionCallback {

    @Override
    public void onStartConnect() {
    }

    @Override
    public void onConnectFail(BleDevice bleDevice, BleException exception) {
    }

    @Override
    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
    }

    @Override
    public void onDeviceDataBack(byte[] data) {
    }

    @Override
    public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
    }

    @Override
    public void onScanStarted() {
    }

    @Override
    public void onScanning(BleDevice result) {
    }

    @Override
    public void onScanFinished() {
    }
}
