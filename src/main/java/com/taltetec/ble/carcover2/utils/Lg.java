/*
 * Debug logging through android.util.Log, under one fixed tag unless the caller gives its own.
 */
package com.taltetec.ble.carcover2.utils;

import android.util.Log;

/**
 * 日志工具
 */
public class Lg {

    private static final String TAG = "carcover2";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
