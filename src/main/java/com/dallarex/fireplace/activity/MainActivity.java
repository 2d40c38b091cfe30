/*
 * Drives a Bluetooth LE fireplace controller: it binds to BluetoothLeService, sends a status
 * request on connect, and applies each reply packet to fields and views through onDataReceived.
 * Button and seek bar handlers turn taps into short command packets whose first byte selects the
 * command: 0x31 heat setting, 0x32 seek level, 0x34 mode, 0x39 power. The fields powerOn,
 * fireLevel, heatMode, temperature and seekProgress mirror the device and are shared by the UI
 * code and the packet parser. Power, mode and heat button tags hold whether each control is
 * active, and onClick reads them to choose the next command.
 */
package com.dallarex.fireplace.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallarex.element4.R;
import com.dallarex.fireplace.utils.PreferenceUtils;
import com.dallarex.fireplace.protocol.BleCommands;
import com.dallarex.fireplace.utils.TempUtils;
import com.dallarex.fireplace.service.BluetoothLeService;
import com.dallarex.fireplace.service.DeviceCallback;
import com.dallarex.fireplace.widget.LedTextView;
import com.dallarex.fireplace.widget.ListDialogBuilder;

import java.lang.ref.WeakReference;

public class MainActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, DeviceCallback {

    private TextView tempUnitText;
    private ImageButton tempUpButton;
    private ImageButton tempDownButton;
    private ImageButton powerButton;

    private Button weekButton;
    private Button holidayButton;
    private Button heatOneButton;
    private Button heatTwoButton;
    private Button setTimeButton;

    private ImageView fireOne;
    private ImageView fireTwo;
    private ImageView fireThree;

    private LedTextView tempTen;
    private LedTextView tempOnes;
    private LedTextView tempDecimal;

    private SeekBar seekBar;
    private ListDialogBuilder timeDialog;

    private String address;
    private BluetoothLeService bleService;

    /**
     * Device state as last reported or locally adjusted; temperature is the raw two-byte value,
     * kept by the up and down buttons between 50 and 320 in steps of 10.
     */
    private boolean powerOn;
    private int fireLevel;
    private int heatMode;
    private int temperature;
    private int seekProgress;
    /**
     * Read from preferences with default 1; the value 2 switches the display and limit toasts to
     * Fahrenheit.
     */
    private int tempUnit;

    /**
     * Static with a weak reference, so queued delayed messages do not hold the activity in memory
     * after it is gone.
     */
    private static class MainHandler extends android.os.Handler {
        private final WeakReference<MainActivity> activityRef;

        MainHandler(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = this.activityRef.get();
            // A destroyed activity or an unbound service drops the message.
            if (activity == null || activity.bleService == null) {
                return;
            }

            // 1: request sent shortly after connecting, 2: push the adjusted temperature
            if (msg.what == 1) {
                activity.bleService.sendCommand(BleCommands.followUpRequest(), activity.address);
            } else if (msg.what == 2) {
                // The temperature push always sends mode 0, so a week or holiday mode active at
                // that point is shown a toast before being replaced.
                if (activity.heatMode != 0) {
                    activity.showToast(activity.getString(R.string.toast_set_temp));
                }
                activity.sendHeatSetting(0, activity.fireLevel, activity.temperature);
            }
        }
    }

    private MainHandler handler;

