package com.rentevan.midirisauth.enums;

/**
 * How much the native layer logs; the value is what the native layer receives.
 */
public enum LogLevel {
    /**
     * No logging
     */
    OFF(0),
    /**
     * Failed calls only
     */
    ERROR(1),
    /**
     * Every call
     */
    INFO(2);

    private final int value;

    LogLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
