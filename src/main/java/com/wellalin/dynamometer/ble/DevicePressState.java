/*
 * Four constants naming press stages: initial, single pressed, single released and double pressed.
 */
package com.wellalin.dynamometer.ble;

public enum DevicePressState {
    INITIAL,
    SINGLE_PRESSED,
    SINGLE_PRESS_RELEASED,
    DOUBLE_PRESSED
}
