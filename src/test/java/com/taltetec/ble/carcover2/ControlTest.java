/*
 * Drives the control screen against the simulated cover. It checks the frames each control writes,
 * how the cover's replies change the views, how alarms are shown and silenced, how a lost link is
 * handled, and how the saved car position feeds the route intents. Radio callbacks and cover
 * replies are posted to the main looper, so tests idle it after such actions before asserting.
 * They then read cover.received, the last written frame, or views found under the fragment
 * container.
 */
package com.taltetec.ble.carcover2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.taltetec.ble.carcover2.comm.Constants;
import com.taltetec.ble.carcover2.fragment.BleConnectFragment;
import com.taltetec.ble.carcover2.utils.SpHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import sim.Cover;

/** Jobs 4 to 7 and 11: the control screen with the cover. */
public class ControlTest extends AppTest {

    /**
     * The fragment container of the started activity. Views of whichever fragment it currently
     * holds are looked up under it, so it must be set by connect() or directly before any lookup.
     */
    private View screen;

    private void connect() {
        screen = startConnected().findViewById(R.id.fragment_container);
    }

    private int iconOf(int id) {
        // Compares resource ids rather than drawables. Robolectric's drawable shadow records the
        // resource a background was created from, so an icon check is an int comparison, such as
        // R.mipmap.ic_alarm_ed against R.mipmap.ic_alarm.
        return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void controlScreenReconnectsToTheSavedCoverOnStartAndAfterADropAndQueriesItsState() {
        connect();
        assertEquals("Cover A", text(screen, R.id.tv_device_name));
        assertEquals(string(R.string.ble_connected), text(screen, R.id.tv_ble_state_hint));
        // The first frame after connecting is 0x37 0x0b, which the simulated cover answers with
        // its power and stop state.
        assertArrayEquals(new byte[]{0x37, 0x0b}, cover.received.get(0));
        // The drop is reported as not active: the cover lost the link, rather than the app closing
        // it.
        cover.disconnect(false);
        idle(1000);
        assertEquals(string(R.string.ble_connected), text(screen, R.id.tv_ble_state_hint));
        // After a second of idle time the same query is the cover's second received frame, which
        // shows the screen reconnected and asked again.
        assertArrayEquals(new byte[]{0x37, 0x0b}, cover.received.get(1));
    }

    @Test
    public void eachButtonWritesItsFrame() {
        connect();
        // Buttons and frames are paired by index: clicking buttons[i] must leave frames[i] as the
        // last frame written, e.g. btn_stop gives 0x37 0x0e. Reordering one array without the
        // other breaks the test.
        int[] buttons = {R.id.btn_stop, R.id.btn_head_up, R.id.btn_head_down, R.id.ll_release_cover,
                R.id.ll_pack_cover, R.id.iv_less, R.id.iv_add};
        byte[][] frames = {{0x37, 0x0e}, {0x37, 0x0c}, {0x37, 0x0d}, {0x37, 0x0f}, {0x37, 0x10}, {0x37, 0x12}, {0x37, 0x11}};
        for (int i = 0; i < buttons.length; i++) {
            click(screen, buttons[i]);
            assertArrayEquals(frames[i], lastFrame());
        }
        SeekBar seekBar = screen.findViewById(R.id.seekbar_power);
        // setProgress alone does not fire onStopTrackingTouch, so the listener is called directly.
        // Progress 15 is shown as 5 but sent as 16 after the 0x37 0x11 head, so the raw progress
        // is mapped differently for display and for the frame.
        seekBar.setProgress(15);
        control().onStopTrackingTouch(seekBar);
        idle(100);
        assertEquals("5", text(screen, R.id.tv_seekbar_progress));
        assertArrayEquals(new byte[]{0x37, 0x11, 16}, lastFrame());
    }

    @Test
    public void whileDisconnectedAButtonWarnsAndEnterReconnectsOrOpensTheConnectScreen() {
        // With no cover in range the startup connect can only fail. The test relies on it having
        // failed within the minute of idle time, so the screen is disconnected once the cover is
        // put back.
        Cover.IN_RANGE.clear();
        connect();
        idle(60000);
        Cover.IN_RANGE.add(cover);
        control().onStopTrackingTouch((SeekBar) screen.findViewById(R.id.seekbar_power));
        assertEquals("Is disconnected,check the equipment is normal.", toast());
        click(screen, R.id.btn_stop);
        // No frame reaches the cover while disconnected; the stop button only raises the confirm
        // dialog checked next.
        assertTrue(cover.received.isEmpty());
        assertEquals(string(R.string.is_connect), text(dialog().getWindow().getDecorView(), R.id.tv_title));
        click(dialog().getWindow().getDecorView(), R.id.tv_dialog_enter);
        idle(1000);
        assertNotNull(cover.link);

        click(screen, R.id.btn_back);
        // Back disconnects actively, which clears cover.link, and the connect screen replaces the
        // control fragment.
        assertNull(cover.link);
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BleConnectFragment);
    }

