/*
 * Shows the splash layout and, 2000 ms after its view is created, marks the app as started and has
 * MainActivity swap in ControlFragment. Destroying the view removes the pending runnable, so
 * leaving early cancels the swap.
 */
package com.taltetec.ble.carcover2.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltetec.ble.carcover2.MainActivity;
import com.taltetec.ble.carcover2.MyApplication;
import com.taltetec.ble.carcover2.R;

/**
 * 启动页, 短暂显示后进入控制页
 */
public class SplashFragment extends BaseFragment {

    public static String KEY = "SplashFragment";
    private static final long SPLASH_TIME = 2000;
    private Handler handler = new Handler();
    /**
     * getActivity() is cast to MainActivity, so this fragment works only inside that activity.
     */
    private Runnable toControl = new Runnable() {
        @Override
        public void run() {
            MyApplication.sIsStarted = true;
            ((MainActivity) getActivity()).replaceMode(ControlFragment.KEY);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The delay runs on the main looper's clock, which is why tests advance it by 2500 ms.
        handler.postDelayed(toControl, SPLASH_TIME);
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(toControl);
    }

    @Override
    public String initKey() {
        return KEY;
    }
}
