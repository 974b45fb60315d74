// Stand-in for the car cover, a BLE device (plain, not a rebuilt firmware): it answers the frames
// that bean/OlpCarBean builds with the replies BleConnectFragment and ControlFragment read,
// computed from what it receives and its own state. The FastBle stand-in's scans find the covers
// in IN_RANGE and its connects reach them; a run can raise alarms, fail notify setups and read the
// frames received.
package sim;

import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;

public class Cover {

    public static final String SERVICE = "0000ffb0-0000-1000-8000-00805f9b34fb";
    public static final String WRITE = "0000ffb1-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY = "0000ffb2-0000-1000-8000-00805f9b34fb";
    public static final List<Cover> IN_RANGE = new ArrayList<>();

    public final BleDevice device;
    public final List<byte[]> received = new ArrayList<>();
    public String password;
    /** 1 to 5. */
    public int power = 5;
    public boolean stopped;
    /** The app's side of the link and of notifications on NOTIFY, while they are up. */
    public BleGattCallback link;
    public BleNotifyCallback notify;
    /** How many notify setups fail before one succeeds. */
    public int notifyFailures;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Cover(String name, String mac, String password) {
        device = new BleDevice(name, mac);
        this.password = password;
    }

    public void receive(byte[] frame) {
        received.add(frame);
        if (frame.length < 2 || frame[0] != 0x37) {
            return;
        }
        switch (frame[1]) {
            case 0x0a:
                send(0x0a, digits(frame).equals(password) ? 1 : 0);
                break;
            case 0x13:
                password = digits(frame);
                break;
            case 0x0b:
                send(0x2B, power);
                send(0x2C, stopped ? 1 : 0);
                break;
            case 0x0e:
                stopped = true;
                send(0x2C, 1);
                break;
            case 0x0c:
            case 0x0d:
            case 0x0f:
            case 0x10:
                stopped = false;
                send(0x2C, 0);
                break;
            case 0x14:
                send(0x2D, 0);
                break;
        }
    }

    public void raisePowerAlarm() {
        send(0x28, 1);
    }

    public void raiseDeviceAlarm() {
        send(0x29, 1);
    }

    /**
     * Drops the link: active when the app asked for it, not when the cover lost it.
     */
    public void disconnect(final boolean active) {
        final BleGattCallback app = link;
        link = null;
        notify = null;
        handler.post(() -> app.onDisConnected(active, device, null, 0));
    }

    /** The digit values after the 2-byte head, as a string of '0' to '9'. */
    private static String digits(byte[] frame) {
        StringBuilder digits = new StringBuilder();
        for (int i = 2; i < frame.length; i++) {
            digits.append((char) ('0' + frame[i]));
        }
        return digits.toString();
    }

    private void send(int type, int value) {
        final BleNotifyCallback app = notify;
        final byte[] frame = {0x42, (byte) type, (byte) value};
        if (app != null) {
            handler.post(() -> app.onCharacteristicChanged(frame));
        }
    }
}
