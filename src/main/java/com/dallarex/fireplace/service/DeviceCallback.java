/*
 * Events of BluetoothLeService; the service holds one receiver at a time and calls it from
 * Bluetooth threads, so implementations move to the UI thread themselves.
 */
package com.dallarex.fireplace.service;

import android.bluetooth.BluetoothDevice;

/**
 * What BluetoothLeService reports of a connected fireplace to the screen in front.
 */
public interface DeviceCallback {
    void onDeviceUpdate(String address, int rssi, BluetoothDevice device);

    void onDeviceConnected(String address, BluetoothDevice device);

    void onDataReceived(String address, byte[] value, BluetoothDevice device);

    void onDeviceDisconnected(String address, BluetoothDevice device);
}
