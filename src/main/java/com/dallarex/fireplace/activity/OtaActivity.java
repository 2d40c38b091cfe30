/*
 * Reads "Temp_Unit" once to check the matching radio button, then saves each change and broadcasts
 * "recreate", so every open screen, this one included, is rebuilt with the new unit.
 */
package com.dallarex.fireplace.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RadioGroup;

import com.dallarex.element4.R;
import com.dallarex.fireplace.utils.PreferenceUtils;

/**
 * The settings screen: the temperature unit ("Temp_Unit" 1 °C, 2 °F) and the way to the language
 * screen. A new unit is broadcast as "recreate", so that the open screens show it.
 */
public class OtaActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);
        setupTitleToolbar(getString(R.string.title_settings));
        RadioGroup unitGroup = findViewById(R.id.radio_group_unit);
        // Checked before the listener is attached, so showing the stored value writes nothing; any
        // stored value other than 2 shows as Celsius.
        unitGroup.check((Integer) PreferenceUtils.get(context, "Temp_Unit", 1) == 2 ? R.id.radio_fahrenheit : R.id.radio_celsius);
        unitGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                PreferenceUtils.put(context, "Temp_Unit", checkedId == R.id.radio_fahrenheit ? 2 : 1);
                // The rebuild reruns this onCreate, which reads the new unit back, since apply
                // updates the in-memory preferences at once.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("recreate"));
            }
        });
        findViewById(R.id.text_language).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the language row has this listener, so every click here opens the language screen.
        startActivity(new Intent(this, SelectLanguageActivity.class));
    }
}
