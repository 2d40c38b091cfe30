/*
 * Copies a scanned device's address and name with its signal strength; only rssi stays writable,
 * so a repeated report can update it.
 */
package com.dallarex.ble.bean;

import android.bluetooth.BluetoothDevice;

/**
 * One device that a scan reported.
 */
public class BleScanResult {
    public final String address;
    public final String name;
    public int rssi;

    public BleScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.address = device.getAddress();
        this.name = device.getName();
        this.rssi = rssi;
    }
}
