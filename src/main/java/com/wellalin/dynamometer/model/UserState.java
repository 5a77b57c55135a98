package com.wellalin.dynamometer.model;

/**
 * Device connection states, then active and completed test.
 */
public enum UserState {
        NOT_CONNECTED,
        CONNECTING,
        READY,
        TESTING, // Actual testing state
        COMPLETED      // Test completed
}
