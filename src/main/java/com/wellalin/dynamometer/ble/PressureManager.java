/*
 * Turns a characteristic's raw value into an integer pressure reading: the bytes become a trimmed
 * string, and the digits between the first 'S' and the first '/' are parsed. dataToParse holds the
 * last string worked on between calls.
 */
package com.wellalin.dynamometer.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;

@SuppressLint("NewApi")
class PressureManager {
    private String dataToParse = "";

    int parsePressureData(BluetoothGattCharacteristic characteristic) {
        return sanitizeResponse(characteristic);
    }

    /**
     * Gets the pressure data character and strips all irrelevant data leaving only a numeric value
     */
    private int sanitizeResponse(BluetoothGattCharacteristic data) {
        dataToParse = new String(data.getValue()).trim();
        int slash = dataToParse.indexOf('/');
        int s = dataToParse.indexOf('S');
        // For a value of "S123/x", the cut runs from after 'S' up to '/', giving "123" and so 123.
        // With no 'S' the cut starts at index 0, while a missing '/' makes substring throw.
        // Non-digits make Integer.valueOf throw NumberFormatException.
        dataToParse = dataToParse.substring(s + 1, slash);
        int concatenatedValue = Integer.valueOf(dataToParse);
        int value = 0;
        if (concatenatedValue == Integer.valueOf(dataToParse)) {
            value = Integer.valueOf(dataToParse);
        }
        return value;
    }
}
