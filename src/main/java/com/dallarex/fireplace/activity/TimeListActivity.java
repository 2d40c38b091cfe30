/*
 * Binds to BluetoothLeService, makes itself the device callback and sends timerRequest whenever
 * the service connects or the screen returns to the front, then builds the list from the 0x35
 * answers as they arrive. Answers come on Bluetooth threads and are moved to the UI thread, the
 * only thread that touches timers. timers and the adapter rows are kept in the same order, so a
 * tapped row maps to its TimeBean, which goes to SetTimeActivity together with the indices of all
 * listed slots. onPause drops the callback, so packets stop reaching this screen while it is in
 * the background.
 */
package com.dallarex.fireplace.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dallarex.element4.R;
import com.dallarex.fireplace.bean.TimeBean;
import com.dallarex.fireplace.protocol.BleCommands;
import com.dallarex.fireplace.service.BluetoothLeService;
import com.dallarex.fireplace.service.DeviceCallback;
import com.dallarex.fireplace.utils.PreferenceUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The timers of one type that the device reports: week (timeType 1, slots 0–4) or holiday
 * (timeType 2, slots 5–9). They are asked for again whenever the screen comes to the front.
 */
public class TimeListActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, DeviceCallback {
    /**
     * Null until onServiceConnected and again after onDestroy, which is why onResume and onPause
     * check it.
     */
    private BluetoothLeService bleService;
    private String address;
    private int timeType;
    /**
     * Read once; a change of unit reaches this screen only through the recreate broadcast that
     * rebuilds it.
     */
    private int tempUnit;
    private final ArrayList<TimeBean> timers = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @SuppressLint("StaticFieldLeak")
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            requestTimers();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }
    };

    private void requestTimers() {
        // Set before the request so the answers come here; the service holds one callback, so this
        // takes events away from whichever screen set it before.
        bleService.setDeviceCallback(this);
        // Emptied first and refilled only from fresh answers, so slots deleted in the meantime
        // disappear.
        timers.clear();
        showTimers();
        bleService.sendCommand(BleCommands.timerRequest(), address);
    }

    private void showTimers() {
        DecimalFormat decimalFormat = new DecimalFormat("00");
        adapter.clear();
        for (TimeBean bean : timers) {
            // With unit 2 the whole-degree Celsius value is converted and printed with at least
            // two digits, so 25 °C shows as 77; otherwise the Celsius value is put in as it is.
            String temp = tempUnit == 2
                    ? String.format(getString(R.string.set_time_f_temp), decimalFormat.format(bean.getFahrenheit()))
                    : String.format(getString(R.string.set_time_label_temp), bean.getTemperature());
            // Any mode other than 2 gets the first label.
            String mode = getString(bean.getMode() == 2 ? R.string.set_time_mode_two : R.string.set_time_mode_one);
            // Locale.ENGLISH keeps the digits ASCII whatever display language is set, giving for
            // example 07:05 – 09:05.
            adapter.add(String.format(Locale.ENGLISH, "%02d:%02d – %02d:%02d   %s   %s",
                    bean.getStartHour(), bean.getStartMinute(), bean.getEndHour(), bean.getEndMinute(), temp, mode));
        }
    }

    private Intent setTimeIntent() {
        // Holds the slot index of every listed timer, for example [0, 3] when week slots 0 and 3
        // are shown.
        ArrayList<Integer> lightIndex = new ArrayList<>();
        for (TimeBean bean : timers) {
            lightIndex.add(bean.getIndex());
        }
        Intent intent = new Intent(this, SetTimeActivity.class);
        intent.putExtra("address", address);
        intent.putExtra("timeType", timeType);
        intent.putIntegerArrayListExtra("lightIndex", lightIndex);
        return intent;
    }

    @Override
    public void onClick(View v) {
        if (v == toolbarButton) {
            startActivity(setTimeIntent());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = setTimeIntent();
        // The row position is also the index in timers, because showTimers adds rows in list
        // order; putExtra accepts the bean because it is Serializable.
        intent.putExtra("timeBean", timers.get(position));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_list);
        address = getIntent().getStringExtra("address");
        timeType = getIntent().getIntExtra("timeType", 1);
        tempUnit = (Integer) PreferenceUtils.get(context, "Temp_Unit", 1);
        setupToolbar(getString(timeType == 2 ? R.string.main_set_time_item_holiday : R.string.main_set_time_item_week),
                getString(R.string.time_list_add), this);
        ListView listView = findViewById(R.id.list_view);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Binding is asynchronous, and the first request is sent from onServiceConnected.
        bindService(new Intent(this, BluetoothLeService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped until binding completes; after that, every return to the front asks the device
        // again.
        if (bleService != null) {
            requestTimers();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bleService != null) {
            // The next screen in front sets its own callback.
            bleService.setDeviceCallback(null);
        }
    }

    @Override
    protected void onDestroy() {
        unbindService(serviceConnection);
        bleService = null;
        super.onDestroy();
    }

    @Override
    public void onDeviceUpdate(String address, int rssi, BluetoothDevice device) {
    }

    @Override
    public void onDeviceConnected(String address, BluetoothDevice device) {
    }

    /**
     * Each 0x35 packet is one slot; those of the other type are left out.
     */
    @Override
    public void onDataReceived(String address, final byte[] value, BluetoothDevice device) {
        // Packets of other fireplaces and any packet that is not a timer slot are dropped here,
        // still on the Bluetooth thread.
        if (!this.address.equals(address) || value[0] != 0x35) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TimeBean bean = new TimeBean(value);
                // Keeps the bean only when its slot matches this screen's type: slot 3 on the
                // holiday screen gives true != false and is dropped, slot 7 there gives false ==
                // false and is kept.
                if ((bean.getIndex() < 5) != (timeType == 1)) {
                    return;
                }
                // A slot reported again replaces its old entry, so no slot is listed twice; the
                // new entry goes to the end, so rows follow arrival order.
                for (int i = 0; i < timers.size(); i++) {
                    if (timers.get(i).getIndex() == bean.getIndex()) {
                        timers.remove(i);
                        break;
                    }
                }
                timers.add(bean);
                showTimers();
            }
        });
    }

    @Override
    public void onDeviceDisconnected(String address, BluetoothDevice device) {
        // onConnectionLost changes views and starts a screen, so it is posted to the UI thread.
        if (this.address.equals(address)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onConnectionLost();
                }
            });
        }
    }
}
