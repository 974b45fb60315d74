/*
 * Opens a route between two points in an external map app through an ACTION_VIEW intent, using
 * either Gaode's URI scheme or a Google Maps directions URL. Coordinates are strings placed into
 * the URI as given, with no check or encoding.
 */
package com.taltetec.ble.carcover2.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 打开地图应用, 从当前位置规划路线到标记位置
 */
public class MapIntentUtils {

    /**
     * Gaode's route plan by car; the coordinates are Gaode's own (dev=0), as its fixes give them.
     */
    public static void goToGaode(Context context, String startLatitude, String startLongitude, String aimLatitude, String aimLongitude) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amapuri://route/plan/?sourceApplication="
                + context.getPackageName() + "&slat=" + startLatitude + "&slon=" + startLongitude
                + "&dlat=" + aimLatitude + "&dlon=" + aimLongitude + "&dev=0&t=0")));
    }

    public static void goToGoogle(Context context, String startLatitude, String startLongitude, String aimLatitude, String aimLongitude) {
        // Origin and destination go as latitude,longitude pairs, for example an origin of
        // 52.5,13.4.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&origin="
                + startLatitude + "," + startLongitude + "&destination=" + aimLatitude + "," + aimLongitude)));
    }
}
