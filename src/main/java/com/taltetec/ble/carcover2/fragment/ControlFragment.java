/*
 * Runs the main control screen for a Bluetooth LE device. Taps, seek-bar releases and password
 * events become byte commands from OlpCarBean, which are written through BleManager to the device
 * held by the hosting MainActivity. The fragment registers itself with that activity as its BLE
 * action callback, so connection changes update the status text, and a disconnect reconnects to
 * the MAC saved in SpHelper. Bytes reported by the device are parsed on the UI thread to update
 * the battery, stop and alarm views. Location fixes are saved as a tagged position, which the find
 * dialog later passes to a map app as the destination.
 */
package com.taltetec.ble.carcover2.fragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.amap.api.location.AMapLocation;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.taltetec.ble.carcover2.MainActivity;
import com.taltetec.ble.carcover2.MyApplication;
import com.taltetec.ble.carcover2.R;
import com.taltetec.ble.carcover2.SelectCarTypeActivity;
import com.taltetec.ble.carcover2.bean.OlpCarBean;
import com.taltetec.ble.carcover2.comm.IBleActionCallback;
import com.taltetec.ble.carcover2.comm.Observer;
import com.taltetec.ble.carcover2.event.PsdSetEvent;
import com.taltetec.ble.carcover2.utils.GaodeLocationUtil;
import com.taltetec.ble.carcover2.utils.Lg;
import com.taltetec.ble.carcover2.utils.LocationUtils;
import com.taltetec.ble.carcover2.utils.MapIntentUtils;
import com.taltetec.ble.carcover2.utils.MyUtils;
import com.taltetec.ble.carcover2.utils.NotifyManager;
import com.taltetec.ble.carcover2.utils.SpHelper;

import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One instance serves three roles: BLE action callback registered with MainActivity, seek-bar
 * listener for the power bar, and Observer. MyApplication.sIsConnected gates every command write
 * and every click except find and back.
 */
