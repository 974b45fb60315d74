/*
 * Two-valued enum with the constants CONNECT and CONTROL.
 */
package com.taltetec.ble.carcover2.comm;

/**
 * 枚举常量类
 */

public enum RoleType {

    CONNECT,

    CONTROL

}
