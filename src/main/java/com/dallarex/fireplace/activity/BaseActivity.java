/*
 * Every screen's onCreate first stores the context and application, applies the saved language,
 * and then lets the subclass inflate its layout. The receiver stays registered from onCreate to
 * onDestroy, so a "recreate" broadcast reaches screens in the back stack as well as the front one.
 * The toolbar helpers read views from the inflated layout, so they must run after setContentView,
 * and each keeps the view it revealed in a field that subclasses compare in click handlers.
 * onConnectionLost is the shared exit when a screen's fireplace drops.
 */
package com.dallarex.fireplace.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallarex.ble.bean.DeviceBean;
import com.dallarex.element4.R;
import com.dallarex.fireplace.FireplaceApplication;
import com.dallarex.fireplace.utils.LanguageUtils;
import com.dallarex.fireplace.utils.PreferenceUtils;

import java.util.Locale;

/**
 * Base of every screen: the title bar that each layout includes (layout/title_bar), toasts, the
 * saved display language, and the "recreate" broadcast that rebuilds every open screen.
 */
public class BaseActivity extends AppCompatActivity {
    protected Context context;
    protected FireplaceApplication application;
    protected ImageView toolbarIcon;
    protected ImageView settingsButton;
    protected Button toolbarButton;

    /**
     * recreate reruns onCreate, which reads the language and other settings again.
     */
    private final BroadcastReceiver recreateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            recreate();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        application = (FireplaceApplication) getApplication();
        // Runs before super.onCreate and so before any subclass inflates views, which are then
        // built in the saved language; with nothing saved, the device's language code is used.
        LanguageUtils.setLanguage(this, (String) PreferenceUtils.get(this,
                "display_language", Locale.getDefault().getLanguage()));
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(recreateReceiver, new IntentFilter("recreate"));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register in onCreate; without it the manager keeps a reference to this
        // screen's receiver after it is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(recreateReceiver);
        super.onDestroy();
    }

    protected void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The title view comes from the layout, so setContentView must have run first.
     */
    protected void setupTitleToolbar(String title) {
        ((TextView) findViewById(R.id.toolbar_title)).setText(title);
    }

    /**
     * Title plus an icon at the end of the bar.
     */
    protected void setupIconToolbar(String title, int iconId, View.OnClickListener listener) {
        setupTitleToolbar(title);
        // Stays null on screens that never call this.
        toolbarIcon = findViewById(R.id.toolbar_icon);
        toolbarIcon.setImageResource(iconId);
        toolbarIcon.setVisibility(View.VISIBLE);
        toolbarIcon.setOnClickListener(listener);
    }

    /**
     * The control screen's bar, whose icon opens the settings.
     */
    protected void initTitleBar(String title, int iconId, View.OnClickListener listener) {
        setupIconToolbar(title, iconId, listener);
        // settingsButton and toolbarIcon are the same view.
        settingsButton = toolbarIcon;
    }

    /**
     * Title plus a text button at the end of the bar.
     */
    protected void setupToolbar(String title, String buttonText, View.OnClickListener listener) {
        setupTitleToolbar(title);
        // TimeListActivity compares the clicked view with this field to recognise its add button.
        toolbarButton = findViewById(R.id.toolbar_button);
        toolbarButton.setText(buttonText);
        toolbarButton.setVisibility(View.VISIBLE);
        toolbarButton.setOnClickListener(listener);
    }

    /**
     * The fireplace of this screen's "address" dropped the link: it is forgotten, and the scan
     * screen opens alone, where it can be found and connected again.
     */
    protected void onConnectionLost() {
        // The key is this screen's own "address" extra; with no entry the result is null, and only
        // the toast and the jump to the scan screen happen.
        DeviceBean bean = application.deviceMap.remove(getIntent().getStringExtra("address"));
        if (bean != null) {
            bean.setConnected(false);
        }
        showToast(getString(R.string.toast_device_disconnected));
        Intent intent = new Intent(this, ScanDeviceActivity.class);
        // NEW_TASK with CLEAR_TASK ends every screen in the task, so the scan screen is the only
        // one left.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
