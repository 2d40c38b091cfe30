/*
 * Keeps scan results in the order they were first found and renders each as an item_device row. A
 * repeated address updates the rssi of the existing entry in place instead of adding a row.
 * addDevice does not notify the list, so the caller calls notifyDataSetChanged after adding, while
 * clear notifies on its own.
 */
package com.dallarex.fireplace.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dallarex.ble.bean.BleScanResult;
import com.dallarex.element4.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The scan list: one row per address, showing name and address.
 */
public class DeviceListAdapter extends BaseAdapter {
    private final Context context;
    private final List<BleScanResult> devices = new ArrayList<>();

    public DeviceListAdapter(Context context) {
        this.context = context;
    }

    /**
     * A device reported again keeps its row; only its signal strength is updated.
     */
    public void addDevice(BleScanResult result) {
        // Linear search by address, so the first report of an address fixes the position of its
        // row.
        for (BleScanResult device : devices) {
            if (device.address.equals(result.address)) {
                device.rssi = result.rssi;
                return;
            }
        }
        devices.add(result);
    }

    public BleScanResult getDevice(int position) {
        return devices.get(position);
    }

    public void clear() {
        devices.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions and change whenever rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; both text fields are overwritten below, so no values
        // from its previous device remain.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
        }
        BleScanResult device = devices.get(position);
        ((TextView) convertView.findViewById(R.id.text_name)).setText(device.name);
        ((TextView) convertView.findViewById(R.id.text_address)).setText(device.address);
        return convertView;
    }
}
