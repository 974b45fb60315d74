/*
 * Test screen with two dialogs. One shows an alarm dialog with a looping ringtone that stops when
 * the dialog is confirmed. The other picks a language, saves it through LanguageUtil and recreates
 * the activity. Both dialogs are built once with MyUtils.showDialog and shown again from the
 * stored reference later.
 */
package com.taltetec.ble.carcover2;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.taltetec.ble.carcover2.utils.LanguageUtil;
import com.taltetec.ble.carcover2.utils.MyUtils;

public class TestActivity extends AppCompatActivity {

    private AlertDialog deviceAlarm, selectLanguage;
    private MediaPlayer mediaPlayer;
    @BindView(R.id.alarm)
    Button alarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        ButterKnife.bind(this);
        // Set after ButterKnife.bind, so this listener replaces the one bound to onViewClicked for
        // the alarm button; onViewClicked therefore only acts on the language button.
        findViewById(R.id.alarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeviceAlarmDialog("\u8b66\u62a5");
            }
        });
    }

    private void showDeviceAlarmDialog(String title) {
        // A dialog that exists but is hidden is shown again with a new ringtone player. The new
        // player replaces the mediaPlayer reference that the confirm button stops.
        if (deviceAlarm != null && !deviceAlarm.isShowing()) {
            deviceAlarm.show();
            mediaPlayer = MyUtils.playAlarmRingtone(this, R.raw.alarm_simple, true);
            return;
        }
        mediaPlayer = MyUtils.playAlarmRingtone(this, R.raw.alarm_simple, true);
        deviceAlarm = MyUtils.showDialog(TestActivity.this, false, R.layout.dialog_alarm, R.id.ll_dialog_judge, new MyUtils.DialogAble() {
            @Override
            public void onDataSet(View layout, AlertDialog dialog) {
                TextView tv_title = layout.findViewById(R.id.tv_title);
                tv_title.setText(title);
                layout.findViewById(R.id.tv_dialog_enter).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The ringtone stops before the dialog closes; the dialog itself is kept
                        // for reuse.
                        MyUtils.stopAlertRingtone(mediaPlayer);
                        deviceAlarm.dismiss();
                    }
                });
            }
        });
    }


    @OnClick({R.id.alarm, R.id.test_select_language})
    public void onViewClicked(View view) {
        if (view.getId() == R.id.test_select_language) {
            showSelectLanguageDialog();
        }
    }

    /**
     * Later calls show the stored dialog instead of building a new one.
     */
    private void showSelectLanguageDialog() {
        if (selectLanguage != null) {
            selectLanguage.show();
            return;
        }
        selectLanguage = MyUtils.showDialog(this, false, R.layout.dialog_select_language, R.id.ll_dialog_judge, new MyUtils.DialogAble() {
            @Override
            public void onDataSet(View layout, final AlertDialog dialog) {
                layout.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                layout.findViewById(R.id.tv_language_cn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each language button saves its code ("zh", "tw" or "en") and then
                        // recreates the activity so its layout reloads with that language.
                        LanguageUtil.changeLanguage("zh", TestActivity.this);
                        TestActivity.this.recreate();
                        dialog.dismiss();
                    }
                });
                layout.findViewById(R.id.tv_language_tw).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LanguageUtil.changeLanguage("tw", TestActivity.this);
                        TestActivity.this.recreate();
                        dialog.dismiss();
                    }
                });
                layout.findViewById(R.id.tv_language_english).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LanguageUtil.changeLanguage("en", TestActivity.this);
                        TestActivity.this.recreate();
                        dialog.dismiss();
                    }
                });
            }
        });
    }


}
