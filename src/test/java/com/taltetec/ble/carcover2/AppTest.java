/*
 * A shared Robolectric base for end-to-end app tests. Before each test it grants location
 * permissions, turns GPS on, gives every media source a 1000 ms length so MediaPlayer.create
 * works, resets the app's static flags and leaves exactly one cover in range. Its helpers start
 * MainActivity, advance the main looper's fake clock, click views, read dialogs and toasts, feed
 * GPS fixes and read private fields by reflection. controller is set by startApp and drives the
 * activity lifecycle.
 */
package com.taltetec.ble.carcover2;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.taltetec.ble.carcover2.comm.Constants;
import com.taltetec.ble.carcover2.fragment.ControlFragment;
import com.taltetec.ble.carcover2.utils.SpHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import sim.Cover;

/**
 * The host's part, as a user's phone would do it: location granted and on, one cover in range.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String MAC = "AA:BB:CC:00:00:01";
    protected Application app;
    protected LocationManager locationManager;
    protected Cover cover;
    protected ActivityController<MainActivity> controller;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Static flags outlive a test in the same JVM, so they are reset to force a cold start.
        MyApplication.sIsConnected = false;
        MyApplication.sIsStarted = false;
        // Cleared so that covers added by an earlier test do not appear in this one's scans.
        Cover.IN_RANGE.clear();
        cover = new Cover("Cover A", MAC, "123456");
        Cover.IN_RANGE.add(cover);
    }

    protected static void idle(long millis) {
        // Runs every task that falls due within millis on the main looper and advances its clock;
        // delayed posts such as the splash run only once idled past.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the app as Android does and waits out the splash. */
    protected MainActivity startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // 2500 ms clears the 2000 ms splash delay with some margin.
        idle(2500);
        return controller.get();
    }

    /** A returning user: the cover was saved before, so the control screen connects to it. */
    protected MainActivity startConnected() {
        SpHelper.putCommit(Constants.DEVICE_NAME, "Cover A");
        SpHelper.putCommit(Constants.DEVICE_MAC, MAC);
        MainActivity activity = startApp();
        // The extra second lets the control screen's connection to the saved cover finish.
        idle(1000);
        return activity;
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        // 500 ms of fake time after each click lets posted work settle.
        idle(500);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String string(int id) {
        return app.getString(id);
    }

    protected byte[] lastFrame() {
        // The newest frame the cover received; if no frame has arrived this throws an index error.
        return cover.received.get(cover.received.size() - 1);
    }

    /** The platform GPS reports a position until done, as the Gaode client waits for it. */
    protected void gps(double latitude, double longitude, BooleanSupplier done) throws InterruptedException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // At most 100 rounds of 100 ms fake time plus 50 ms real sleep, about 5 s of wall time;
        // the real sleep gives work that runs off the main looper time to finish.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(locationManager).simulateLocation(location);
            idle(100);
            Thread.sleep(50);
        }
    }

    protected ControlFragment control() {
        return (ControlFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The control screen's alarm player. */
    protected MediaPlayer ringtone() throws ReflectiveOperationException {
        // Reads ControlFragment's private mediaPlayer by name, so renaming that field breaks these
        // tests.
        return (MediaPlayer) field(control(), "mediaPlayer");
    }

    protected static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the object's own class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
