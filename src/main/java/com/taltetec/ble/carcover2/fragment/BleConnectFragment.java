/*
 * Scan-and-pair screen: it lists BLE devices found by MainActivity's scan, connects on tap, and on
 * connection asks for a password that is written to the device as a check frame. It registers as
 * the activity's IBleActionCallback in onViewCreated and unregisters in onDestroy, so scan,
 * connect and data events flow back into its methods. When the device answers 0x42 0x0a 0x01, a
 * single location fix is requested, the device details are stored, and the activity switches to
 * ControlFragment's mode. Any other third byte for that command shows an error toast.
 */
package com.taltetec.ble.carcover2.fragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.taltetec.ble.carcover2.MainActivity;
import com.taltetec.ble.carcover2.R;
import com.taltetec.ble.carcover2.adapter.DeviceAdapter;
import com.taltetec.ble.carcover2.bean.OlpCarBean;
import com.taltetec.ble.carcover2.comm.Constants;
import com.taltetec.ble.carcover2.comm.IBleActionCallback;
import com.taltetec.ble.carcover2.utils.GaodeLocationUtil;
import com.taltetec.ble.carcover2.utils.Lg;
import com.taltetec.ble.carcover2.utils.MyUtils;
import com.taltetec.ble.carcover2.utils.SpHelper;
import com.taltetec.ble.carcover2.view.PullToRefreshLayout;

public class BleConnectFragment extends BaseFragment implements IBleActionCallback {


    /**
     * Key returned by initKey; the activity's replaceMode takes keys of this kind, as with
     * ControlFragment.KEY below.
     */
    public static String KEY = "BleConnectFragment";
    private LinearLayout bleScanContainer;
    private DeviceAdapter mDeviceAdapter;
    private MainActivity bleActivity;
    private ImageView imgScanLoading;
    private AlertDialog checkPsdDialog;
    private PullToRefreshLayout pullToRefresh;
    private String password;
    private GaodeLocationUtil gaodeLocationUtil;