    @Test
    public void withNoSavedCoverTheWarnDialogOpensTheConnectScreen() {
        screen = startApp().findViewById(R.id.fragment_container);
        click(screen, R.id.iv_add);
        click(dialog().getWindow().getDecorView(), R.id.tv_dialog_enter);
        idle(200);
        ListView list = controller.get().findViewById(R.id.lv_ble_device);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void powerAndStopStateComeFromTheCover() {
        // Both shown cases fit (level - 1) * 25: level 3 gives 50% here, and level 2 gives 25% in
        // the last test.
        cover.power = 3;
        cover.stopped = true;
        connect();
        assertEquals("50%", text(screen, R.id.tv_power_info));
        assertEquals(R.mipmap.ic_power2, iconOf(R.id.iv_power_info));
        assertTrue(screen.findViewById(R.id.btn_stop).isSelected());
        // Head up makes the cover reply with stop state 0, which clears the selected stop button.
        click(screen, R.id.btn_head_up);
        assertFalse(screen.findViewById(R.id.btn_stop).isSelected());
    }

    @Test
    public void alarmsShowIconToastRingtoneAndNotificationAndTheAlarmButtonStopsThem() throws Exception {
        connect();
        // The cover posts the alarm frame, so the idle must come before the icon, toast, ringtone
        // and the notification with id 666 are checked. The device alarm below uses id 888.
        cover.raisePowerAlarm();
        idle(100);
        assertEquals(R.mipmap.ic_alarm_ed, iconOf(R.id.iv_alarm));
        assertEquals(string(R.string.power_alarm), toast());
        assertTrue(ringtone().isPlaying());
        assertEquals(string(R.string.power_template), shadowOf(shadowOf(notifications()).getNotification(666)).getContentTitle());
        cover.raiseDeviceAlarm();
        idle(100);
        assertEquals(string(R.string.device_alarm), shadowOf(shadowOf(notifications()).getNotification(888)).getContentText());
        // Fetched after the second alarm, so the player checked after the alarm button is the one
        // playing at that moment.
        MediaPlayer ringtone = ringtone();
        assertTrue(ringtone.isPlaying());

        click(screen, R.id.iv_alarm);
        assertFalse(ringtone.isPlaying());
        // The alarm button writes 0x37 0x14 0x01, and it also stops the player and restores the
        // plain alarm icon.
        assertArrayEquals(new byte[]{0x37, 0x14, 0x01}, lastFrame());
        assertEquals(R.mipmap.ic_alarm, iconOf(R.id.iv_alarm));
    }

    @Test
    public void aDeviceAlarmWithItsSettingOffShowsNothing() throws Exception {
        // Committed before connect, so the setting is in place when the screen starts. A device
        // alarm then changes neither icon nor sound and posts no notification.
        SpHelper.putCommit(Constants.DEVICE_ALARM, false);
        connect();
        cover.raiseDeviceAlarm();
        idle(100);
        assertEquals(R.mipmap.ic_alarm, iconOf(R.id.iv_alarm));
        assertNull(ringtone());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void markTheCarThenRouteToItWithGaodeOrGoogle() throws Exception {
        connect();
        // Reset to the string "0", which the condition passed to gps below treats as not yet
        // saved.
        SpHelper.putCommit(Constants.TAG_LATITUDE, "0");
        click(screen, R.id.iv_dw);
        // The lambda becomes true once the saved latitude is no longer "0", i.e. once the fed
        // position has been stored.
        gps(52.5, 13.4, () -> !"0".equals(SpHelper.get(Constants.TAG_LATITUDE, "0")));
        assertEquals(string(R.string.save_address_success), toast());
        assertEquals("52.5", SpHelper.get(Constants.TAG_LATITUDE, "0"));

        click(screen, R.id.btn_find);
        click(dialog().getWindow().getDecorView(), R.id.tv_gaode);
        // The second position, 52.6 by 13.5, is the route start, and the saved 52.5 by 13.4 is its
        // end. The Gaode uri carries them as slat and dlat/dlon, while the Google url below
        // carries them as origin and destination.
        gps(52.6, 13.5, () -> shadowOf(app).peekNextStartedActivity() != null);
        String route = shadowOf(app).getNextStartedActivity().getDataString();
        assertTrue(route, route.startsWith("amapuri://route/plan/") && route.contains("&slat=52.") && route.contains("&dlat=52.5&dlon=13.4"));

        click(screen, R.id.btn_find);
        click(dialog().getWindow().getDecorView(), R.id.tv_google);
        assertEquals("https://www.google.com/maps/dir/?api=1&origin=52.6,13.5&destination=52.5,13.4",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void googleRouteWithNoPlatformLocationOnlyToasts() {
        connect();
        click(screen, R.id.btn_find);
        click(dialog().getWindow().getDecorView(), R.id.tv_google);
        assertEquals(string(R.string.cannot_get_current_address), toast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pickingCarTypeTwoWritesItToTheCover() {
        connect();
        click(screen, R.id.btn_select_car_type);
        // Robolectric does not pass results between activities, so the test builds the picker from
        // the captured intent, clicks its second row, and hands the result code and intent back to
        // the control activity itself.
        Intent intent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        ActivityController<SelectCarTypeActivity> picker = Robolectric.buildActivity(SelectCarTypeActivity.class, intent).setup();
        ListView types = (ListView) ((ViewGroup) picker.get().findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(types).performItemClick(1);
        shadowOf(controller.get()).receiveResult(intent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        idle(100);
        // Row position 1 is car type two, written as 0x37 0x12 0x02.
        assertArrayEquals(new byte[]{0x37, 0x12, 0x02}, lastFrame());
    }

    @Test
    public void aPowerReportLeavesTheStopStateAndBadReportsChangeNothing() {
        cover.stopped = true;
        connect();
        // Only this first report is well formed: a power report of level 2. The next four are
        // ignored: one too short, one with a wrong head byte, one with level 6 outside 1 to 5, and
        // one 0x28 frame (the type raisePowerAlarm sends) with value 0. So the result is 25%, stop
        // still selected and no alarm icon.
        control().onDeviceDataBack(new byte[]{0x42, 0x2B, 0x02});
        control().onDeviceDataBack(new byte[]{0x42, 0x2B});
        control().onDeviceDataBack(new byte[]{0x41, 0x2B, 0x03});
        control().onDeviceDataBack(new byte[]{0x42, 0x2B, 0x06});
        control().onDeviceDataBack(new byte[]{0x42, 0x28, 0x00});
        idle(100);
        assertEquals("25%", text(screen, R.id.tv_power_info));
        assertTrue(screen.findViewById(R.id.btn_stop).isSelected());
        assertEquals(R.mipmap.ic_alarm, iconOf(R.id.iv_alarm));
    }
}
