package com.rentevan.midirisauth.enums;

/**
 * USB event reported through MIDIrisAuth_Callback.OnDeviceDetection.
 */
public enum DeviceDetection {
    CONNECTED,
    DISCONNECTED
}