    /**
     * Row actions: connect only when the device is not already connected, cancelling the scan
     * first; disconnect only when it is connected. The detail action does nothing.
     */
    DeviceAdapter.OnDeviceClickListener onDeviceClickListener = new DeviceAdapter.OnDeviceClickListener() {
        @Override
        public void onConnect(BleDevice bleDevice) {
            if (!BleManager.getInstance().isConnected(bleDevice)) {
                BleManager.getInstance().cancelScan();
                bleActivity.doBleConnect(bleDevice);
            }
        }

        @Override
        public void onDisConnect(BleDevice bleDevice) {
            if (BleManager.getInstance().isConnected(bleDevice)) {
                BleManager.getInstance().disconnect(bleDevice);
            }
        }

        @Override
        public void onDetail(BleDevice bleDevice) {
        }
    };


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host must be MainActivity, or the cast throws ClassCastException. A new location
        // helper is made each time the view is created.
        gaodeLocationUtil = new GaodeLocationUtil(getContext());
        bleActivity = (MainActivity) getActivity();
        return inflater.inflate(R.layout.fragment_ble_connect, null);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        mDeviceAdapter = new DeviceAdapter(getContext());
        bleScanContainer = view.findViewById(R.id.ble_scan_container);
        ListView listViewDevice = view.findViewById(R.id.lv_ble_device);
        listViewDevice.setAdapter(mDeviceAdapter);
        mDeviceAdapter.setOnDeviceClickListener(onDeviceClickListener);
        imgScanLoading = view.findViewById(R.id.img_loading);
        // The loading animation is shared from the activity and is cleared when a scan finishes or
        // a connection fails.
        imgScanLoading.startAnimation(bleActivity.operatingAnim);
        pullToRefresh = view.findViewById(R.id.pull_to_refresh);
        // A scan starts on entry only when permissions are already granted; otherwise this method
        // starts none, and pulling to refresh calls startScan.
        if (bleActivity.checkPermissions()) {
            bleActivity.startScan();
        }
        pullToRefresh.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                bleActivity.startScan();
            }
        });
        // From here on, the activity's BLE events reach this fragment. onDestroy undoes this with
        // the argument-less unRegisterBleActionCallback.
        bleActivity.registerBleActionCallback(this);
        // Switches to control mode directly, without the password check.
        view.findViewById(R.id.iv_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bleActivity.replaceMode(ControlFragment.KEY);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bleActivity.unRegisterBleActionCallback();
        // The dialog exists only after a first successful connection, hence the null check.
        // Dismissing it keeps it from outliving the fragment.
        if (checkPsdDialog != null) {
            checkPsdDialog.dismiss();
        }
    }

    @Override
    public String initKey() {
        return KEY;
    }

    /**
     * Runs only after the device confirms the password. It stores the device details, then
     * replaces this screen with ControlFragment's mode.
     */
    private void startToMainActivity(BleDevice bleDevice) {
        SpHelper.putCommit(Constants.DEVICE_NAME, bleDevice.getName());
        SpHelper.putCommit(Constants.DEVICE_MAC, bleDevice.getMac());
        // password stays null until the dialog's confirm is pressed.
        if (password != null) {
            SpHelper.putCommit(Constants.DEVICE_PASSWORD, password);
        }
        bleActivity.replaceMode(ControlFragment.KEY);
    }

    @Override
    public void onStartConnect() {

    }

    @Override
    public void onConnectFail(BleDevice bleDevice, BleException exception) {
        // A failed connection ends the loading state the same way onScanFinished does, except that
        // refreshFinish is not called.
        imgScanLoading.clearAnimation();
        bleScanContainer.setVisibility(View.GONE);
    }

    @Override
    public void onConnectSuccess(final BleDevice bleDevice, BluetoothGatt gatt, int status) {
        // The connected device is added to the list before the password dialog appears.
        mDeviceAdapter.addDevice(bleDevice);
        mDeviceAdapter.notifyDataSetChanged();
        // Name, MAC and password are saved, and the mode switches, once the device replies
        // 0x42 0x0a 0x01 to the password.
        // The dialog is built once and then reused on later connections, so its buttons act on
        // bleActivity.mBleDevice, the device of the current connection.
        if (checkPsdDialog != null) {
            checkPsdDialog.show();
        } else {
            // The three buttons are wired inside onDataSet, which receives a view and the dialog.
            checkPsdDialog = MyUtils.showDialog(bleActivity, false, R.layout.dialog_check_psd, R.id.ll_dialog_judge, new MyUtils.DialogAble() {
                @Override
                public void onDataSet(View view, final AlertDialog dialog) {
                    // Close and cancel act alike: they drop the current connection if there is
                    // one, start a fresh scan, and dismiss the dialog.
                    view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (BleManager.getInstance().isConnected(bleActivity.mBleDevice)) {
                                BleManager.getInstance().disconnect(bleActivity.mBleDevice);
                            }
                            bleActivity.startScan();
                            dialog.dismiss();
                        }
                    });
                    view.findViewById(R.id.tv_dialog_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (BleManager.getInstance().isConnected(bleActivity.mBleDevice)) {
                                BleManager.getInstance().disconnect(bleActivity.mBleDevice);
                            }
                            bleActivity.startScan();
                            dialog.dismiss();
                        }
                    });
                    final EditText etPsdText = view.findViewById(R.id.et_psd);
                    view.findViewById(R.id.tv_dialog_enter).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            password = etPsdText.getText().toString();
                            // Fewer than six characters does nothing and shows no message; longer
                            // entries and non-digits pass through. password is set before this
                            // check, so it holds the last entry confirmed, whether or not it was
                            // sent.
                            if (password.length() < 6) {
                                return;
                            }
                            Lg.d("发送密码");
                            // The write only sends the frame. The device's verdict is handled in
                            // onDeviceDataBack, and the write result goes to the activity's
                            // bleWriteCallback.
                            BleManager.getInstance().write(
                                    bleActivity.mBleDevice,
                                    Constants.UUID_SERVICE,
                                    Constants.UUID_WRITE,
                                    OlpCarBean.commonCheckPsd(password),
                                    bleActivity.bleWriteCallback);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onDeviceDataBack(final byte[] data) {
        // Data may arrive off the main thread, while Toasts and fragment switches belong on it, so
        // all handling is posted to the UI thread.
        bleActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // data[2] is read below, so frames shorter than three bytes are ignored.
                if (data.length < 3) {
                    return;
                }
                // Only 0x42 frames are handled, and among them only command 0x0a. {0x42, 0x0a,
                // 0x01} gives the success path; {0x42, 0x0a, 0x00}, or any other third byte, shows
                // the error toast.
                if (data[0] != 0x42) {

                    return;
                }
                switch (data[1]) {
                    case 0x0a:
                        if (data[2] == 0x01) {
                            Toast.makeText(bleActivity, R.string.psd_success, Toast.LENGTH_SHORT).show();
                            // The fix arrives asynchronously and is stored as strings built from
                            // the doubles, possibly after the switch to ControlFragment's mode has
                            // already happened.
                            gaodeLocationUtil.single(new GaodeLocationUtil.LocationListener() {
                                @Override
                                public void onLocationChanged(AMapLocation aMapLocation) {
                                    SpHelper.putCommit(Constants.TAG_LATITUDE, "" + aMapLocation.getLatitude());
                                    SpHelper.putCommit(Constants.TAG_LONGITUDE, "" + aMapLocation.getLongitude());
                                    String addressString = "纬度：" + aMapLocation.getLatitude() + "经度：" + aMapLocation.getLongitude();
                                    Lg.d("高德地图定位---" + addressString);
                                }
                            });
                            // The device comes from bleActivity.mBleDevice, not the callback.
                            startToMainActivity(bleActivity.mBleDevice);

                        } else {
                            Toast.makeText(bleActivity, R.string.psd_error, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
        Lg.d("connect onDisConnected");

        // A disconnected device is removed from the list.
        mDeviceAdapter.removeDevice(bleDevice);
        mDeviceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onScanStarted() {
        // Guards against scan events arriving while mDeviceAdapter is not yet created.
        if (mDeviceAdapter != null) {
            // A new scan resets the list through clearScanDevice before results arrive.
            mDeviceAdapter.clearScanDevice();
            mDeviceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScanning(BleDevice result) {
        if (mDeviceAdapter != null) {
            mDeviceAdapter.addDevice(result);
            mDeviceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScanFinished() {
        // The end of a scan stops the animation, hides bleScanContainer and ends the
        // pull-to-refresh through refreshFinish.
        imgScanLoading.clearAnimation();
        bleScanContainer.setVisibility(View.GONE);
        pullToRefresh.refreshFinish(0);
    }
}