public class ControlFragment extends BaseFragment implements Observer, SeekBar.OnSeekBarChangeListener, IBleActionCallback {
    /**
     * Identifies this fragment and is returned from initKey.
     */
    public static String KEY = "ControlFragment";
    /**
     * Request code for the car-type picker. It is passed to the activity's startActivityForResult,
     * so the result is delivered to MainActivity, not to this fragment.
     */
    public static int SELECT_CAR_REQUEST = 100;
    public static int SELECT_CAR_RESPONSE = 100;
    @BindView(R.id.btn_stop)
    Button btnStop;
    @BindView(R.id.tv_device_name)
    TextView tvDeviceName;
    @BindView(R.id.tv_ble_state_hint)
    TextView tvBleStateHint;
    @BindView(R.id.tv_seekbar_progress)
    TextView tvSeekbarProgress;
    @BindView(R.id.seekbar_power)
    SeekBar seekbarPower;
    @BindView(R.id.tv_power_info)
    TextView tvPowerInfo;
    @BindView(R.id.iv_less)
    ImageView ivLeftRow;
    @BindView(R.id.iv_add)
    ImageView ivRightRow;
    @BindView(R.id.ll_release_cover)
    LinearLayout btnReleaseCover;
    @BindView(R.id.ll_pack_cover)
    LinearLayout btnPackCover;
    @BindView(R.id.btn_select_car_type)
    Button btnSelectType;
    @BindView(R.id.iv_alarm)
    ImageView ivAlarm;
    @BindView(R.id.iv_power_info)
    ImageView ivPowerInfo;
    @BindView(R.id.tv_alarm)
    TextView tvAlarm;
    @BindView(R.id.tv_pack_up)
    TextView tvPackUp;
    @BindView(R.id.tv_let_out)
    TextView tvLetOut;
    @BindView(R.id.tv_release_cover)
    TextView tvReleaseCover;
    @BindView(R.id.tv_pack_cover)
    TextView tvPackCover;
    @BindView(R.id.tv_setting)
    TextView tvSetting;
    Unbinder unbinder;
    @BindView(R.id.tv_find)
    TextView tvFind;
    @BindView(R.id.tv_back)
    TextView tvBack;
    @BindView(R.id.center_control_container)
    RelativeLayout centerControlContainer;
    private TextView alarmTitle;
    private OlpCarBean mOlpCarBean;
    /**
     * Current alarm ringtone player. It is stopped before being replaced in alarmDialogControl,
     * and stopped again by an alarm tap or a 0x2D report.
     */
    private MediaPlayer mediaPlayer;
    private AlertDialog deviceAlarm;
    /**
     * Built on the first find tap and shown again on later taps instead of being rebuilt.
     */
    private AlertDialog mapSelectDialog;
    /**
     * Created in onViewCreated; each single call requests one location fix and hands it to the
     * given listener.
     */
    private GaodeLocationUtil gaodeLocationUtil;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Assumes the host is MainActivity; any other host makes this cast throw. Later steps use
        // this field for connects, writes and dialogs.
        bleActivity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_control, null);
        // Binding must happen here, before onViewCreated and onStart touch the bound views.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    private MainActivity bleActivity;
    /**
     * Built lazily on the first notification check, then reused.
     */
    private AlertDialog notifyDialog;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        seekbarPower.setOnSeekBarChangeListener(this);
        mOlpCarBean = OlpCarBean.getInstance();
        gaodeLocationUtil = new GaodeLocationUtil(bleActivity);
        // Shows the last saved device name, or an empty label when none has been saved yet.
        String deviceName = (String) SpHelper.get("device_name", "");
        tvDeviceName.setText(deviceName);
        // From here on, connection, scan and data events arrive through the IBleActionCallback
        // methods below. The registration is dropped in onDestroy and on a back tap.
        bleActivity.registerBleActionCallback(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Checked on every start, so the dialog comes back each time the screen is shown while
        // notifications stay disabled.
        boolean areNotificationsEnabled = NotificationManagerCompat.from(bleActivity).areNotificationsEnabled();
        Lg.d("areNotificationsEnabled:" + areNotificationsEnabled);
        if (!areNotificationsEnabled) {
            showNotifyDialog();
        }
        String deviceMac = (String) SpHelper.get("device_mac", "");
        // The status text follows the global connection flag. When disconnected and a MAC is
        // saved, a connect starts at once, and its outcome is reported through the activity's gatt
        // callback.
        if (MyApplication.sIsConnected) {
            tvBleStateHint.setText(getString(R.string.ble_connected));
            tvBleStateHint.setTextColor(getResources().getColor(R.color.colorGreen));
        } else {
            tvBleStateHint.setText(getString(R.string.ble_disconnect));
            tvBleStateHint.setTextColor(getResources().getColor(R.color.colorRed));
            if (!TextUtils.isEmpty(deviceMac)) {
                BleManager.getInstance().connect(deviceMac, bleActivity.bleConnectGattCallback);
            }
        }
        // Labels are set again from string resources on every start, in addition to the layout's
        // own text.
        tvAlarm.setText(R.string.alarm);
        btnSelectType.setText(R.string.select_car_type);
        tvReleaseCover.setText(R.string.release_cover);
        tvPackCover.setText(R.string.pack_cover);
        tvSetting.setText(R.string.setting);
        tvFind.setText(R.string.find);
        tvBack.setText(R.string.back);
        tvPackUp.setText(R.string.pack_up);
        tvLetOut.setText(R.string.let_out);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Lg.d("onDestroy");
        // Unregisters without passing this instance, so the activity holds no callback once the
        // fragment is destroyed.
        bleActivity.unRegisterBleActionCallback();
    }


    @Override
    public String initKey() {
        return KEY;
    }

    /**
     * Runs on the main thread. The password bytes carried by the event are written to the device
     * as they are, and the success toast shows even when doWrite drops the write for lack of a
     * connection.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPsdSetSuccessEvent(PsdSetEvent event) {
        doWrite(event.psd);
        Toast.makeText(bleActivity, R.string.setting_change_psd_success, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void observerDisConnected(BleDevice bleDevice) {

    }


    @Override
    public void onStartConnect() {
        Lg.d("control onStartConnect");
        // Only the text changes. The colour stays as the previous state left it until success or
        // failure sets it.
        tvBleStateHint.setText(getText(R.string.ble_connect_ing));
    }


    @Override
    public void onConnectFail(BleDevice bleDevice, BleException exception) {
        Lg.d("control onConnectFail");
        tvBleStateHint.setTextColor(getResources().getColor(R.color.colorRed));
        tvBleStateHint.setText(getText(R.string.ble_disconnect));

    }

    @Override
    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
        Lg.d("control onConnectSuccess");
        tvDeviceName.setText(bleDevice.getName());
        tvBleStateHint.setText(getText(R.string.ble_connected));
        tvBleStateHint.setTextColor(getResources().getColor(R.color.colorGreen));
        // Requests the device state right after connecting, so the battery, stop and alarm views
        // can be refreshed by the parsing in onDeviceDataBack.
        doWrite(OlpCarBean.commonGetState());
        // Takes one location fix on each successful connect. It overwrites tag_latitude and
        // tag_longitude with plain decimal strings, for example 31.23 stored as "31.23". That tag
        // is the destination the find dialog later uses.
        gaodeLocationUtil.single(new GaodeLocationUtil.LocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                SpHelper.putCommit("tag_latitude", aMapLocation.getLatitude() + "");
                SpHelper.putCommit("tag_longitude", aMapLocation.getLongitude() + "");
                String address = "纬度：" + aMapLocation.getLatitude() + "经度：" + aMapLocation.getLongitude();
                Lg.d("高德地图定位---" + address);
            }
        });
    }


    @Override
    public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
        Lg.d("control onDisConnected");
        tvBleStateHint.setTextColor(getResources().getColor(R.color.colorRed));
        tvBleStateHint.setText(getText(R.string.ble_disconnect));
        // The isActiveDisConnected flag is not consulted. Any disconnect reported here starts a
        // new connect whenever a MAC is saved, and stops only if no MAC was ever stored.
        String deviceMac = (String) SpHelper.get("device_mac", "");
        if (!TextUtils.isEmpty(deviceMac)) {
            BleManager.getInstance().connect(deviceMac, bleActivity.bleConnectGattCallback);
        }
    }

    /**
     * The scan callbacks only log; scanning is not handled on this screen.
     */
    @Override
    public void onScanStarted() {
        Lg.d("control onScanStarted");
    }

    @Override
    public void onScanning(BleDevice bleDevice) {
        Lg.d("control scanning");
    }

    @Override
    public void onScanFinished() {
        Lg.d("control onScanFinished");
    }

    @OnClick({R.id.iv_less, R.id.iv_add, R.id.iv_dw, R.id.iv_alarm, R.id.btn_select_car_type, R.id.btn_stop, R.id.btn_head_up, R.id.btn_head_down,
            R.id.ll_release_cover, R.id.ll_pack_cover, R.id.btn_setting, R.id.btn_find, R.id.btn_back})
    public void onViewClicked(View view) {
        // While disconnected, only find and back still act. Every other tap opens the warning
        // dialog, which can reconnect.
        if (!MyApplication.sIsConnected) {
            if (view.getId() != R.id.btn_find && view.getId() != R.id.btn_back) {
                showWarnDialog();
                return;
            }
        }
        switch (view.getId()) {
            case R.id.btn_stop:
                // The stop button is deselected locally before the command is sent; a later 0x2C
                // report from the device can select it again.
                btnStop.setSelected(false);
                doWrite(OlpCarBean.commonStop());
                break;
            case R.id.btn_head_up:
                doWrite(OlpCarBean.commonHeadUp());
                break;
            case R.id.btn_head_down:
                doWrite(OlpCarBean.commonHeadDown());
                break;
            case R.id.btn_setting:
                startActivity(new Intent(bleActivity, SettingFragment.class));
                break;
            case R.id.btn_select_car_type:
                bleActivity.startActivityForResult(new Intent(bleActivity, SelectCarTypeActivity.class), SELECT_CAR_REQUEST);
                break;
            case R.id.ll_release_cover:
                doWrite(OlpCarBean.commonReleaseCover());
                break;
            case R.id.iv_less:
                doWrite(OlpCarBean.commonLess());

                break;
            case R.id.iv_add:
                doWrite(OlpCarBean.commonAdd());

                break;
            case R.id.btn_find:
                showSelectMapDialog();
                break;
            case R.id.ll_pack_cover:
                doWrite(OlpCarBean.commonPackCover());
                break;
            // Saves the current location as the tag that find will navigate to, overwriting the
            // tag stored at connect time, and confirms with a toast.
            case R.id.iv_dw:
                gaodeLocationUtil.single(new GaodeLocationUtil.LocationListener() {
                    @Override
                    public void onLocationChanged(AMapLocation aMapLocation) {
                        SpHelper.putCommit("tag_latitude", aMapLocation.getLatitude() + "");
                        SpHelper.putCommit("tag_longitude", aMapLocation.getLongitude() + "");
                        String address = "纬度：" + aMapLocation.getLatitude() + "经度：" + aMapLocation.getLongitude();
                        Lg.d("高德地图定位---" + address);
                        Toast.makeText(bleActivity, R.string.save_address_success, Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case R.id.iv_alarm:
                // Resets the alarm icon and silences any looping ringtone before sending the
                // alarm-set command.
                ivAlarm.setBackgroundResource(R.mipmap.ic_alarm);
                MyUtils.stopAlertRingtone(mediaPlayer);
                doWrite(OlpCarBean.commonAlarmSet());
                break;
            case R.id.btn_back:
                // Order matters. The screen switches to the connect fragment, and the callback is
                // removed before disconnecting, so this fragment's onDisConnected, which
                // reconnects, is not reached for this deliberate disconnect.
                bleActivity.replaceMode(BleConnectFragment.KEY);
                bleActivity.unRegisterBleActionCallback();
                BleManager.getInstance().disconnectAllDevice();
                break;
            default:
                break;
        }
    }

    /**
     * Every command path ends here. When disconnected it only shows a toast. Otherwise it writes
     * the bytes to the activity's current device on a fixed service and characteristic UUID, and
     * the activity's bleWriteCallback receives the write result.
     */
    public void doWrite(byte[] data) {
        if (!MyApplication.sIsConnected) {
            Toast.makeText(getContext(), "Is disconnected,check the equipment is normal.", Toast.LENGTH_SHORT).show();
            return;
        }
        Lg.d("写入操作:" + Arrays.toString(data));
        BleManager.getInstance().write(
                bleActivity.mBleDevice,
                "0000ffb0-0000-1000-8000-00805f9b34fb",
                "0000ffb1-0000-1000-8000-00805f9b34fb",
                data,
                bleActivity.bleWriteCallback);
    }

    /**
     * Built once and cached; later calls show the same dialog again. Cancel only dismisses.
     * Confirm asks NotifyManager to request notification permission, then dismisses.
     */
    private void showNotifyDialog() {
        if (notifyDialog != null) {
            notifyDialog.show();
            return;
        }
        // The false argument is passed to MyUtils.showDialog for all three dialogs here; its
        // effect is decided inside MyUtils.
        notifyDialog = MyUtils.showDialog(bleActivity, false,
                R.layout.dialog_warn,
                R.id.ll_dialog_judge, new MyUtils.DialogAble() {
            @Override
            public void onDataSet(View layout, AlertDialog dialog) {
                TextView tvTip = layout.findViewById(R.id.tv_tip);
                TextView tvTitle = layout.findViewById(R.id.tv_title);
                TextView tvEnter = layout.findViewById(R.id.tv_dialog_enter);
                tvEnter.setText(R.string.dialog_sure);
                tvTitle.setText(R.string.notify_hint);
                tvTip.setText(getString(R.string.dialog_notifyTitle));
                layout.findViewById(R.id.tv_dialog_cancel)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                layout.findViewById(R.id.tv_dialog_enter).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                NotifyManager.requestNotifyPermission(bleActivity);
                                dialog.dismiss();
                            }
                        });
            }
        });
    }

    private AlertDialog warnDialog;

    /**
     * Cached like the notify dialog. Confirm reconnects to the saved MAC or, when none is saved,
     * switches to the connect screen so a device can be chosen.
     */
    private void showWarnDialog() {
        if (warnDialog != null) {
            warnDialog.show();
            return;
        }
        warnDialog = MyUtils.showDialog(bleActivity, false,
                R.layout.dialog_warn,
                R.id.ll_dialog_judge, new MyUtils.DialogAble() {
            @Override
            public void onDataSet(View layout, AlertDialog dialog) {
                TextView tvTip = layout.findViewById(R.id.tv_tip);
                TextView tvTitle = layout.findViewById(R.id.tv_title);
                tvTitle.setText(R.string.is_connect);
                tvTip.setText(getString(R.string.ble_disconnect));
                layout.findViewById(R.id.tv_dialog_cancel)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                layout.findViewById(R.id.tv_dialog_enter).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String deviceMac = (String) SpHelper.get("device_mac", "");
                                if (TextUtils.isEmpty(deviceMac)) {
                                    bleActivity.replaceMode(BleConnectFragment.KEY);
                                } else {
                                    BleManager.getInstance().connect(deviceMac, bleActivity.bleConnectGattCallback);
                                }
                                dialog.dismiss();
                            }
                        });
            }
        });
    }

    /**
     * Offers two map apps, each opened with the current position as origin and the saved tag as
     * destination. The Gaode path waits for a fresh fix from the location helper. The Google path
     * uses whatever LocationUtils returns at once and shows a toast when that is null.
     */
    private void showSelectMapDialog() {
        if (mapSelectDialog != null) {
            mapSelectDialog.show();
            return;
        }
        mapSelectDialog = MyUtils.showDialog(bleActivity, false,
                R.layout.dialog_select_map,
                R.id.ll_dialog_judge, new MyUtils.DialogAble() {
            @Override
            public void onDataSet(View layout, AlertDialog dialog) {
                layout.findViewById(R.id.iv_close)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                layout.findViewById(R.id.tv_gaode).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses before the asynchronous fix arrives, so the map app opens
                        // later with no dialog still showing.
                        dialog.dismiss();
                        gaodeLocationUtil.single(new GaodeLocationUtil.LocationListener() {
                            @Override
                            public void onLocationChanged(AMapLocation aMapLocation) {
                                // When nothing was ever tagged, the destination falls back to the
                                // strings "0" and "0".
                                String aimLatitude = (String) SpHelper.get("tag_latitude", "0");
                                String aimLongitude = (String) SpHelper.get("tag_longitude", "0");
                                String address = "纬度：" + aMapLocation.getLatitude() + "经度：" + aMapLocation.getLongitude();
                                Lg.d("高德地图定位---" + address);
                                MapIntentUtils.goToGaode(bleActivity,
                                        "" + aMapLocation.getLatitude(),
                                        "" + aMapLocation.getLongitude(),aimLatitude,aimLongitude);
                            }
                        });
                    }
                });
                layout.findViewById(R.id.tv_google).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Location location = LocationUtils.getInstance(bleActivity).showLocation();
                        if (location != null) {
                            String aimLatitude = (String) SpHelper.get("tag_latitude", "0");
                            String aimLongitude = (String) SpHelper.get("tag_longitude", "0");
                            String address = "纬度：" + location.getLatitude() + "经度：" + location.getLongitude();
                            Lg.d("dev", "当前:"+address + " 标记:" + aimLatitude + "   " + aimLongitude);
                            MapIntentUtils.goToGoogle(bleActivity,
                                    "" + location.getLatitude(),
                                    "" + location.getLongitude(), aimLatitude, aimLongitude);
                        } else {
                            Toast.makeText(bleActivity, getString(R.string.cannot_get_current_address), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * The label shows progress minus ten, so progress 0 reads "-10" and progress 12 reads "2".
     * Nothing is sent while dragging.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        tvSeekbarProgress.setText(seekBar.getProgress() - 10 + "");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        tvSeekbarProgress.setText(seekBar.getProgress() - 10 + "");

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Sends one power command only when the thumb is released, using progress plus one.
        // Progress 12 shows "2" but sends commonPower(13).
        doWrite(OlpCarBean.commonPower(seekBar.getProgress() + 1));
    }

    /**
     * Device bytes are handled on the UI thread because they change views. A frame must have at
     * least three bytes and start with 0x42. Byte 1 picks the report type and byte 2 carries its
     * value.
     */
    @Override
    public void onDeviceDataBack(final byte[] data) {
        bleActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (data.length < 3) {
                    return;
                }
                if (data[0] != 0x42) {
                    return;
                }
                switch (data[1]) {
                    case 0x2B:
                        // Values 1 to 5 pick one of five battery icons and 0%, 25%, 50%, 75% or
                        // 100%. Any other value leaves both views unchanged.
                        switch (data[2]) {
                            case 0x01:
                                ivPowerInfo.setBackgroundResource(R.mipmap.ic_power0);
                                tvPowerInfo.setText("0%");
                                break;
                            case 0x02:
                                ivPowerInfo.setBackgroundResource(R.mipmap.ic_power1);
                                tvPowerInfo.setText("25%");
                                break;
                            case 0x03:
                                ivPowerInfo.setBackgroundResource(R.mipmap.ic_power2);
                                tvPowerInfo.setText("50%");
                                break;
                            case 0x04:
                                ivPowerInfo.setBackgroundResource(R.mipmap.ic_power3);
                                tvPowerInfo.setText("75%");
                                break;
                            case 0x05:
                                ivPowerInfo.setBackgroundResource(R.mipmap.ic_power4);
                                tvPowerInfo.setText("100%");
                                break;
                        }
                        break;
                    case 0x2C:
                        // A value of 1 selects the stop button; every other value deselects it.
                        if (data[2] == 0x01) {
                            btnStop.setSelected(true);
                        } else {
                            btnStop.setSelected(false);
                        }
                        break;
                    case 0x28:
                        // The power alarm preference defaults to true when unset. With it enabled,
                        // a value of 1 sets the alarm icon, shows a toast, starts the low-power
                        // sound and posts a notification with id 666.
                        boolean powerAlarmState = (boolean) SpHelper.get("power_alarm", true);
                        if (data[2] == 0x01 && powerAlarmState) {
                            ivAlarm.setBackgroundResource(R.mipmap.ic_alarm_ed);
                            Toast.makeText(bleActivity, R.string.power_alarm, Toast.LENGTH_SHORT).show();
                            alarmDialogControl(getString(R.string.power_template), true, R.raw.alarm_power_low);
                            NotifyManager.sendNotify(bleActivity, ControlFragment.class,
                                    getString(R.string.power_template),
                                    getString(R.string.power_alarm), 666);
                        }
                        break;
                    case 0x29:
                        // Same pattern as the power alarm, gated by device_alarm. It uses the
                        // simple alarm sound and id 888, and shows no toast.
                        boolean deviceAlarmState = (boolean) SpHelper.get("device_alarm", true);
                        if (data[2] == 0x01 && deviceAlarmState) {
                            ivAlarm.setBackgroundResource(R.mipmap.ic_alarm_ed);
                            alarmDialogControl(getString(R.string.ring_template), true, R.raw.alarm_simple);
                            NotifyManager.sendNotify(bleActivity, ControlFragment.class,
                                    getString(R.string.ring_template),
                                    getString(R.string.device_alarm), 888);
                        }
                        break;
                    // Reports of this type are accepted but change nothing.
                    case 0x2A:
                        break;
                    // Clears the alarm state the device reported, matching what a local alarm tap
                    // does to the icon and sound.
                    case 0x2D:
                        ivAlarm.setBackgroundResource(R.mipmap.ic_alarm);
                        MyUtils.stopAlertRingtone(mediaPlayer);
                        break;
                }
            }
        });

    }

    /**
     * The running player is stopped before the field is replaced, so an earlier alarm is not left
     * playing with no reference left to stop it. The true flag is passed to
     * MyUtils.playAlarmRingtone, which decides its effect.
     */
    private void alarmDialogControl(final String title, boolean isShow, @RawRes int resId) {
        MyUtils.stopAlertRingtone(mediaPlayer);
        mediaPlayer = MyUtils.playAlarmRingtone(bleActivity, resId, true);
    }
}
