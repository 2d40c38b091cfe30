/*
 * Service bound within the app, whose LocalBinder hands out the instance itself, wrapping the
 * platform GATT client. A connection runs connect, STATE_CONNECTED, discoverServices, then
 * onServicesDiscovered writes the notification descriptor, and onDescriptorWrite reports
 * onDeviceConnected; after that, notifications arrive as onDataReceived and a lost link as
 * onDeviceDisconnected. gattMap holds one BluetoothGatt per address from connect until disconnect
 * or link loss, and sendCommand looks its target up there. Bluetooth callbacks run on binder
 * threads, so each listener is volatile and is copied to a local before its null check.
 */
package com.dallarex.fireplace.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Talks to fireplaces over Bluetooth LE: scans, connects, writes commands to the fireplace's
 * characteristic and hands on what the fireplace notifies. Events go to the DeviceCallback set at
 * that moment, and to none while it is null.
 */
public class BluetoothLeService extends Service {
    /**
     * findCharacteristic needs both this service and the characteristic below to be present.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it asks the device to send notifications.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Receives raw scan hits; scanCallback forwards every one, repeats of the same device
     * included.
     */
    public interface ConnectionListener {
        void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Concurrent because connect and disconnect run on the caller's thread while gattCallback
     * removes entries from a Bluetooth thread.
     */
    private final Map<String, BluetoothGatt> gattMap = new ConcurrentHashMap<>();
    private BluetoothAdapter adapter;
    private volatile DeviceCallback deviceCallback;
    private volatile ConnectionListener connectionListener;

    /**
     * Kept as one instance because stopLeScan must be given the same callback object that
     * startLeScan got.
     */
    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Copying to a local means a listener set to null on another thread between the check
            // and the call cannot cause a NullPointerException.
            ConnectionListener listener = connectionListener;
            if (listener != null) {
                listener.onDeviceFound(device, rssi, scanRecord);
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothDevice device = gatt.getDevice();
            // Intermediate states such as connecting are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The two-argument remove drops the entry only while it still maps to this gatt,
                // so a newer connection that connect stored for the same address survives the old
                // one's disconnect.
                gattMap.remove(device.getAddress(), gatt);
                // close releases the client, and this gatt is not used again.
                gatt.close();
                DeviceCallback callback = deviceCallback;
                if (callback != null) {
                    callback.onDeviceDisconnected(device.getAddress(), device);
                }
            }
        }

        /**
         * A device without the fireplace's characteristic is dropped, which ends as a failed
         * connect. Otherwise notifications are turned on, and onDescriptorWrite reports the link.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCharacteristic characteristic = findCharacteristic(gatt);
            if (characteristic == null) {
                gatt.disconnect();
                return;
            }
            // Turns on delivery on the phone's side only; the descriptor write below is what makes
            // the device start sending.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The notification descriptor is the only one this class writes, so its completion is
            // the point at which the link is reported as connected.
            DeviceCallback callback = deviceCallback;
            if (callback != null) {
                callback.onDeviceConnected(gatt.getDevice().getAddress(), gatt.getDevice());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            DeviceCallback callback = deviceCallback;
            if (callback != null) {
                // The value holds the notified bytes, whose first byte names the answer, for
                // example 0x35 for a timer slot.
                callback.onDataReceived(gatt.getDevice().getAddress(), characteristic.getValue(), gatt.getDevice());
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            DeviceCallback callback = deviceCallback;
            if (callback != null) {
                callback.onDeviceUpdate(gatt.getDevice().getAddress(), rssi, gatt.getDevice());
            }
        }
    };

    private static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        // Null when either the service or the characteristic is absent, which is also the case
        // before service discovery has finished.
        return service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getAdapter returns null on hardware without Bluetooth, which isBluetoothEnabled checks
        // for.
        adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setDeviceCallback(DeviceCallback callback) {
        this.deviceCallback = callback;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    public boolean isBluetoothEnabled() {
        // False both without an adapter and with Bluetooth switched off.
        return adapter != null && adapter.isEnabled();
    }

    public void startScan() {
        adapter.startLeScan(scanCallback);
    }

    public void stopScan() {
        adapter.stopLeScan(scanCallback);
    }

    public void connect(String address) {
        // getRemoteDevice throws IllegalArgumentException for a string that is not a valid
        // Bluetooth address.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // autoConnect false asks for a direct connection now; the gatt is stored at once, before
        // it is connected, so disconnect can end the attempt.
        gattMap.put(address, device.connectGatt(this, false, gattCallback));
    }

    public void disconnect(String address) {
        // Removed before disconnecting, so a later STATE_DISCONNECTED for this gatt finds no entry
        // left to remove.
        BluetoothGatt gatt = gattMap.remove(address);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Writes the bytes to that fireplace's characteristic; nothing happens while it is not
     * connected.
     */
    public void sendCommand(byte[] bytes, String address) {
        BluetoothGatt gatt = gattMap.get(address);
        // A gatt that is still connecting or discovering services has no characteristic yet, so
        // commands sent then are dropped.
        BluetoothGattCharacteristic characteristic = gatt == null ? null : findCharacteristic(gatt);
        if (characteristic != null) {
            characteristic.setValue(bytes);
            gatt.writeCharacteristic(characteristic);
        }
    }
}
