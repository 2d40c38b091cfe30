/*
 * Lists nearby Bluetooth LE devices that are not yet saved, lets the user connect to one, and on
 * success stores it and opens MainActivity. Binding BluetoothLeService in onCreate leads to
 * onServiceConnected. That callback registers this activity as device callback and connection
 * listener and starts a ten-second scan. Scan results arrive through onDeviceFound and are
 * filtered against application.deviceMap before they reach the adapter. A list tap starts a
 * connection and shows a loading dialog, which onDeviceConnected or onDeviceDisconnected later
 * dismisses; a key press in that dialog cancels it and disconnects.
 */
package com.dallarex.fireplace.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dallarex.ble.bean.BleScanResult;
import com.dallarex.ble.bean.DeviceBean;
import com.dallarex.element4.R;
import com.dallarex.fireplace.adapter.DeviceListAdapter;
import com.dallarex.fireplace.dao.DeviceDao;
import com.dallarex.fireplace.service.BluetoothLeService;
import com.dallarex.fireplace.service.DeviceCallback;
import com.dallarex.fireplace.widget.LoadingDialog;

import io.realm.Realm;

public class ScanDeviceActivity extends BaseActivity implements View.OnClickListener,
        BluetoothLeService.ConnectionListener, DeviceCallback {
    /**
     * Set only in onServiceConnected, so it stays null until the bind completes and earlier uses
     * must check it.
     */
    private BluetoothLeService bleService;
    private DeviceListAdapter adapter;
    private Animation rotateAnimation;
    private Handler handler = new Handler();
    /**
     * Scan result the user tapped last; keyListener disconnects its address when the dialog is
     * cancelled.
     */
    private BleScanResult selectedResult;
    /**
     * Loading dialog shown while a connection attempt runs; closed through dismissConnectDialog.
     */
    private Dialog connectDialog;

    /**
     * Runs for each key event the connect dialog receives, cancelling the dialog and disconnecting
     * the tapped device. Returning false leaves the key to the dialog's normal handling.
     */
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            dismissConnectDialog();
            bleService.disconnect(selectedResult.address);
            return false;
        }
    };

    /**
     * Opens the default Realm for this single write and closes it afterwards, so no Realm instance
     * outlives the call.
     */
    private void saveDevice(DeviceBean bean) {
        final Realm realm = Realm.getDefaultInstance();
        DeviceDao deviceDao = new DeviceDao(realm);
        deviceDao.saveDevice(bean.getAddress(), bean.getName(), bean.isEnabled());
        realm.close();
    }

    /**
     * Passes the device address under the "address" extra and finishes this screen, so going back
     * from MainActivity does not return to scanning.
     */
    private void openMainActivity(String address) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("address", address);
        startActivity(intent);
        finish();
    }

    /**
     * Location counts as on when either the network provider or the GPS provider is enabled.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return networkProvider || gpsProvider;
    }

    /**
     * The dialog can only be left through OK, which opens the system location settings. onResume
     * checks again on return and shows the dialog anew while location stays off.
     */
    private void showLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_msg_location);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 1);
            }
        });
        builder.show();
    }

    /**
     * All scan setup waits for this callback: bleService, both listeners and the first scan are
     * set here.
     */
    @SuppressLint("StaticFieldLeak")
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            bleService.setDeviceCallback(ScanDeviceActivity.this);
            bleService.setConnectionListener(ScanDeviceActivity.this);
            startScan();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Ignore
        }
    };

    /**
     * A tap stops the icon animation, remembers the result, asks the service to connect to its
     * address and shows a cancellable loading dialog wired to keyListener.
     */
    private void bindListView() {
        ListView listView = findViewById(R.id.list_view);
        adapter = new DeviceListAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toolbarIcon.clearAnimation();
                selectedResult = adapter.getDevice(position);
                bleService.connect(selectedResult.address);
                connectDialog = LoadingDialog.show(context, getString(R.string.dialog_connect_msg), true, keyListener);
            }
        });
    }

    /**
     * Linear interpolation keeps the rotation at constant speed, and fill-before applies the first
     * frame's transform before the animation starts.
     */
    private void initAnimation() {
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setFillBefore(true);
    }

    /**
     * Scans only when the service is bound and Bluetooth is on; otherwise it shows a toast. Each
     * scan clears the list, spins the toolbar icon and makes it unclickable. After 10000 ms the
     * posted runnable stops the scan and restores the icon.
     */
    private void startScan() {
        if (bleService != null && bleService.isBluetoothEnabled()) {
            if (bleService != null) {
                toolbarIcon.startAnimation(rotateAnimation);
                adapter.clear();
                toolbarIcon.setClickable(false);
                bleService.startScan();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toolbarIcon.setClickable(true);
                        toolbarIcon.clearAnimation();
                        bleService.stopScan();
                    }
                }, 10000);
            }
        } else {
            showToast(getString(R.string.toast_open_ble));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == toolbarIcon) {  // Scan devices
            startScan();
        }
    }

    /**
     * Does nothing when no dialog was created or it is already closed.
     */
    private void dismissConnectDialog() {
        if (connectDialog != null && connectDialog.isShowing()) {
            connectDialog.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_device);
        setupIconToolbar(getString(R.string.scan_title), R.drawable.ic_scan_device_24dp, this);
        bindListView();
        initAnimation();
        bindService(new Intent(this, BluetoothLeService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Stops any scan, drops the connection listener and unbinds. Removing the handler's messages
     * also drops a pending scan-timeout runnable, so it cannot run after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (rotateAnimation != null) rotateAnimation.cancel();
        if (bleService != null) {
            bleService.stopScan();
            bleService.setConnectionListener(null);
        }
        unbindService(serviceConnection);
        adapter.clear();
        toolbarIcon.clearAnimation();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Detaching the device callback while paused means scan results only reach the list while this
     * screen is in front.
     */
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
        // The location check runs only on Android 6.0 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!isLocationEnabled()) showLocationDialog();
        }
    }

    @Override
    public void onDeviceFound(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // Posted to the UI thread because it changes the adapter. Devices whose address is already
        // in application.deviceMap are never listed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DeviceBean bean = application.deviceMap.get(device.getAddress());
                if (bean == null) {
                    BleScanResult result = new BleScanResult(device, rssi, scanRecord);
                    adapter.addDevice(result);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onDeviceUpdate(String address, int rssi, BluetoothDevice device) {
    }

    @Override
    public void onDeviceConnected(final String address, BluetoothDevice device) {
        // Acts only for an address not yet in application.deviceMap. Such a device is saved under
        // the default item name with both flags true and added to the map; then the dialog closes
        // and MainActivity opens. A connection to an already known device does nothing here.
        DeviceBean bean = application.deviceMap.get(address);
        if (bean == null) {
            bean = new DeviceBean(address, getString(R.string.item_device_name), true, true);
            saveDevice(bean);
            application.deviceMap.put(bean.getAddress(), bean);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissConnectDialog();
                    openMainActivity(address);
                }
            });
        }
    }

    @Override
    public void onDataReceived(String address, byte[] value, BluetoothDevice device) {
    }

    @Override
    public void onDeviceDisconnected(String address, BluetoothDevice device) {
        // Only an unknown address counts as a failed attempt. Once onDeviceConnected has put a
        // device into the map, its later disconnects show no toast here.
        DeviceBean bean = application.deviceMap.get(address);
        if (bean == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissConnectDialog();
                    showToast(getString(R.string.toast_disconnect_fail));
                }
            });
        }
    }
}
