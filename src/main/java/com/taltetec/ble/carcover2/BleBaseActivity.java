/*
 * Base activity for the Bluetooth LE screens. onCreate applies the saved language, registers with
 * EventBus and ObserverManager, configures BleManager, and builds the scan animation and connect
 * dialog before calling the initView hook. onStart checks the adapter and location permission, and
 * either prompts for GPS or calls the setScanRule hook. Scan, connect, disconnect and notification
 * events are passed to bleActionCallback, which is the BleActionCallbackAdapter until a caller
 * registers another. A successful connection records the device, sets MyApplication.sIsConnected
 * and subscribes to notifications; incoming data reaches bleActionCallback.onDeviceDataBack on the
 * UI thread.
 */
package com.taltetec.ble.carcover2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.taltetec.ble.carcover2.comm.BleActionCallbackAdapter;
import com.taltetec.ble.carcover2.comm.IBleActionCallback;
import com.taltetec.ble.carcover2.comm.Observer;
import com.taltetec.ble.carcover2.comm.ObserverManager;
import com.taltetec.ble.carcover2.comm.RoleType;
import com.taltetec.ble.carcover2.event.ChangeLanguageEvent;
import com.taltetec.ble.carcover2.utils.Lg;
import com.taltetec.ble.carcover2.utils.SpHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BleBaseActivity extends AppCompatActivity implements Observer {

    /**
     * GPS prompt built in onPermissionGranted; checkPermissions and onDestroy dismiss it when set.
     */
    private AlertDialog alertDialog;
    private BleBaseActivity mBleBaseActivity;
    protected Context context;
    protected ProgressDialog connectDialog;
    /**
     * Current receiver of BLE events. It is never null after onCreate, because
     * unRegisterBleActionCallback restores bleActionCallbackAdapter rather than clearing it.
     */
    private IBleActionCallback bleActionCallback;
    private BleActionCallbackAdapter bleActionCallbackAdapter;
    protected RoleType roleType;
    /**
     * Set in onConnectSuccess; notification retries and MainActivity.doWrite use it as the target
     * device.
     */
    public BleDevice mBleDevice;
    public Animation operatingAnim;
    public static final String KEY_DATA_BLE_DEVICE_NAME = "key_data";
    /**
     * Request code for the location settings screen, handled in MainActivity.onActivityResult.
     */
    public static final int REQUEST_CODE_OPEN_GPS = 1;
    /**
     * Request code passed to requestPermissions for the location permission.
     */
    public static final int REQUEST_CODE_PERMISSION_LOCATION = 2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any subclass inflates its layout, so views created afterwards use the chosen
        // locale.
        changeAppLanguage();
        context = this;
        // 注册EventBus
        EventBus.getDefault().register(this);
        BleManager.getInstance().enableBluetooth();
        BleManager.getInstance().init(getApplication());
        // Reconnect once after 5000 ms, give up connecting after 20000 ms, and time out each read,
        // write or notify after 5000 ms.
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(1, 5000)
                .setConnectOverTime(20000)
                .setOperateTimeout(5000);
        mBleBaseActivity = this;
        bleActionCallbackAdapter = new BleActionCallbackAdapter();
        bleActionCallback = bleActionCallbackAdapter;
        //初始化加载动画
        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.ble_scan_rotate);
        // A linear interpolator keeps the rotation at a constant speed across each cycle.
        operatingAnim.setInterpolator(new LinearInterpolator());
        // Created here so every connect callback and onDestroy can call it without a null check.
        connectDialog = new ProgressDialog(this);
        // Hook for subclasses; context, callbacks, animation and dialog are all ready by this
        // point.
        initView();
        //添加观察者
        ObserverManager.getInstance().addObserver(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, including the return from the location
        // settings screen.
        checkPermissions();
    }

    /**
     * Reads "current_language" from SpHelper, defaulting to "local", which leaves the
     * configuration untouched. Otherwise it sets the locale and layout direction, for example "tw"
     * gives Locale.TAIWAN, then stores the value and applies it. An unknown value keeps the
     * current locale but is still stored.
     */
    public void changeAppLanguage() {
        String current_language = (String) SpHelper.get("current_language", "local");
        if (current_language.equals("local"))
            return;
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();//获取屏幕信息
        switch (current_language) {
            case "zh"://中文系统
                configuration.locale = Locale.SIMPLIFIED_CHINESE;
                configuration.setLayoutDirection(Locale.SIMPLIFIED_CHINESE);
                break;
            case "tw":
                configuration.locale = Locale.TAIWAN;//繁体中文系统
                configuration.setLayoutDirection(Locale.TAIWAN);
                break;
            case "en"://英文
                configuration.locale = Locale.ENGLISH;
                configuration.setLayoutDirection(Locale.ENGLISH);
                break;
            case "local"://跟随系统
                String country = Locale.getDefault().getCountry();
                if ("CN".equals(country)) {
                    configuration.locale = Locale.SIMPLIFIED_CHINESE;//中文系统
                    configuration.setLayoutDirection(Locale.SIMPLIFIED_CHINESE);
                } else {
                    configuration.locale = Locale.ENGLISH;//英文系统
                    configuration.setLayoutDirection(Locale.ENGLISH);
                }
                break;
            default:
                break;
        }
        // 本地缓存多语言参数
        SpHelper.putCommit("current_language", current_language);
        resources.updateConfiguration(configuration, displayMetrics);
    }

    /**
     * Runs on the main thread. It only updates the resource configuration, so views that are
     * already inflated keep their text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void changeLanguageEvent(ChangeLanguageEvent event) {
        changeAppLanguage();
    }

    /**
     * Replaces the current receiver; only one callback receives events at a time.
     */
    public void registerBleActionCallback(IBleActionCallback bleActionCallback) { // 注册
        this.bleActionCallback = bleActionCallback;
    }

    public void unRegisterBleActionCallback() { // 解注册
        this.bleActionCallback = bleActionCallbackAdapter;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //取消订阅
        ObserverManager.getInstance().deleteObserver(this);
        // 注销EventBus
        EventBus.getDefault().unregister(this);
        // Closes a GPS prompt or connect progress that is still open, so neither window outlives
        // the activity.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        connectDialog.dismiss();
    }

    protected void initView() {

    }

    /**
     * Any scan already running is cancelled first so that two scans never overlap. Scan results
     * reach the receiver one at a time through onScanning; the final list is not passed on.
     */
    public void startScan() {
        Lg.d("\u5f00\u59cb\u626b\u63cf");
        BleManager.getInstance().cancelScan();
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                bleActionCallback.onScanStarted();
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
            }

            @Override
            public void onScanning(BleDevice result) {
                bleActionCallback.onScanning(result);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                bleActionCallback.onScanFinished();
            }
        });
    }

    protected void setScanRule() {

    }

    /**
     * Does nothing while MyApplication.sIsConnected is true, so this path keeps at most one
     * connection.
     */
    public void doBleConnect(BleDevice bleDevice) {
        Lg.d("\u6267\u884c\u8fde\u63a5");
        if (MyApplication.sIsConnected) return;
        BleManager.getInstance().connect(bleDevice, bleConnectGattCallback);
    }

    /**
     * Each outcome updates sIsConnected and dismisses connectDialog, so the progress dialog never
     * stays up after a result.
     */
    public BleGattCallback bleConnectGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            bleActionCallback.onStartConnect();
            connectDialog.show();
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            bleActionCallback.onConnectFail(bleDevice, exception);
            MyApplication.sIsConnected = false;
            connectDialog.dismiss();
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            // The flag and mBleDevice are set before setNotify, because a notify failure retries
            // with mBleDevice.
            MyApplication.sIsConnected = true;
            mBleDevice = bleDevice;
            // Subscribes to the notify characteristic of the ffb0 service; MainActivity writes to
            // ffb1 of the same service.
            setNotify(bleDevice, "0000ffb0-0000-1000-8000-00805f9b34fb", "0000ffb2-0000-1000-8000-00805f9b34fb");
            bleActionCallback.onConnectSuccess(bleDevice, gatt, status);
            connectDialog.dismiss();
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            MyApplication.sIsConnected = false;
            Lg.d("onDisConnected:" + Thread.currentThread().getName() + " isActiveDisConnected:" + isActiveDisConnected);
            bleActionCallback.onDisConnected(isActiveDisConnected, bleDevice, gatt, status);
            connectDialog.dismiss();
            // Gives every activity registered with ObserverManager the disconnected device.
            ObserverManager.getInstance().notifyObserver(bleDevice);
        }
    };

    /**
     * Registers bleNotifyCallback for the given service and characteristic; data and failures both
     * arrive through it.
     */
    private void setNotify(BleDevice bleDevice, String notifyServiceUuid, String notifyCharacteristicUuid) {
        Lg.d("\u8bbe\u7f6e\u901a\u77e5");
        BleManager.getInstance().notify(bleDevice, notifyServiceUuid, notifyCharacteristicUuid, bleNotifyCallback);
    }

    /**
     * Write results are only logged on the UI thread and are not passed to bleActionCallback.
     */
    public BleWriteCallback bleWriteCallback = new BleWriteCallback() {
        @Override
        public void onWriteSuccess(final int current, final int total, final byte[] justWrite) {
            BleBaseActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Lg.d("write success, current: " + current
                            + " total: " + total
                            + " justWrite: " + HexUtil.formatHexString(justWrite, true));
                }
            });
        }

        @Override
        public void onWriteFailure(final BleException exception) {
            BleBaseActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Lg.d(exception.toString());
                }
            });
        }
    };

    /**
     * Consecutive notify failures for the current connection. It is reset on success and when the
     * code gives up.
     */
    private int setNotifyCount = 0;

    private BleNotifyCallback bleNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            BleBaseActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Lg.d("\u8bbe\u7f6e\u901a\u77e5\u6210\u529f");
                }
            });
            setNotifyCount = 0;
        }

        @Override
        public void onNotifyFailure(final BleException exception) {
            BleBaseActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Lg.d("\u8bbe\u7f6e\u901a\u77e5\u5931\u8d25:" + exception.toString());
                }
            });
            // Up to 3 retries, so at most 4 attempts in all; after that every device is
            // disconnected and the count starts again for the next connection.
            if (setNotifyCount < 3) {
                // Trace: failures one to three raise the count to 1, 2 and 3 and retry; the fourth
                // failure sees 3, resets the count and disconnects.
                setNotifyCount++;
                setNotify(mBleDevice, "0000ffb0-0000-1000-8000-00805f9b34fb", "0000ffb2-0000-1000-8000-00805f9b34fb");
            } else {
                setNotifyCount = 0;
                BleManager.getInstance().disconnectAllDevice();
            }
        }

        @Override
        public void onCharacteristicChanged(final byte[] data) {
            BleBaseActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // bleActionCallback is read when the runnable executes, so whichever receiver
                    // is registered then gets the data.
                    bleActionCallback.onDeviceDataBack(data);
                }
            });
        }
    };

    /**
     * Returns false, after a toast, when the device has no Bluetooth adapter or the adapter is
     * off. It returns true otherwise, even when the permission has only been requested and not yet
     * granted. A granted permission goes to onPermissionGranted. A denied one first closes any GPS
     * prompt and is then requested with REQUEST_CODE_PERMISSION_LOCATION.
     */
    public boolean checkPermissions() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "DisSupport BLE", Toast.LENGTH_LONG).show();
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Toast.makeText(this, getString(R.string.ble_please_open_blue), Toast.LENGTH_LONG).show();
            return false;
        }
        // Android 6.0及以上的设备，只需要位置权限，申请它以获取BETOOTH SCAN。
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> permissionDeniedList = new ArrayList<>();
        for (String permission : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission);
            } else {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                permissionDeniedList.add(permission);
            }
        }
        if (!permissionDeniedList.isEmpty()) {
            String[] deniedPermissions = permissionDeniedList.toArray(new String[permissionDeniedList.size()]);
            ActivityCompat.requestPermissions(BleBaseActivity.this, deniedPermissions, REQUEST_CODE_PERMISSION_LOCATION);
        }
        return true;
    }

    /**
     * On Android 6.0 and later with GPS off, shows a prompt the user must answer. Its settings
     * button opens location settings for a result. Otherwise it calls the setScanRule hook.
     */
    private void onPermissionGranted(String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                    // Each call builds a new dialog and stores it here, so onDestroy dismisses the
                    // latest one.
                    alertDialog = new AlertDialog
                            .Builder(this)
                            .setTitle(R.string.dialog_notifyTitle)
                            .setMessage(R.string.dialog_permission_gpsNotifyMsg)
                            .setNegativeButton(R.string.dialog_cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            alertDialog.dismiss();
                                        }
                                    })
                            .setPositiveButton(R.string.dialog_permission_setting,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                                        }
                                    })

                            .setCancelable(false)
                            .show();
                } else {
                    setScanRule();
                }
                break;

        }
    }

    /**
     * 检查GPS是否打开
     */
    protected boolean checkGPSIsOpen() {
        // Returns false when the location service is unavailable; only the GPS provider is
        // checked.
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
