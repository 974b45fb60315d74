/*
 * Wraps the Gaode location client for one-shot fixes. Each call to single builds its own client,
 * asks for a single GPS-first location, destroys the client on the first callback and forwards
 * only successful fixes. Keeping the application context stops an activity passed in from being
 * held by the client.
 */
package com.taltetec.ble.carcover2.utils;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * 高德单次定位
 */
public class GaodeLocationUtil {

    private Context context;

    public GaodeLocationUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Takes one fix and hands it to listener; a failed fix is only logged.
     */
    public void single(final LocationListener listener) {
        final AMapLocationClient client = new AMapLocationClient(context);
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setOnceLocation(true);
        option.setGpsFirst(true);
        client.setLocationOption(option);
        client.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // Destroyed before the result is checked, so the client is released on failure as
                // well.
                client.onDestroy();
                if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    listener.onLocationChanged(aMapLocation);
                } else {
                    Lg.d("高德定位失败:" + aMapLocation.getErrorCode() + " " + aMapLocation.getErrorInfo());
                }
            }
        });
        client.startLocation();
    }

    public interface LocationListener {
        void onLocationChanged(AMapLocation aMapLocation);
    }
}
