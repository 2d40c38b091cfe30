/*
 * Decodes a timer-slot packet once in the constructor into final fields, turning start time plus
 * duration into an end time of day. TimeListActivity builds it from incoming packets and passes it
 * on in an Intent, which is why it is Serializable.
 */
package com.dallarex.fireplace.bean;

import com.dallarex.fireplace.utils.TempUtils;

import java.io.Serializable;

/**
 * One timer slot, read from the device's 0x35 packet: [0x35, slot, startH, startM, durHi, durLo,
 * tempHi, tempLo, mode, repeat], with the duration in minutes and the temperature in tenths of °C.
 */
public class TimeBean implements Serializable {
    private final int index;
    private final int startHour;
    private final int startMinute;
    private final int endHour;
    private final int endMinute;
    private final int temperature;
    private final int mode;
    private final byte repeat;

    public TimeBean(byte[] packet) {
        // The packet must hold at least 10 bytes, indices 0 to 9.
        index = packet[1];
        startHour = packet[2];
        startMinute = packet[3];
        int duration = (packet[4] & 0xFF) * 0x100 + (packet[5] & 0xFF);
        // The end wraps past midnight.
        int end = (startHour * 60 + startMinute + duration) % (24 * 60);
        // For example, a start of 22:30 with a duration of 120 gives (1350 + 120) % 1440 = 30, so
        // the end is 00:30.
        endHour = end / 60;
        endMinute = end % 60;
        // Integer division drops the tenths: bytes 0x00 and 0xFF give 255, which is stored as 25.
        temperature = ((packet[6] & 0xFF) * 0x100 + (packet[7] & 0xFF)) / 10;
        mode = packet[8];
        repeat = packet[9];
    }

    public int getIndex() {
        return index;
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public int getEndHour() {
        return endHour;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public byte getRepeat() {
        return repeat;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Whole degrees Celsius.
     */
    public int getTemperature() {
        return temperature;
    }

    public float getFahrenheit() {
        return TempUtils.toFahrenheit(temperature);
    }
}
