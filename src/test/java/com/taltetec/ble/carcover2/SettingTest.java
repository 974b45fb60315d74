/*
 * Covers the startup prompts, the settings screen, language choice and TestActivity. Settings are
 * reached by clicking the control screen's setting button and building the started intent into a
 * SettingFragment activity, so every settings view is a new activity while screen still holds the
 * control fragment container. backToControl cycles the control activity through pause, stop,
 * restart and resume, as a return from another activity would.
 */
package com.taltetec.ble.carcover2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.taltetec.ble.carcover2.fragment.SettingFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 8 to 10 and 12: prompts, the settings screen, language and TestActivity. */
public class SettingTest extends AppTest {

    private View screen;

    private View openSettings() {
        screen = startConnected().findViewById(R.id.fragment_container);
        return settings();
    }

    private View settings() {
        click(screen, R.id.btn_setting);
        // Robolectric records started activities without launching them, so the intent is taken
        // from the shadow and built here. Each call consumes that recorded intent.
        return Robolectric.buildActivity(SettingFragment.class, shadowOf(app).getNextStartedActivity())
                .setup().get().getWindow().getDecorView();
    }

    /** Back from another screen: the control screen starts again. */
    private void backToControl() {
        // Restart and resume run the control screen's return-time checks; the idle then lets the
        // callbacks they post finish.
        controller.pause().stop().restart().resume();
        idle(100);
    }

    @Test
    public void notificationsOffPromptOpensTheNotificationSettings() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Switched off before the app starts, because the prompt appears at startup.
        shadowOf(notifications).setNotificationsEnabled(false);
        startApp();
        View prompt = dialog().getWindow().getDecorView();
        assertEquals(string(R.string.notify_hint), text(prompt, R.id.tv_title));
        click(prompt, R.id.tv_dialog_enter);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void gpsOffAsksToOpenLocationSettingsAndBluetoothOffToasts() {
        // GPS off at startup raises a platform AlertDialog, not the app's own dialog, so its
        // message is read through the shadow. Its positive button starts the location settings for
        // a result.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        startApp();
        android.app.AlertDialog gps = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(string(R.string.dialog_permission_gpsNotifyMsg), shadowOf(gps).getMessage());
        gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(controller.get()).getNextStartedActivityForResult().intent.getAction());
        // Bluetooth goes off only after startup, so the open-Bluetooth toast is expected from the
        // return to the control screen.
        BluetoothAdapter.getDefaultAdapter().disable();
        backToControl();
        assertEquals(string(R.string.ble_please_open_blue), toast());
    }

    @Test
    public void locationPermissionIsRequestedUntilGranted() {
        // With fine location denied, startup requests exactly that one permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startApp();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void newPasswordIsWrittenToTheCoverAndShortOnesAreIgnored() {
        View settings = openSettings();
        ((EditText) settings.findViewById(R.id.et_new_psd)).setText("123");
        click(settings, R.id.btn_change_psd);
        assertEquals(1, cover.received.size());
        ((EditText) settings.findViewById(R.id.et_new_psd)).setText("654321");
        click(settings, R.id.btn_change_psd);
        // Each digit is sent as its own byte value after 0x37 0x13, so "654321" becomes 6, 5, 4,
        // 3, 2, 1, which the simulated cover turns back into its password.
        assertArrayEquals(new byte[]{0x37, 0x13, 6, 5, 4, 3, 2, 1}, lastFrame());
        assertEquals(string(R.string.setting_change_psd_success), toast());
        assertEquals("654321", cover.password);
    }

    @Test
    public void powerAlarmSwitchTurnsThePowerAlarmOffAndOn() throws Exception {
        View settings = openSettings();
        // The first click turns the power alarm off, so the raised alarm plays nothing; the second
        // click turns it back on.
        click(settings, R.id.switch_power_alarm);
        cover.raisePowerAlarm();
        idle(100);
        assertNull(ringtone());
        click(settings, R.id.switch_power_alarm);
        cover.raisePowerAlarm();
        idle(100);
        assertTrue(ringtone().isPlaying());
    }

    @Test
    public void languageChoiceShowsTheControlScreenInIt() {
        // Choices and expected labels are paired by index. Only the first round starts the app;
        // later rounds reopen settings from the same control screen.
        int[] choices = {R.id.tv_language_cn, R.id.tv_language_tw, R.id.tv_language_english};
        String[] alarm = {"警报", "警報", "Alarm"};
        for (int i = 0; i < choices.length; i++) {
            View settings = i == 0 ? openSettings() : settings();
            click(settings, R.id.btn_language);
            click(dialog().getWindow().getDecorView(), choices[i]);
            backToControl();
            assertEquals(alarm[i], text(screen, R.id.tv_alarm));
        }
    }

    @Test
    public void testActivityAlarmRingsUntilEnter() throws Exception {
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        click(test.getWindow().getDecorView(), R.id.alarm);
        View alarm = dialog().getWindow().getDecorView();
        assertEquals("警报", text(alarm, R.id.tv_title));
        // Read by reflection from the field named mediaPlayer, so renaming that field breaks this
        // test.
        MediaPlayer ringtone = (MediaPlayer) field(test, "mediaPlayer");
        assertTrue(ringtone.isPlaying());
        click(alarm, R.id.tv_dialog_enter);
        assertFalse(ringtone.isPlaying());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void testActivityLanguageDialogClosesOrRecreatesInChinese() {
        ActivityController<TestActivity> test = Robolectric.buildActivity(TestActivity.class).setup();
        click(test.get().getWindow().getDecorView(), R.id.test_select_language);
        // Closing dismisses without a change; choosing Chinese afterwards recreates the activity,
        // and its alarm button then shows the Chinese label.
        click(dialog().getWindow().getDecorView(), R.id.iv_close);
        assertFalse(dialog().isShowing());
        click(test.get().getWindow().getDecorView(), R.id.test_select_language);
        click(dialog().getWindow().getDecorView(), R.id.tv_language_cn);
        assertEquals("警报", text(test.get().getWindow().getDecorView(), R.id.alarm));
    }
}
