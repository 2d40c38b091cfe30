/*
 * Edits one timer entry for a connected device and sends it as a 10-byte command through
 * BluetoothLeService. onCreate binds the views and reads the pickers' initial times. It then
 * overrides those times, the temperature, the mode and the repeat boxes from a TimeBean passed in
 * the intent, and only afterwards attaches listeners. The listeners keep the time, temperature and
 * mode fields current, and the toolbar button calls saveTime to pack them into bytes. A reply from
 * the same address whose first byte is 0x35 closes the screen; a disconnect of that address calls
 * onConnectionLost.
 */
package com.dallarex.fireplace.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dallarex.ble.bean.DeviceBean;
import com.dallarex.element4.R;
import com.dallarex.fireplace.bean.TimeBean;
import com.dallarex.fireplace.service.BluetoothLeService;
import com.dallarex.fireplace.service.DeviceCallback;
import com.dallarex.fireplace.utils.PreferenceUtils;
import com.dallarex.fireplace.utils.TempUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class SetTimeActivity extends BaseActivity implements View.OnClickListener,
        TimePicker.OnTimeChangedListener, DeviceCallback {
    private BluetoothLeService bleService;
    private RadioGroup radioGroup;
    private TimeBean timeBean;
    /**
     * Slot indexes already used by existing timers; saveTime picks a free one from this list and
     * appends its choice.
     */
    private ArrayList<Integer> lightIndexes;
    private TimePicker startTimePicker;
    private TimePicker endTimePicker;
    private LinearLayout repeatLayout;
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;
    /**
     * Temperature in whole units. The seek bar shows it offset by 5, so progress 0 means 5.
     */
    private int tempValue = 5;
    /**
     * 1 or 2, matching radio_one and radio_two.
     */
    private int mode = 1;
    /**
     * Seven repeat bits: bit 0 for checkBox2 through bit 5 for checkBox7, and bit 6 for checkBox1.
     */
    private byte repeatFlags;
    /**
     * Defaults to 1, which shows the repeat row and uses slots 0 to 4. Type 2 hides the row, sets
     * all seven repeat bits and uses slots 5 to 9.
     */
    private int timeType;
    /**
     * Read from the "Temp_Unit" preference, default 1; the value 2 switches the label to the
     * Fahrenheit string.
     */
    private int tempUnit;
    private DeviceBean deviceBean;
    private String address = "";
    private TextView tempText;
    private TextView repeatText;
    private SeekBar tempSeekBar;
    private RadioButton radioOne;
    private RadioButton radioTwo;
    /**
     * Pads the converted temperature to at least two digits, so 9 shows as "09".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("00");
    private float temperature;
    private CheckBox checkBox1, checkBox2, checkBox3, checkBox4, checkBox5, checkBox6, checkBox7;

    @SuppressLint("StaticFieldLeak")
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            bleService.setDeviceCallback(SetTimeActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }
    };

    /**
     * Relies on bindViews and readTimePickers having run first. Without a TimeBean the pickers are
     * set back to the times just read from them, so only an existing timer changes them. The hour
     * and minute setters differ before and after Android 6.0, hence the version split.
     */
    private void loadIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            timeBean = (TimeBean) intent.getSerializableExtra("timeBean");
            lightIndexes = intent.getIntegerArrayListExtra("lightIndex");
            address = intent.getStringExtra("address");
            timeType = intent.getIntExtra("timeType", 1);
            if (timeType == 2) {
                repeatText.setVisibility(View.GONE);
                repeatLayout.setVisibility(View.GONE);
            }
            deviceBean = application.deviceMap.get(address);
            if (timeBean != null) {
                startHour = timeBean.getStartHour();
                startMinute = timeBean.getStartMinute();
                endHour = timeBean.getEndHour();
                endMinute = timeBean.getEndMinute();
                repeatFlags = timeBean.getRepeat();
                mode = timeBean.getMode();
                tempValue = timeBean.getTemperature();
                temperature = timeBean.getFahrenheit();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startTimePicker.setHour(startHour);
                startTimePicker.setMinute(startMinute);

                endTimePicker.setHour(endHour);
                endTimePicker.setMinute(endMinute);
            } else {
                startTimePicker.setCurrentHour(startHour);
                startTimePicker.setCurrentMinute(startMinute);

                endTimePicker.setCurrentHour(endHour);
                endTimePicker.setCurrentMinute(endMinute);
            }
        }
        // A mode other than 1 or 2 leaves both radio buttons as laid out.
        if (mode == 1) {
            radioOne.setChecked(true);
        } else if (mode == 2) {
            radioTwo.setChecked(true);
        }

        // Below 5, the seek bar and label stay as laid out. In Fahrenheit, the label shows
        // tempValue converted.
        if (tempValue >= 5){
            if (tempUnit == 2) {
                tempSeekBar.setProgress(tempValue - 5);
                String format = decimalFormat.format(TempUtils.toFahrenheit(tempValue));
                tempText.setText(String.format(getString(R.string.set_time_f_temp), format));
            } else {
                tempSeekBar.setProgress(tempValue - 5);
                tempText.setText(String.format(getString(R.string.set_time_label_temp), tempValue));
            }
        }

        // The order matches saveTime's bit layout: bit 0 goes to checkBox2 and bit 6 to checkBox1.
        // For example, repeatFlags 0x41 checks checkBox2 and checkBox1 only.
        CheckBox[] checkBoxes = new CheckBox[]{checkBox2, checkBox3, checkBox4, checkBox5,
                checkBox6, checkBox7, checkBox1};
        byte tempFlag = repeatFlags;
        for (CheckBox checkBox : checkBoxes) {
            if ((tempFlag & 0x01) == 0x01) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            tempFlag >>= 1;
        }
    }

    private void bindListeners() {
        startTimePicker.setOnTimeChangedListener(this);
        endTimePicker.setOnTimeChangedListener(this);
        // Maps progress back to tempValue (progress 17 gives 22) and refreshes the label.
        // Locale.ENGLISH keeps the digits Western whatever the display language.
        tempSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tempValue = progress + 5;
                if (tempUnit == 2) {//华氏度
                    String format = decimalFormat.format(TempUtils.toFahrenheit(tempValue));
                    tempText.setText(String.format(Locale.ENGLISH,
                            getString(R.string.set_time_f_temp), format));
                } else {
                    tempText.setText(String.format(Locale.ENGLISH,
                            getString(R.string.set_time_label_temp), tempValue));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio_one:
                        mode = 1;
                        break;
                    case R.id.radio_two:
                        mode = 2;
                        break;
                }
            }
        });
    }

    private void bindViews() {
        startTimePicker = findViewById(R.id.timePicker1);
        endTimePicker = findViewById(R.id.timePicker2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startTimePicker.setIs24HourView(true);
            endTimePicker.setIs24HourView(true);
        }
        tempSeekBar = findViewById(R.id.seek_bar);
        tempText = findViewById(R.id.text_temp);
        repeatText = findViewById(R.id.text_repeat);
        repeatLayout = findViewById(R.id.layout_repeat);

        radioGroup = findViewById(R.id.radio_group);
        radioOne = findViewById(R.id.radio_one);
        radioTwo = findViewById(R.id.radio_two);

        checkBox1 = findViewById(R.id.checkbox1);
        checkBox2 = findViewById(R.id.checkbox2);
        checkBox3 = findViewById(R.id.checkbox3);
        checkBox4 = findViewById(R.id.checkbox4);
        checkBox5 = findViewById(R.id.checkbox5);
        checkBox6 = findViewById(R.id.checkbox6);
        checkBox7 = findViewById(R.id.checkbox7);
    }

    /**
     * Before loadIntentData runs, these getters return the pickers' initial values.
     */
    private void readTimePickers() {
        startHour = startTimePicker.getCurrentHour();
        startMinute = startTimePicker.getCurrentMinute();
        endHour = endTimePicker.getCurrentHour();
        endMinute = endTimePicker.getCurrentMinute();
    }

    /**
     * Byte 0 is 0x35, byte 1 the slot index, and bytes 2 and 3 the start hour and minute. Bytes 4
     * and 5 hold the duration in minutes, bytes 6 and 7 the temperature times ten, byte 8 the mode
     * and byte 9 the repeat flags; two-byte values are big-endian. The command is sent only while
     * the device is marked connected, and the screen closes only when the device answers.
     */
    private void saveTime() {
        repeatFlags = 0;
        if (timeType == 1) {
            if (checkBox2.isChecked()) {
                repeatFlags |= 0x01;
            }
            if (checkBox3.isChecked()) {
                repeatFlags |= 0x02;
            }
            if (checkBox4.isChecked()) {
                repeatFlags |= 0x04;
            }
            if (checkBox5.isChecked()) {
                repeatFlags |= 0x08;
            }
            if (checkBox6.isChecked()) {
                repeatFlags |= 0x10;
            }
            if (checkBox7.isChecked()) {
                repeatFlags |= 0x20;
            }
            if (checkBox1.isChecked()) {
                repeatFlags |= 0x40;
            }
        } else if (timeType == 2) {
            repeatFlags = 0x7f;
        }
        byte[] bytes = new byte[10];
        // A new timer needs a free slot, while an existing timer keeps the index from timeBean.
        if (timeBean == null) {
            int index = 0;
            // Without a lightIndexes list, the new timer goes to slot 0.
            if (null != lightIndexes) {
                // Take the first free slot of this type; with none free, nothing is sent
                index = -1;
                if (timeType == 1) {
                    for (int i = 0; i < 5; i++) {
                        if (!lightIndexes.contains(i)) {
                            index = i;
                            // Recording the slot means a second save from this screen takes the
                            // next free one.
                            lightIndexes.add(index);
                            break;
                        }
                    }
                } else if (timeType == 2) {
                    for (int i = 5; i < 10; i++) {
                        if (!lightIndexes.contains(i)) {
                            index = i;
                            lightIndexes.add(index);
                            break;
                        }
                    }
                }
                if (index < 0) {
                    return;
                }
            }
            bytes[0] = 0x35;
            bytes[1] = (byte) index;
            bytes[2] = (byte) startHour;
            bytes[3] = (byte) startMinute;
            // Example: start 22:30 and end 06:15 give 375 - 1350 = -975, wrapped to 1440 - 975 =
            // 465 minutes and sent as bytes 1 and 209. Equal start and end give 0.
            int duration = (endHour * 60 + endMinute) - (startHour * 60 + startMinute);
            if (duration < 0) {
                duration = (24 * 60) + duration;
            }
            bytes[4] = (byte) (duration / 256);
            bytes[5] = (byte) (duration % 256);
            // Example: tempValue 22 becomes 220, sent as 0 and 220, which is stored as the byte
            // -36.
            int temperature = tempValue * 10;
            bytes[6] = (byte) (temperature / 256);
            bytes[7] = (byte) (temperature % 256);
            bytes[8] = (byte) mode;
            bytes[9] = repeatFlags;
        } else {
            // Same layout as the new-timer branch, reusing the existing slot index.
            bytes[0] = 0x35;
            bytes[1] = (byte) timeBean.getIndex();
            bytes[2] = (byte) startHour;
            bytes[3] = (byte) startMinute;
            int duration = (endHour * 60 + endMinute) - (startHour * 60 + startMinute);
            if (duration < 0) {
                duration = (24 * 60) + duration;
            }
            bytes[4] = (byte) (duration / 256);
            bytes[5] = (byte) (duration % 256);
            int temperature = tempValue * 10;
            bytes[6] = (byte) (temperature / 256);
            bytes[7] = (byte) (temperature % 256);
            bytes[8] = (byte) mode;
            bytes[9] = repeatFlags;
        }
        if (deviceBean.isConnected()) {
            bleService.sendCommand(bytes, address);
        }
    }

    @Override
    public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
        if (timePicker == startTimePicker) {
            startHour = hourOfDay;
            startMinute = minute;
        } else {
            endHour = hourOfDay;
            endMinute = minute;
        }
    }

    @Override
    public void onDeviceUpdate(String address, int rssi, BluetoothDevice device) {
    }

    @Override
    public void onDeviceConnected(String address, BluetoothDevice device) {
    }

    @Override
    public void onDataReceived(String address, byte[] value, BluetoothDevice device) {
        // Any reply from this device whose first byte is 0x35 counts as confirmation and closes
        // the screen.
        if (this.address.equals(address) && value[0] == 0x35) {
            finish();
        }
    }

    @Override
    public void onDeviceDisconnected(String address, BluetoothDevice device) {
        // Disconnects of other devices are ignored, and onConnectionLost runs on the UI thread.
        if (this.address.equals(address)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onConnectionLost();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v == toolbarButton) {
            saveTime();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_time);
        setupToolbar(getString(R.string.set_time_title), getString(R.string.dialog_btn_ok), this);
        tempUnit = (Integer) PreferenceUtils.get(context, "Temp_Unit", 1);
        bindViews();
        readTimePickers();
        loadIntentData();
        bindListeners();
        bindService(new Intent(this, BluetoothLeService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(serviceConnection);
        serviceConnection = null;
        bleService = null;
        if (lightIndexes != null) {
            lightIndexes.clear();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bleService != null) {
            bleService.setDeviceCallback(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bleService != null) {
            bleService.setDeviceCallback(this);
        }
    }

}
