/*
 * Binds its views with ButterKnife, then shows the two alarm switches from SharedPreferences,
 * which default to on, and writes each toggle straight back. A new password is built into a
 * change-password frame, posted on the EventBus as a PsdSetEvent and then saved locally. The
 * language dialog is built once per instance and reused; a choice saves and applies the language
 * and recreates this screen.
 */
package com.taltetec.ble.carcover2.fragment;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.clj.fastble.data.BleDevice;
import com.taltetec.ble.carcover2.BleBaseActivity;
import com.taltetec.ble.carcover2.R;
import com.taltetec.ble.carcover2.bean.OlpCarBean;
import com.taltetec.ble.carcover2.comm.Constants;
import com.taltetec.ble.carcover2.event.PsdSetEvent;
import com.taltetec.ble.carcover2.utils.LanguageUtil;
import com.taltetec.ble.carcover2.utils.MyUtils;
import com.taltetec.ble.carcover2.utils.SpHelper;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

/**
 * 设置: 修改密码, 两个警报开关, 语言. Started as an activity by ControlFragment.
 */
public class SettingFragment extends BleBaseActivity {

    @BindView(R.id.et_new_psd)
    EditText etNewPsd;
    @BindView(R.id.switch_power_alarm)
    Switch switchPowerAlarm;
    @BindView(R.id.switch_device_alarm)
    Switch switchDeviceAlarm;
    private AlertDialog selectLanguage;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_setting);
        // Must follow setContentView, because ButterKnife finds the bound views in the inflated
        // layout; until then the fields are null.
        ButterKnife.bind(this);
        // The cast relies on SpHelper.get returning a Boolean for a Boolean default. setChecked
        // can fire the bound OnCheckedChanged handler, which only writes the same value back.
        switchPowerAlarm.setChecked((boolean) SpHelper.get(Constants.POWER_ALARM, true));
        switchDeviceAlarm.setChecked((boolean) SpHelper.get(Constants.DEVICE_ALARM, true));
    }

    /**
     * Like the password dialog, ignores fewer than 6 characters. MainActivity writes the frame to
     * the cover.
     */
    @OnClick(R.id.btn_change_psd)
    public void onChangePsd() {
        String password = etNewPsd.getText().toString();
        // Fewer than 6 characters return silently: nothing is sent or saved, and no message is
        // shown.
        if (password.length() < 6) {
            return;
        }
        // commonCheckPsd converts the digits; its 2-byte head is dropped.
        byte[] checkPsd = OlpCarBean.commonCheckPsd(password);
        byte[] digits = Arrays.copyOfRange(checkPsd, 2, checkPsd.length);
        // The local copy is saved right after posting, and no reply from the cover is checked
        // first.
        EventBus.getDefault().post(new PsdSetEvent(OlpCarBean.commonChangePsd(digits)));
        SpHelper.putCommit(Constants.DEVICE_PASSWORD, password);
    }

    @OnCheckedChanged(R.id.switch_power_alarm)
    public void onPowerAlarmChanged(boolean isChecked) {
        // commit writes synchronously, so the value is stored before the handler returns.
        SpHelper.putCommit(Constants.POWER_ALARM, isChecked);
    }

    @OnCheckedChanged(R.id.switch_device_alarm)
    public void onDeviceAlarmChanged(boolean isChecked) {
        SpHelper.putCommit(Constants.DEVICE_ALARM, isChecked);
    }

    @Override
    public void observerDisConnected(BleDevice bleDevice) {

    }

    @OnClick(R.id.btn_language)
    public void showSelectLanguageDialog() {
        // The dialog field lives with this instance; recreate() builds a new instance, so after a
        // language change the dialog is built again.
        if (selectLanguage != null) {
            selectLanguage.show();
            return;
        }
        // false makes the dialog non-cancelable, so back and outside touches leave it open; only
        // the close icon or a language choice closes it.
        selectLanguage = MyUtils.showDialog(this, false, R.layout.dialog_select_language, R.id.ll_dialog_judge, new MyUtils.DialogAble() {
            @Override
            public void onDataSet(View layout, final AlertDialog dialog) {
                layout.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                // Each choice's tag is its language code.
                View.OnClickListener onLanguage = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // changeLanguage saves, applies and broadcasts the code; recreate then
                        // rebuilds this activity so its text is loaded in the new locale.
                        LanguageUtil.changeLanguage((String) v.getTag(), SettingFragment.this);
                        recreate();
                        dialog.dismiss();
                    }
                };
                layout.findViewById(R.id.tv_language_cn).setOnClickListener(onLanguage);
                layout.findViewById(R.id.tv_language_tw).setOnClickListener(onLanguage);
                layout.findViewById(R.id.tv_language_english).setOnClickListener(onLanguage);
            }
        });
    }
}
