/*
 * Celsius to Fahrenheit conversions: rounded tenths as an int, or whole degrees as a float.
 */
package com.dallarex.fireplace.utils;

public class TempUtils {
    /**
     * Tenths of a degree Fahrenheit, rounded, so 32.0 °C gives 896.
     */
    public static int celsiusToFahrenheit(float celsius) {
        return Math.round((celsius * 9 / 5 + 32) * 10);
    }

    /**
     * Degrees Fahrenheit, so 25 °C gives 77.
     */
    public static float toFahrenheit(int celsius) {
        return celsius * 9 / 5f + 32;
    }
}
