/*
 * Event holding a byte array, stored as given without copying.
 */
package com.taltetec.ble.carcover2.event;

public class PsdSetEvent {

    public PsdSetEvent(byte[] psd) {
        this.psd = psd;
    }

    public byte[] psd;
}
