/*
 * One-byte requests for BluetoothLeService.sendCommand; each call returns a new array, so a caller
 * can change it without affecting later requests.
 */
package com.dallarex.fireplace.protocol;

/**
 * Requests that the device answers with its state. Each answer starts with the request's byte.
 */
public class BleCommands {
    public static byte[] statusRequest() {
        return new byte[]{0x30};
    }

    public static byte[] followUpRequest() {
        return new byte[]{0x29};
    }

    /**
     * Answered with one 0x35 packet per stored timer slot.
     */
    public static byte[] timerRequest() {
        return new byte[]{0x36};
    }
}
