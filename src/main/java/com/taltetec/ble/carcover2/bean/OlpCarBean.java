/*
 * Builds the byte frames written to the device and keeps the latest state frame it reports. Every
 * static builder returns a new array with 0x37 first, a command byte second, and any payload after
 * that. The connect screen writes the frame from commonCheckPsd(String) when the password dialog
 * is confirmed. State lives in the one instance returned by getInstance and is filled by
 * setCurrentState.
 */
package com.taltetec.ble.carcover2.bean;

import android.support.annotation.NonNull;

import com.clj.fastble.utils.HexUtil;
import com.taltetec.ble.carcover2.utils.Lg;

public class OlpCarBean {

    byte currentAction;//定义当前动作
    int carType;//定义设备类型
    int powerNum;//定义功率
    boolean alarmState;//定义报警器状态

    /**
     * Needs at least six bytes, or the indexing throws. The array is kept as given, not copied.
     * Bytes 3 and 4 are sign-extended, so 0x80 becomes -128. alarmState is true only when byte 5
     * is exactly 1.
     */
    public void setCurrentState(byte[] data) {
        Lg.d("当前状态:" + HexUtil.encodeHexStr(data));
        currentState = data;
        currentAction = data[2];
        carType = data[3];
        powerNum = data[4];
        alarmState = data[5] == 1;
    }

    byte[] currentState;

    private OlpCarBean() {
    }

    /**
     * The holder is initialised on the first getInstance call, so the instance is created lazily
     * and once, under the JVM's class-initialisation locking.
     */
    private static class OlpCarBeanHolder {
        private final static OlpCarBean sOlpCarBean = new OlpCarBean();
    }

    public static OlpCarBean getInstance() {
        return OlpCarBeanHolder.sOlpCarBean;
    }

    public static byte[] commonCheckPsd(@NonNull String password) {
        byte[] bytes = password.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            // Subtracting 0x30 turns digit characters into their values: "123456" gives 1..6 and
            // the frame {0x37, 0x0a, 1, 2, 3, 4, 5, 6}. Non-digit characters are not rejected.
            bytes[i] = (byte) (bytes[i] - 0x30);
        }
        byte[] info = new byte[bytes.length + 2];
        byte[] head = {0x37, 0x0a};
        System.arraycopy(head, 0, info, 0, head.length);
        System.arraycopy(bytes, 0, info, head.length, bytes.length);
        return info;
    }

    /**
     * Gives the same frame as the String overload, but the payload bytes are copied as given with
     * no conversion.
     */
    public static byte[] commonCheckPsd(byte[] bytes) {
        byte[] info = new byte[bytes.length + 2];
        byte[] head = {0x37, 0x0a};
        System.arraycopy(head, 0, info, 0, head.length);
        System.arraycopy(bytes, 0, info, head.length, bytes.length);
        return info;
    }

    public static byte[] commonGetState() {
        return new byte[]{0x37, 0x0b};
    }

    public static byte[] commonHeadUp() {
        return new byte[]{0x37, 0x0c};

    }

    public static byte[] commonHeadDown() {
        return new byte[]{0x37, 0x0d};
    }

    public static byte[] commonStop() {
        return new byte[]{0x37, 0x0e};
    }

    public static byte[] commonReleaseCover() {
        return new byte[]{0x37, 0x0F};
    }

    public static byte[] commonPackCover() {
        return new byte[]{0x37, 0x10};
    }

    @Deprecated
    public static byte[] commonPower(int power) {
        return new byte[]{0x37, 0x11, (byte) power};
    }


    public static byte[] commonAdd() {
        return new byte[]{0x37, 0x11,};
    }

    public static byte[] commonLess() {
        return new byte[]{0x37, 0x12,};
    }


    public static byte[] commonCarType(int carType) {
        return new byte[]{0x37, 0x12, (byte) carType};
    }

    public static byte[] commonChangePsd(byte[] newPsd) {
        byte[] info = new byte[newPsd.length + 2];
        byte[] head = {0x37, 0x13};
        System.arraycopy(head, 0, info, 0, head.length);
        System.arraycopy(newPsd, 0, info, head.length, newPsd.length);
        return info;
    }

    public static byte[] commonAlarmSet() {
        return new byte[]{0x37, 0x14, 0x01};
    }
}