    @SuppressLint("StaticFieldLeak")
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only while the service is bound in this process and returns its
            // LocalBinder.
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            bleService.setDeviceCallback(MainActivity.this);
            bleService.sendCommand(BleCommands.statusRequest(), address);
            // The follow-up request is delayed 1.5 s behind the status request; it is sent through
            // the handler, so onDestroy's message clear also cancels it.
            handler.sendEmptyMessageDelayed(1, 1500);
        }

        // Left empty, so bleService keeps the reference it had.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onDeviceUpdate(String deviceAddress, int rssi, BluetoothDevice device) {
    }

    @Override
    public void onDeviceConnected(String deviceAddress, BluetoothDevice device) {
    }

    @Override
    public void onDataReceived(String deviceAddress, final byte[] data, BluetoothDevice device) {
        // Callbacks come from the service, so every field and view update is moved onto the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first byte tells the packet type
                if (data[0] == 0x30 || data[0] == 0x29) {
                    powerOn = (data[1]) == 1;
                    updatePowerButton(powerOn);
                    fireLevel = data[7];
                    heatMode = data[2];
                    // Masked so values above 127 stay positive: byte 0xC8 gives 200 rather than
                    // -56.
                    seekProgress = data[8] & 0xFF;
                    updateFireView(fireLevel);
                    // Example: bytes 0x00 and 0xEB give 0 * 256 + 235 = 235.
                    temperature = (data[3] & 0xFF) * 0x100 + (data[4] & 0xFF);
                    showTemperature(temperature);
                    updateModeView(heatMode);
                    seekBar.setProgress(seekProgress);
                    // Returns after refreshing the fire view itself, so the shared call at the end
                    // is skipped.
                    return;
                } else if (data[0] == 0x31) {
                    fireLevel = data[4];
                    heatMode = data[1];
                    temperature = (data[2] & 0xFF) * 0x100 + (data[3] & 0xFF);
                    updateModeView(heatMode);
                } else if (data[0] == 0x39) {
                    powerOn = (data[1]) == 1;
                    fireLevel = data[2];
                    updatePowerButton(powerOn);
                } else if (data[0] == 0x34) {
                    heatMode = data[1];
                    updateModeView(heatMode);
                    return;
                } else {
                    return;
                }
                updateFireView(fireLevel);
            }
        });
    }

    @Override
    public void onDeviceDisconnected(String deviceAddress, BluetoothDevice device) {
        // Events for other devices the service handles are ignored.
        if (address.equals(deviceAddress)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onConnectionLost();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initTitleBar(getString(R.string.app_name), R.drawable.ic_settings_black_24dp, this);
        this.handler = new MainHandler(this);
        this.address = getIntent().getStringExtra("address");
        this.bindViews();
        this.bindClickListeners();
        this.bindService(new Intent(this, BluetoothLeService.class), serviceConnection, BIND_AUTO_CREATE);
        // Read after bindService, but the first showTemperature call happens only when a packet
        // arrives, after the service has connected.
        this.tempUnit = (int) PreferenceUtils.get(context, "Temp_Unit", 1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bleService != null) {
            // Detaching while paused stops packets from updating the hidden screen; onResume
            // reattaches.
            bleService.setDeviceCallback(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the service is usually not yet bound, so the initial status request
        // comes from onServiceConnected instead.
        if (bleService != null) {
            bleService.setDeviceCallback(this);
            bleService.sendCommand(BleCommands.statusRequest(), address);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unbindService(serviceConnection);
        bleService = null;
        // Clears pending follow-up and temperature messages so none runs after the service is
        // unbound.
        this.handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View view) {
        if (view == this.powerButton) {
            // The tag matches powerOn through updatePowerButton: true sends 0 (off), false sends
            // 1. The button changes only when a 0x39 reply is handled.
            if ((boolean) this.powerButton.getTag()) {
                sendPowerCommand(0);
            } else {
                sendPowerCommand(1);
            }
            return;
        }

        // Every control below needs power on; the settings check further down is a separate if, so
        // it works while off.
        if (!this.powerOn) {
            showToast(getString(R.string.toast_open_device));
        } else if (view == this.tempUpButton) {
            if (this.temperature >= 320) {
                int strId = this.tempUnit == 2 ? R.string.toast_f_temp_more_height : R.string.toast_temp_more_height;
                showToast(getString(strId));
                return;
            }
            this.temperature += 10;
            this.showTemperature(this.temperature);
            // Debounce: each tap cancels the pending push and restarts a one-second delay, so
            // quick taps from 200 to 230 send one command with 230. This clears every queued
            // message, including a follow-up request still waiting after connecting.
            this.handler.removeCallbacksAndMessages(null);
            this.handler.sendEmptyMessageDelayed(2, 1000);
        } else if (view == this.tempDownButton) {
            if (this.temperature <= 50) {
                int strId = this.tempUnit == 2 ? R.string.toast_f_temp_less_height : R.string.toast_temp_less_height;
                showToast(getString(strId));
                return;
            } else {
                this.temperature -= 10;
                this.showTemperature(this.temperature);
                this.handler.removeCallbacksAndMessages(null);
                this.handler.sendEmptyMessageDelayed(2, 1000);
            }
        } else if (view == this.weekButton) {
            // A selected mode button turns the mode off (0); an unselected one selects week (1) or
            // holiday (2). The views change only when a 0x34 or status packet arrives.
            if ((boolean) weekButton.getTag()) {
                sendModeCommand(0);
            } else {
                sendModeCommand(1);
            }
        } else if (view == this.holidayButton) {
            if ((boolean) this.holidayButton.getTag()) {
                sendModeCommand(0);
            } else {
                sendModeCommand(2);
            }
        } else if (view == this.heatOneButton) {
            // Tapping the already active heat level does nothing.
            if (!(boolean) this.heatOneButton.getTag()) {
                sendHeatSetting(this.heatMode, 1, this.temperature);
            }
        } else if (view == this.heatTwoButton) {
            if (!(boolean) this.heatTwoButton.getTag()) {
                sendHeatSetting(this.heatMode, 2, this.temperature);
            }
        } else if (view == this.setTimeButton) {
            showTimeDialog();
        }
        if (view == settingsButton) {
            Intent intent = new Intent(this, OtaActivity.class);
            intent.putExtra("address", address);
            startActivity(intent);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Also records changes from seekBar.setProgress in status handling, so seekProgress
        // follows the device between touches.
        this.seekProgress = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (!powerOn) {
            showToast(getString(R.string.toast_open_device));
            return;
        }
        if (bleService != null) {
            // Sent once when the touch ends, not on every move; the cast keeps only the low eight
            // bits, so progress 200 goes out as 0xC8.
            bleService.sendCommand(new byte[]{0x32, (byte) seekProgress}, address);
        }
    }

    private void showTemperature(int temp) {
        if (tempUnit == 2) {
            // The raw value divided by ten is passed as a float; the returned whole number is
            // split into digits like the Celsius value.
            temp = TempUtils.celsiusToFahrenheit(temp / 10.0F);
            tempUnitText.setText("℉");
        }

        // Splits into three digits for the three LED fields: 235 shows 2, 3 and 5.
        int hundred = temp / 100;
        int ten = (temp / 10) % 10;
        int unit = temp % 10;
        tempTen.setText(String.valueOf(hundred));
        tempOnes.setText(String.valueOf(ten));
        tempDecimal.setText(String.valueOf(unit));
    }

    private void sendHeatSetting(int mode, int level, int tempValue) {
        // Big-endian split matching the parser: 300 gives high 1 and low 44, since 256 + 44 = 300.
        int highTemp = tempValue / 256;
        int lowTemp = tempValue % 256;
        final byte[] cmd = new byte[5];
        cmd[0] = 0x31;
        cmd[1] = (byte) mode;
        cmd[2] = (byte) highTemp;
        cmd[3] = (byte) lowTemp;
        // Level goes last, the position read back as data[4] in the 0x31 branch of onDataReceived.
        cmd[4] = (byte) level;

        // Commands while unbound are dropped silently; this holds for every send method here.
        if (bleService != null) {
            bleService.sendCommand(cmd, address);
        }
    }

    private void updatePowerButton(boolean powerOn) {
        if (powerOn) {
            // The tag drives onClick's on/off choice, so it must change together with the
            // drawable.
            powerButton.setTag(true);
            powerButton.setBackgroundResource(R.drawable.ic_close_device_press);
        } else {
            powerButton.setTag(false);
            powerButton.setBackgroundResource(R.drawable.ic_close_device_normal);
        }
    }

    private void sendPowerCommand(int power) {
        final byte[] cmd = new byte[2];
        cmd[0] = 0x39;
        cmd[1] = (byte) power;
        if (bleService != null) {
            bleService.sendCommand(cmd, address);
        }
    }

    private void sendModeCommand(int mode) {
        final byte[] cmd = new byte[2];
        cmd[0] = 0x34;
        cmd[1] = (byte) mode;
        if (bleService != null) {
            bleService.sendCommand(cmd, address);
        }
    }

    private void updateModeView(int heatMode) {
        // Values other than 0, 1 and 2 leave the mode buttons as they were; updateFireView treats
        // levels the same way.
        if (heatMode == 0) {
            clearTimeModes();
        } else if (heatMode == 1) {
            selectWeekMode();
        } else if (heatMode == 2) {
            selectHolidayMode();
        }
    }

    private void updateFireView(int fireLevel) {
        if (fireLevel == 0) {
            showFireOff();
        } else if (fireLevel == 1) {
            showFireOne();
        } else if (fireLevel == 2) {
            showFireTwo();
        }
    }

    private void bindClickListeners() {
        tempUpButton.setOnClickListener(this);
        tempDownButton.setOnClickListener(this);
        powerButton.setOnClickListener(this);

        weekButton.setOnClickListener(this);
        holidayButton.setOnClickListener(this);
        heatTwoButton.setOnClickListener(this);
        heatOneButton.setOnClickListener(this);
        setTimeButton.setOnClickListener(this);

        seekBar.setOnSeekBarChangeListener(this);
    }

    private void bindViews() {
        fireOne = findViewById(R.id.img_fire_one);
        fireTwo = findViewById(R.id.img_fire_two);
        fireThree = findViewById(R.id.img_fire_three);
        tempUnitText = findViewById(R.id.txt_temp_unit);
        tempUpButton = findViewById(R.id.img_temp_up);
        tempDownButton = findViewById(R.id.img_temp_down);
        tempDecimal = findViewById(R.id.txt_temp_decimal);
        seekBar = findViewById(R.id.seek_bar);
        powerButton = findViewById(R.id.img_btn_close);

        weekButton = findViewById(R.id.btn_week);
        holidayButton = findViewById(R.id.btn_holiday);
        heatOneButton = findViewById(R.id.btn_heat_one);
        heatTwoButton = findViewById(R.id.btn_heat_two);
        setTimeButton = findViewById(R.id.btn_set_time);

        tempTen = findViewById(R.id.txt_temp_ten);
        tempOnes = findViewById(R.id.txt_temp_bit);
        tempDecimal = findViewById(R.id.txt_temp_decimal);

        // The tags must start as false: onClick unboxes them to boolean, and a null tag would
        // throw before the first packet arrives.
        powerButton.setTag(false);
        weekButton.setTag(false);
        holidayButton.setTag(false);
        heatTwoButton.setTag(false);
        heatOneButton.setTag(false);
    }

    private void showTimeDialog() {
        // Built once on first use and reused on later taps.
        if (this.timeDialog == null) {
            this.timeDialog = new ListDialogBuilder(this)
                    .create()
                    .setTitle(getString(R.string.main_set_time_title))
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true)
                    .addItem(getString(R.string.main_set_time_item_week), ListDialogBuilder.ItemColor.Orange, new ListDialogBuilder.OnItemClickListener() {
                        @Override
                        public void onItemClick(int pos) {
                            Intent intent = new Intent(MainActivity.this, TimeListActivity.class);
                            intent.putExtra("address", address);
                            // timeType 1 and 2 follow the week and holiday mode numbers sent by
                            // sendModeCommand.
                            intent.putExtra("timeType", 1);
                            startActivity(intent);
                        }
                    })
                    .addItem(getString(R.string.main_set_time_item_holiday), ListDialogBuilder.ItemColor.Orange, new ListDialogBuilder.OnItemClickListener() {
                        @Override
                        public void onItemClick(int pos) {
                            Intent intent = new Intent(MainActivity.this, TimeListActivity.class);
                            intent.putExtra("address", address);
                            intent.putExtra("timeType", 2);
                            startActivity(intent);
                        }
                    })
                    .build();
        }
        this.timeDialog.show();
    }

    /**
     * Level 0: both heat buttons in the normal style with tags false, so either can be chosen
     * next, and all flame images hidden.
     */
    private void showFireOff() {
        heatTwoButton.setBackgroundResource(R.drawable.shape_btn_normal);
        heatOneButton.setBackgroundResource(R.drawable.shape_btn_normal);
        heatTwoButton.setTextColor(ContextCompat.getColor(this, R.color.colorOrange));
        heatOneButton.setTextColor(ContextCompat.getColor(this, R.color.colorOrange));
        heatTwoButton.setTag(false);
        heatOneButton.setTag(false);
        fireOne.setVisibility(View.GONE);
        fireTwo.setVisibility(View.GONE);
        fireThree.setVisibility(View.GONE);
    }

    /**
     * Level 1: only the first heat button is pressed and tagged, and one flame image shows.
     */
    private void showFireOne() {
        heatOneButton.setBackgroundResource(R.drawable.shape_btn_press);
        heatTwoButton.setBackgroundResource(R.drawable.shape_btn_normal);
        heatTwoButton.setTextColor(ContextCompat.getColor(this, R.color.colorOrange));
        heatOneButton.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        heatTwoButton.setTag(false);
        heatOneButton.setTag(true);
        fireOne.setVisibility(View.VISIBLE);
        fireTwo.setVisibility(View.GONE);
        fireThree.setVisibility(View.GONE);
    }

    /**
     * Level 2: the second heat button is pressed and tagged, and two flame images show.
     */
    private void showFireTwo() {
        heatOneButton.setBackgroundResource(R.drawable.shape_btn_normal);
        heatTwoButton.setBackgroundResource(R.drawable.shape_btn_press);
        heatTwoButton.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        heatOneButton.setTextColor(ContextCompat.getColor(this, R.color.colorOrange));
        heatTwoButton.setTag(true);
        heatOneButton.setTag(false);
        fireOne.setVisibility(View.VISIBLE);
        fireTwo.setVisibility(View.VISIBLE);
        fireThree.setVisibility(View.GONE);
    }

    /**
     * Mode 0: both mode buttons unselected, so the next tap on either sends its own mode rather
     * than 0.
     */
    private void clearTimeModes() {
        holidayButton.setBackgroundResource(R.drawable.shape_btn_normal);
        weekButton.setBackgroundResource(R.drawable.shape_btn_normal);
        holidayButton.setTextColor(ContextCompat.getColor(this, R.color.colorOrange));
        weekButton.setTextColor(ContextCompat.getColor(this, R.color.colorOrange));
        holidayButton.setTag(false);
        weekButton.setTag(false);
    }

    /**
     * Holiday selected: its tag is true, so a second tap sends mode 0.
     */
    private void selectHolidayMode() {
        weekButton.setBackgroundResource(R.drawable.shape_btn_normal);
        holidayButton.setBackgroundResource(R.drawable.shape_btn_press);
        holidayButton.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        weekButton.setTextColor(ContextCompat.getColor(this, R.color.colorOrange));
        holidayButton.setTag(true);
        weekButton.setTag(false);
    }

    /**
     * Week selected, mirroring selectHolidayMode with the roles swapped.
     */
    private void selectWeekMode() {
        holidayButton.setBackgroundResource(R.drawable.shape_btn_normal);
        weekButton.setBackgroundResource(R.drawable.shape_btn_press);
        weekButton.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        holidayButton.setTextColor(ContextCompat.getColor(this, R.color.colorOrange));
        holidayButton.setTag(false);
        weekButton.setTag(true);
    }
}
