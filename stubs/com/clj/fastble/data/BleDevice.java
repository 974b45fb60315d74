// Stand-in for FastBle's BleDevice (com.clj.fastble is served by no registry here): a device the
// simulated radio found, known by its MAC.
package com.clj.fastble.data;

public class BleDevice {

    private final String name;
    private final String mac;

    public BleDevice(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }
}
