package com.rentevan.midirisauth;

/**
 * Details of the opened device; an instance is passed to MIDIrisAuth.Init to receive values.
 */
public class DeviceInfo {
    /**
     * Device Make
     */
    public String Make;
    /**
     * Device Model like MIS100V2 etc..
     */
    public String Model;
    /**
     * Device Serial Number
     */
    public String SerialNo;
    /**
     * Image Width in pixels
     */
    public int Width;
    /**
     * Image Height in pixels
     */
    public int Height;
    /**
     * Image Resolution in dots per inch
     */
    public int DPI;
}
