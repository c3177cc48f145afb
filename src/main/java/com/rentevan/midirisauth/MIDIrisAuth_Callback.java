package com.rentevan.midirisauth;

import com.rentevan.midirisauth.enums.DeviceDetection;

/**
 * Events are forwarded from MIDIrisAuth; OnDeviceDetection fires per scan and after detach.
 */
public interface MIDIrisAuth_Callback {
    /**
     * Device Detection
     *
     * @param deviceName Device Name
     * @param detection  Enum(Connected or Disconnected event)
     */
    void OnDeviceDetection(String deviceName, DeviceDetection detection);

    /**
     * Preview Callback
     *
     * @param errorCode    Error code info Completing valued
     * @param quality      Captured Iris Quality
     * @param previewImage Captured image
     * @param irisAnatomy  Horizontal, Vertical and Radius Value
     * @example <pre>
     * public void onPreview(int errorCode, int quality, byte[] previewImage, IrisAnatomy irisAnatomy){
     * if (errorCode == 0) {
     * setIrisAnatomy(irisAnatomy);
     * }
     * }
     * </pre>
     */
    void OnPreview(int errorCode, int quality, byte[] previewImage, IrisAnatomy irisAnatomy);

    /**
     * Final Iris Callback
     *
     * @param errorCode  Error code info Completing valued
     * @param quality    Captured Iris Quality
     * @param finalImage Captured image
     * @param irisAnatomy   Horizontal, Vertical and Radius Value
     * @example <pre>
     * public void OnComplete(int errorCode, int quality, byte[] finalImage, IrisAnatomy irisAnatomy){
     * if (errorCode == 0){
     * setEyeImage(finalImage);
     * }
     * }
     * </pre>
     */
    void OnComplete(int errorCode, int quality, byte[] finalImage, IrisAnatomy irisAnatomy);
}
