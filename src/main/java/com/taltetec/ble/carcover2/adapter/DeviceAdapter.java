/*
 * Backs the device ListView with a list that holds one BleDevice per MAC, and keeps devices
 * BleManager still reports connected when scan results are cleared. None of the list methods call
 * notifyDataSetChanged, so the caller must call it after a change. Each row reads the live
 * connection state when it is bound, which decides both the disconnect button's visibility and
 * what a row tap does. Taps go to the one registered OnDeviceClickListener; with none set they do
 * nothing.
 */
package com.taltetec.ble.carcover2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.taltetec.ble.carcover2.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 设备列表, 每个MAC一行
 */
public class DeviceAdapter extends BaseAdapter {

    private Context context;
    private List<BleDevice> bleDeviceList = new ArrayList<>();
    private OnDeviceClickListener mListener;

    public DeviceAdapter(Context context) {
        this.context = context;
    }

    /**
     * One row per MAC: a device found again replaces its earlier row.
     */
    public void addDevice(BleDevice bleDevice) {
        // Removing and then appending moves a re-found device to the end of the list, so rows can
        // change order between scans.
        removeDevice(bleDevice);
        bleDeviceList.add(bleDevice);
    }

    public void removeDevice(BleDevice bleDevice) {
        Iterator<BleDevice> iterator = bleDeviceList.iterator();
        while (iterator.hasNext()) {
            // Matches by MAC string rather than object identity, so a different BleDevice object
            // for the same MAC is still removed; iterator.remove keeps the walk free of
            // ConcurrentModificationException.
            if (iterator.next().getMac().equals(bleDevice.getMac())) {
                iterator.remove();
            }
        }
    }

    /**
     * Drops what earlier scans found; connected devices stay listed.
     */
    public void clearScanDevice() {
        Iterator<BleDevice> iterator = bleDeviceList.iterator();
        while (iterator.hasNext()) {
            // Asks BleManager about each device at call time, so a device that disconnected after
            // it was listed is dropped too.
            if (!BleManager.getInstance().isConnected(iterator.next())) {
                iterator.remove();
            }
        }
    }

    @Override
    public int getCount() {
        return bleDeviceList.size();
    }

    @Override
    public BleDevice getItem(int position) {
        return bleDeviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever rows shift.
        return position;
    }

    /**
     * A tap on the row connects, or on a connected device shows its detail; the disconnect
     * button shows only while connected.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows still carry listeners from their last device, so both listeners below are
        // set again on every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
        }
        final BleDevice bleDevice = getItem(position);
        // Captured once per bind: a later click acts on the state seen when the row was drawn, not
        // the state at click time.
        final boolean isConnected = BleManager.getInstance().isConnected(bleDevice);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(bleDevice.getName());
        ((TextView) convertView.findViewById(R.id.tv_mac)).setText(bleDevice.getMac());
        View btnDisconnect = convertView.findViewById(R.id.btn_disconnect);
        btnDisconnect.setVisibility(isConnected ? View.VISIBLE : View.GONE);
        btnDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDisConnect(bleDevice);
                }
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener == null) {
                    return;
                }
                if (isConnected) {
                    mListener.onDetail(bleDevice);
                } else {
                    mListener.onConnect(bleDevice);
                }
            }
        });
        return convertView;
    }

    public void setOnDeviceClickListener(OnDeviceClickListener listener) {
        this.mListener = listener;
    }

    public interface OnDeviceClickListener {
        void onConnect(BleDevice bleDevice);

        void onDisConnect(BleDevice bleDevice);

        void onDetail(BleDevice bleDevice);
    }
}
