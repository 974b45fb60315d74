/*
 * Drives MainActivity end to end against the covers in range. It covers the splash-to-control
 * switch, the scan list with pull-to-refresh, the three outcomes of the password dialog, the ways
 * a pending connection is dropped, per-connection retries of notify setup and the teardown of the
 * progress dialog. Most tests reach the device list through connectScreen, then work through rows
 * and the dialogs they open, advancing fake time after each step.
 */
package com.taltetec.ble.carcover2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.taltetec.ble.carcover2.comm.Constants;
import com.taltetec.ble.carcover2.fragment.ControlFragment;
import com.taltetec.ble.carcover2.fragment.SplashFragment;
import com.taltetec.ble.carcover2.utils.SpHelper;
import com.taltetec.ble.carcover2.view.PullToRefreshLayout;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;

import sim.Cover;

/** Jobs 1 to 3: start, scan, connect and password. */
public class ConnectTest extends AppTest {

    private Fragment fragment() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** A first start, then back from the control screen, as a new user reaches the list. */
    private View connectScreen() {
        // With nothing saved, startApp lands on the control screen, and its back button leads to
        // the screen holding the device list.
        click(startApp().findViewById(R.id.fragment_container), R.id.btn_back);
        return fragment().getView();
    }

    private ListView list(View screen) {
        ListView list = screen.findViewById(R.id.lv_ble_device);
        // A ListView creates no rows without a layout pass; populateItems builds them so
        // getChildAt returns real row views.
        shadowOf(list).populateItems();
        return list;
    }

    /** Taps the row, or the view with that id in it. */
    private void tapRow(View screen, int row, int id) {
        View view = list(screen).getChildAt(row);
        (id == 0 ? view : view.findViewById(id)).performClick();
        idle(1000);
    }

    private static void enter(AlertDialog dialog, String password) {
        ((EditText) dialog.findViewById(R.id.et_psd)).setText(password);
        // Clicks through the dialog's decor view, because the enter button lives in the dialog
        // window, not the activity.
        click(dialog.getWindow().getDecorView(), R.id.tv_dialog_enter);
    }

