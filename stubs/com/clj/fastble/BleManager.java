// Stand-in for FastBle's BleManager (com.clj.fastble is served by no registry here): only the
// members the app calls. It does the library's work against a simulated radio: scans find the
// covers in sim.Cover.IN_RANGE, and connect, notify, write and disconnect reach the cover with the
// device's MAC. Callbacks arrive later on the main thread, never from inside the call.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.List;

import sim.Cover;

public class BleManager {

    private static final BleManager INSTANCE = new BleManager();
    private static final long SCAN_TIME = 10000, CONNECT_TIME = 300;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object scanToken = new Object();
    private BluetoothAdapter bluetoothAdapter;
    private BleScanCallback scanCallback;
    private List<BleDevice> scanResult;
    private boolean log;
    private int reConnectCount;
    private long reConnectInterval, connectOverTime = 10000;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        bluetoothAdapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void enableBluetooth() {
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    /**
     * Reads, writes and notify setups of the simulated radio never time out.
     */
    public BleManager setOperateTimeout(int time) {
        return this;
    }

    public void scan(final BleScanCallback callback) {
        if (!bluetoothAdapter.isEnabled()) {
            handler.post(() -> callback.onScanStarted(false));
            return;
        }
        scanCallback = callback;
        scanResult = new ArrayList<>();
        final List<BleDevice> found = scanResult;
        handler.postDelayed(() -> callback.onScanStarted(true), scanToken, 0);
        for (final Cover cover : Cover.IN_RANGE) {
            handler.postDelayed(() -> {
                found.add(cover.device);
                callback.onLeScan(cover.device);
                callback.onScanning(cover.device);
            }, scanToken, 100);
        }
        handler.postDelayed(() -> {
            scanCallback = null;
            callback.onScanFinished(found);
        }, scanToken, SCAN_TIME);
    }

    /**
     * Ends a running scan early; its callback still gets onScanFinished with what it found.
     */
    public void cancelScan() {
        handler.removeCallbacksAndMessages(scanToken);
        if (scanCallback != null) {
            final BleScanCallback callback = scanCallback;
            final List<BleDevice> found = scanResult;
            scanCallback = null;
            handler.post(() -> callback.onScanFinished(found));
        }
    }

    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        connect(bleDevice.getMac(), callback);
    }

    /**
     * Reaches the cover in range with that MAC. With none, every attempt times out and the
     * failure comes after the last reconnect.
     */
    public void connect(final String mac, final BleGattCallback callback) {
        final BleDevice unknown = new BleDevice(null, mac);
        if (!bluetoothAdapter.isEnabled()) {
            handler.post(() -> callback.onConnectFail(unknown, new BleException("Bluetooth not enable!")));
            return;
        }
        handler.post(callback::onStartConnect);
        final Cover cover = find(mac);
        if (cover == null) {
            // Waits out the time all attempts would take and then fails, e.g. count 1, interval
            // 5000 ms and 10000 ms per attempt give 25000 ms. FastBle retries the connect instead,
            // whereas here a cover added to IN_RANGE during the wait is never reached.
            long giveUp = (reConnectCount + 1) * connectOverTime + reConnectCount * reConnectInterval;
            handler.postDelayed(() -> callback.onConnectFail(unknown, new BleException("Timeout Exception Occurred!")), giveUp);
            return;
        }
        handler.postDelayed(() -> {
            cover.link = callback;
            if (log) Log.d("FastBle", "connected " + mac);
            callback.onConnectSuccess(cover.device, null, 0);
        }, CONNECT_TIME);
    }

    public boolean isConnected(BleDevice bleDevice) {
        return linked(bleDevice) != null;
    }

    public void disconnect(BleDevice bleDevice) {
        Cover cover = linked(bleDevice);
        if (cover != null) {
            cover.disconnect(true);
        }
    }

    public void disconnectAllDevice() {
        for (Cover cover : Cover.IN_RANGE) {
            if (cover.link != null) {
                cover.disconnect(true);
            }
        }
    }

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, final BleNotifyCallback callback) {
        Cover cover = linked(bleDevice);
        if (cover == null || !Cover.SERVICE.equals(uuidService) || !Cover.NOTIFY.equals(uuidNotify) || cover.notifyFailures-- > 0) {
            handler.post(() -> callback.onNotifyFailure(new BleException("this characteristic not support notify!")));
            return;
        }
        cover.notify = callback;
        handler.post(callback::onNotifySuccess);
    }

    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, final byte[] data, final BleWriteCallback callback) {
        final Cover cover = linked(bleDevice);
        if (cover == null || !Cover.SERVICE.equals(uuidService) || !Cover.WRITE.equals(uuidWrite)) {
            handler.post(() -> callback.onWriteFailure(new BleException("this characteristic not support write!")));
            return;
        }
        handler.post(() -> {
            // Reports every write as packet 1 of 1 whatever its length, where FastBle by default
            // splits data longer than 20 bytes and reports each packet.
            callback.onWriteSuccess(1, 1, data);
            cover.receive(data);
        });
    }

    private Cover linked(BleDevice bleDevice) {
        Cover cover = bleDevice == null ? null : find(bleDevice.getMac());
        return cover != null && cover.link != null ? cover : null;
    }

    private Cover find(String mac) {
        for (Cover cover : Cover.IN_RANGE) {
            if (cover.device.getMac().equals(mac)) {
                return cover;
            }
        }
        return null;
    }
}
