package com.rentevan.midirisauth;

/**
 * One supported or connected model, reported to callers only by its Model name.
 */
public class DeviceList {
    /**
     * Device Model like MIS100V2 etc..
     */
    public String Model;
}
