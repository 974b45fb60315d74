/*
 * Builds a phone-like host in Robolectric, launches MainActivity with the manifest's launcher
 * intent and prints the current screen twice: once right after setup and once after three seconds
 * of main-looper time. Each print names the fragment in the container and then walks the window's
 * view tree, printing visible non-empty text.
 */
package com.taltetec.ble.carcover2;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sim.Cover;

/**
 * The start, run by the README's start command and kept out of the test run: Robolectric hosts the
 * app as a phone would (location granted and on with a position, one cover in range), starts it
 * from its manifest and prints what each screen shows. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.54);
        here.setLongitude(114.06);
        shadowOf(locationManager).simulateLocation(here);
        Cover.IN_RANGE.add(new Cover("Car Cover 1", "AA:BB:CC:00:00:01", "123456"));

        // If the manifest declared no launcher entry, launcher would be null and the next line
        // would throw.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("application " + app.getClass().getSimpleName() + ", launcher " + launcher.getComponent().getShortClassName());
        FragmentActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        print(activity);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        print(activity);
    }

    private static void print(FragmentActivity activity) {
        // Expects a fragment in the container; with none, getClass on null throws.
        System.out.println("== " + activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with all its children, so only what the screen
        // shows is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text is left out; buttons extend TextView, so their labels are printed too.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