    /** A pull down on the list. Frames are not drawn here, so the spinner's animation end is. */
    private static void pull(ViewGroup layout) throws ReflectiveOperationException {
        long now = SystemClock.uptimeMillis();
        // Goes down at y=10, then moves in 100-pixel steps to y=650, well past the distance
        // SwipeRefreshLayout needs before it starts a refresh.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 50; y <= 650; y += 100) {
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 650, 0));
        idle(1000);
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // onAnimationEnd is protected on View, so reflection is needed; the layout's last child is
        // taken to be the spinner.
        animationEnd.invoke(layout.getChildAt(layout.getChildCount() - 1));
        idle(500);
    }

    @Test
    public void startShowsTheSplashThenControlAndARecreatedActivitySkipsTheSplash() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(fragment() instanceof SplashFragment);
        idle(2500);
        assertTrue(fragment() instanceof ControlFragment);
        // recreate acts like a configuration change; the control screen must return at once,
        // without a second 2000 ms splash.
        controller.recreate();
        idle(100);
        assertTrue(fragment() instanceof ControlFragment);
    }

    @Test
    public void scanListsEachCoverOncePullRescansAndScanEndHidesLoading() throws Exception {
        Cover.IN_RANGE.add(new Cover("Cover B", "AA:BB:CC:00:00:02", "111111"));
        View screen = connectScreen();
        // Two covers give exactly two rows, so each is listed only once.
        assertEquals(2, list(screen).getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ble_scan_container).getVisibility());
        // 10 s of fake time outlasts the scan, after which the loading view must be gone.
        idle(10000);
        assertEquals(View.GONE, screen.findViewById(R.id.ble_scan_container).getVisibility());
        Cover.IN_RANGE.add(new Cover("Cover C", "AA:BB:CC:00:00:03", "111111"));
        PullToRefreshLayout pullToRefresh = screen.findViewById(R.id.pull_to_refresh);
        pull(pullToRefresh);
        assertEquals(3, list(screen).getCount());
        idle(10000);
        assertFalse(pullToRefresh.isRefreshing());
    }

    @Test
    public void passwordDialogIgnoresShortInputRefusesWrongAndSavesTheCoverOnRight() throws Exception {
        View screen = connectScreen();
        tapRow(screen, 0, 0);
        AlertDialog dialog = dialog();
        assertTrue(dialog.isShowing());
        enter(dialog, "12345");
        // A 5-character password is ignored, so nothing reaches the cover.
        assertTrue(cover.received.isEmpty());
        enter(dialog, "654321");
        assertEquals(string(R.string.psd_error), toast());
        assertTrue(dialog.isShowing());
        enter(dialog, "123456");
        assertEquals(string(R.string.psd_success), toast());
        // Waits until a GPS fix has been stored; the saved latitude must then be the string 52.5.
        gps(52.5, 13.4, () -> !"0".equals(SpHelper.get(Constants.TAG_LATITUDE, "0")));
        assertEquals("52.5", SpHelper.get(Constants.TAG_LATITUDE, "0"));
        assertEquals("Cover A", SpHelper.get(Constants.DEVICE_NAME, ""));
        assertEquals(MAC, SpHelper.get(Constants.DEVICE_MAC, ""));
        assertEquals("123456", SpHelper.get(Constants.DEVICE_PASSWORD, ""));
        assertTrue(fragment() instanceof ControlFragment);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closeAndCancelDisconnectAndRescanAndTheListDisconnects() {
        View screen = connectScreen();
        tapRow(screen, 0, 0);
        // Added before closing, so the rescan that follows the close finds it and the list shows
        // two rows.
        Cover.IN_RANGE.add(new Cover("Cover B", "AA:BB:CC:00:00:02", "111111"));
        click(dialog().getWindow().getDecorView(), R.id.iv_close);
        assertNull(cover.link);
        assertFalse(dialog().isShowing());
        assertEquals(2, list(screen).getCount());
        tapRow(screen, 0, 0);
        click(dialog().getWindow().getDecorView(), R.id.tv_dialog_cancel);
        assertNull(cover.link);
        tapRow(screen, 0, 0);
        // The third tap connects, and the dialog is dismissed directly, so the connection stays
        // up.
        assertNotEquals(null, cover.link);
        dialog().dismiss();
        // Disconnecting from the list must drop both the cover's link and its row, which leaves
        // one row.
        tapRow(screen, 1, R.id.btn_disconnect);
        assertNull(cover.link);
        assertEquals(1, list(screen).getCount());
    }

    @Test
    public void eachConnectionRetriesNotifySetupAndChecksThePasswordOfItsOwnCover() {
        Cover.IN_RANGE.add(new Cover("Cover B", "AA:BB:CC:00:00:02", "111111"));
        View screen = connectScreen();
        // Five failed notify setups outlast the first connection's retries, which end with no
        // link; the next tap's connection then succeeds within its own retries.
        cover.notifyFailures = 5;
        tapRow(screen, 0, 0);
        assertNull(cover.link);
        click(dialog().getWindow().getDecorView(), R.id.iv_close);
        tapRow(screen, 0, 0);
        assertNotNull(cover.link);
        click(dialog().getWindow().getDecorView(), R.id.iv_close);
        tapRow(screen, 1, 0);
        // The password is checked against Cover B, the cover of this connection, not against the
        // cover tried first.
        enter(dialog(), "111111");
        assertEquals(string(R.string.psd_success), toast());
        assertEquals("AA:BB:CC:00:00:02", SpHelper.get(Constants.DEVICE_MAC, ""));
    }

    @Test
    public void closingTheAppWhileConnectingClosesTheProgressDialog() {
        list(connectScreen()).getChildAt(0).performClick();
        // Only 10 ms pass, so the connection is still in progress and its progress dialog is
        // showing.
        idle(10);
        assertTrue(controller.get().connectDialog.isShowing());
        // Destroying the activity mid-connect must dismiss the dialog, so its window does not
        // outlive the activity.
        controller.pause().stop().destroy();
        assertFalse(controller.get().connectDialog.isShowing());
    }
}
