/*
 * Shared constants: the GATT service, write and notify characteristic UUIDs in Bluetooth base-UUID
 * form, and keys passed to SpHelper (name, MAC, password, latitude, longitude). It also holds a
 * six-digit default password and short language codes.
 */
package com.taltetec.ble.carcover2.comm;

/**
 * 常量类
 */

public interface Constants {

    String UUID_SERVICE = "0000ffb0-0000-1000-8000-00805f9b34fb";
    String UUID_NOTIFY = "0000ffb2-0000-1000-8000-00805f9b34fb";
    String UUID_WRITE = "0000ffb1-0000-1000-8000-00805f9b34fb";
    String DEVICE_NAME = "device_name";
    String DEVICE_MAC = "device_mac";
    String DEVICE_PASSWORD = "device_password";
    String TAG_LATITUDE = "tag_latitude";
    String TAG_LONGITUDE = "tag_longitude";
    String POWER_ALARM = "power_alarm";
    String DEVICE_ALARM = "device_alarm";
    String DEFAULT_BLE_PSD = "123456";
    String CURRENT_LANGUAGE = "current_language";
    String CHANGE_LANGUAGE_CHINA = "zh";
    String CHANGE_LANGUAGE_ENGLISH = "en";
    String CHANGE_LANGUAGE_TAIWAN = "tw";
    String CHANGE_LANGUAGE_DEFAULT = "local";

}
