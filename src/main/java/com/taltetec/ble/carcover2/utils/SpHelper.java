/*
 * A static wrapper over one private SharedPreferences file that stores only booleans and strings;
 * initSP must run before any get or put, since sp starts null.
 */
package com.taltetec.ble.carcover2.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences工具, 由MyApplication初始化
 */
public class SpHelper {

    private static SharedPreferences sp;

    public static void initSP(Context context) {
        sp = context.getSharedPreferences("carcover2", Context.MODE_PRIVATE);
    }

    /**
     * A Boolean default reads a boolean, any other a String.
     */
    public static Object get(String key, Object defaultValue) {
        if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        }
        // Any default that is not a Boolean must be a String or null: an Integer default, for
        // example, throws ClassCastException, and a null default returns null for a missing key.
        return sp.getString(key, (String) defaultValue);
    }

    public static void putCommit(String key, Object value) {
        if (value instanceof Boolean) {
            sp.edit().putBoolean(key, (Boolean) value).commit();
        } else {
            sp.edit().putString(key, (String) value).commit();
        }
    }
}
