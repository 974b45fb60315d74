/*
 * Main activity built on BleBaseActivity that swaps three cached fragments (splash, BLE connect,
 * control) in one container. The control fragment is shown first when MyApplication.sIsStarted is
 * set, otherwise the splash fragment. Writes go to the device stored by the base class and are
 * refused with a toast while disconnected. Password events and results from other screens both end
 * in doWrite, and the return from location settings restarts scanning once GPS is on.
 */
package com.taltetec.ble.carcover2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.taltetec.ble.carcover2.bean.OlpCarBean;
import com.taltetec.ble.carcover2.comm.Observer;
import com.taltetec.ble.carcover2.event.PsdSetEvent;
import com.taltetec.ble.carcover2.fragment.BleConnectFragment;
import com.taltetec.ble.carcover2.fragment.ControlFragment;
import com.taltetec.ble.carcover2.fragment.SplashFragment;
import com.taltetec.ble.carcover2.utils.GaodeLocationUtil;
import com.taltetec.ble.carcover2.utils.Lg;

import java.util.Arrays;
import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 总控制中心
 */
public class MainActivity extends BleBaseActivity implements Observer {

    private FragmentTransaction fragmentTransaction;
    private GaodeLocationUtil gaodeLocationUtil;
    private OlpCarBean mOlpCarBean;
    /**
     * One instance per fragment key, created in onCreate and reused by every mode switch.
     */
    private HashMap<String, Fragment> fragmentMap = new HashMap<>(); // 缓存Fragment
    private String currentKey = "";
    /**
     * Both codes are 100. onActivityResult compares only resultCode, whatever the request code.
     */
    public static int SELECT_CAR_REQUEST = 100, SELECT_CAR_RESPONSE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(MainActivity.this);
        setContentView(R.layout.activity_main);
        mOlpCarBean = OlpCarBean.getInstance();
        gaodeLocationUtil = new GaodeLocationUtil(this);

        fragmentMap.put(SplashFragment.KEY, new SplashFragment());
        fragmentMap.put(BleConnectFragment.KEY, new BleConnectFragment());
        fragmentMap.put(ControlFragment.KEY, new ControlFragment());

        if (MyApplication.sIsStarted) {
            replaceMode(ControlFragment.KEY);
        } else {
            replaceMode(SplashFragment.KEY);
        }
    }

    /**
     * commitAllowingStateLoss lets the swap run after the state is saved without throwing, at the
     * cost of losing it on restore.
     */
    public void replaceMode(String key) {
        currentKey = key;
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, fragmentMap.get(key));
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void addMode(String key) {
        currentKey = key;
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragment_container, fragmentMap.get(key));
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * currentKey is left unchanged, so it still names the last fragment that was replaced or
     * added.
     */
    public void removeMode(String key) {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.remove(fragmentMap.get(key));
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // super.onDestroy runs first, so this activity is already removed from ObserverManager
        // when devices are disconnected.
        BleManager.getInstance().disconnectAllDevice();
    }

    /**
     * 密码设置成功
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPsdSetSuccessEvent(PsdSetEvent event) {
        // The toast is shown as soon as doWrite returns, not after the write callback reports
        // success.
        doWrite(event.psd);
        Toast.makeText(context, R.string.setting_change_psd_success, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void observerDisConnected(BleDevice bleDevice) {

    }

    public void doWrite(byte[] content) {
        if (!MyApplication.sIsConnected) {
            Toast.makeText(this, "Is disconnected,check the equipment is normal.", Toast.LENGTH_SHORT).show();
            return;
        }
        Lg.d("\u5199\u5165\u64cd\u4f5c:" + Arrays.toString(content));
        // Writes to characteristic ffb1 of service ffb0; bleWriteCallback only logs the result.
        BleManager.getInstance().write(
                mBleDevice,
                "0000ffb0-0000-1000-8000-00805f9b34fb",
                "0000ffb1-0000-1000-8000-00805f9b34fb",
                content,
                bleWriteCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_OPEN_GPS:
                // Scanning restarts only if GPS is now on and the splash screen is not the current
                // fragment.
                if (checkGPSIsOpen() && !currentKey.equals(SplashFragment.KEY)) {
                    setScanRule();
                    startScan();
                }
                break;
        }
        if (resultCode == SELECT_CAR_RESPONSE) {
            // A missing "CarType" extra defaults to 1 before it is converted to a command with
            // OlpCarBean.commonCarType.
            int carType = data.getIntExtra("CarType", 1);
            doWrite(OlpCarBean.commonCarType(carType));
        }
    }
}
