/*
 * Sets up the BLE manager and SpHelper once per process and holds connection flags that the
 * activities share.
 */
package com.taltetec.ble.carcover2;

import android.app.Application;

import com.clj.fastble.BleManager;
import com.taltetec.ble.carcover2.utils.SpHelper;

public class MyApplication extends Application {

    /**
     * BleBaseActivity sets and reads sIsConnected; MainActivity reads sIsStarted to choose its
     * first fragment.
     */
    public static boolean sIsConnected = false, sIsStarted = false; // 蓝牙是否连接

    @Override
    public void onCreate() {
        super.onCreate();
        // 初始化Ble管理器
        BleManager.getInstance().init(this);
        // 初始化SP工具
        SpHelper.initSP(this);
        installCockroach();
    }

    public void installCockroach() {
    }
}
