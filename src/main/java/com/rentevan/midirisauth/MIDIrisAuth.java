package com.rentevan.midirisauth;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.rentevan.midirisauth.enums.DeviceDetection;
import com.rentevan.midirisauth.enums.DeviceModel;
import com.rentevan.midirisauth.enums.ImageFormat;
import com.rentevan.midirisauth.enums.LogLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the native layer and USB permission flow. isCaptureRunning, info and the callback are
 * static, so a newer instance replaces the callback for all.
 */
public class MIDIrisAuth implements MUsbHost.MUsbHostCallback, MIDIrisAuthNative.Callback {

    private int fd = 0;
    private DeviceModel deviceModel = null;
    private MUsbHost mUsbHost;
    private static DeviceInfo info = null;
    private boolean isDeviceInit = false;
    private static boolean isCaptureRunning = false;
    private static MIDIrisAuth_Callback midIris_auth_callback = null;
    private List<DeviceList> connectedDeviceList = null;
    private Thread initThread, isConnectThread;

    public MIDIrisAuth(@NonNull Context context, MIDIrisAuth_Callback midIris_auth_callback) {
        MIDIrisAuth.midIris_auth_callback = midIris_auth_callback;
        MIDIrisAuthNative.RegisterCallback(this);
        mUsbHost = new MUsbHost(context, this);
        mUsbHost.RegisteredUsbHost();
    }

    /**
     * Runtime USB connected device list
     *
     * @param devices List of Connected USB Devices
     * @return 0 Success or error code
     * @example
     * <pre>
     * public void getConnectedDeviceList() {
     * List<String> usbDevices = new ArrayList<>();
     * int ret = midIris.GetConnectedDevices(usbDevices);
     * if(ret == 0 && usbDevices.size() > 0){
     * //device available
     * }
     * }
     * </pre>
     */
    public int GetConnectedDevices(List<String> devices) {
        // The list stays null until a USB scan reports a model, and again once the last one
        // detaches.
        if (connectedDeviceList == null) return -2027;
        // Appends to the caller's list without clearing it.
        for (DeviceList deviceList : connectedDeviceList) {
            devices.add(deviceList.Model);
        }
        return 0;
    }

    /**
     * Get SDK supported device list data irrespective of connected USB list
     *
     * @param devices List of connected and non connected devices
     * @return 0 Success or error code
     * @example
     * <pre>
     * public void getSupportedDeviceList() {
     * List<String> supportDeviceList = new ArrayList<>();
     * int ret = midIris.GetSupportedDevices(supportDeviceList);
     * if (ret == 0 && supportDeviceList.size() > 0) {
     * //Supported Devices are available
     * }
     * }
     * </pre>
     */
    public int GetSupportedDevices(List<String> devices) {
        int ret = 0;
        try {
            int[] dCount = new int[1];
            //Get entries count value
            ret = MIDIrisAuthNative.GetSupportedDeviceList(null, dCount);
            if (ret != 0) return ret;
            // A count of 0 returns 0 and leaves the caller's list unchanged.
            if (dCount[0] == 0) return ret;

            DeviceList[] listDevice = new DeviceList[dCount[0]];
            ret = MIDIrisAuthNative.GetSupportedDeviceList(listDevice, dCount);
            if (ret != 0) return ret;
            for (DeviceList supported : listDevice) {
                devices.add(supported.Model);
            }
        } catch (Exception ex) {
            Log.e("MIDIris_Auth", "MIDIris_Auth.getSupportedDevices", ex);
            // -2059 is the code GetErrorMessage reports as "Unhandled exceptions".
            ret = -2059;
        }
        return ret;
    }

    /**
     * Init SDK
     *
     * @return 0 Success or error code
     * @example
     * <pre>
     * public void initCall(){
     * deviceInfo = new DeviceInfo();
     * int ret = midIris.Init(deviceModel, deviceInfo);
     * if(ret == 0){
     * //success
     * }
     * }
     * </pre>
     */
    public synchronized int Init(DeviceModel name, DeviceInfo deviceInfo) {
        int ret = 0;
        try {
            if (name == null) {
                return -2027;
            }

            // Same model already open: copy the cached info and skip both the permission request
            // and the native init.
            if (isDeviceInit && info != null && deviceModel == name) {
                if (deviceInfo != null) {
                    deviceInfo.Make = info.Make;
                    deviceInfo.Model = info.Model;
                    deviceInfo.SerialNo = info.SerialNo;
                    deviceInfo.Width = info.Width;
                    deviceInfo.Height = info.Height;
                    deviceInfo.DPI = info.DPI;
                }
                return ret;
            }

            // A new or different model needs USB permission. The request runs on another thread
            // while this one waits up to 10 s on its own monitor.
            if (deviceModel == null || deviceModel != name) {
                Uninit();
                deviceModel = null;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mUsbHost.requestPermission(name);
                    }
                }).start();
                try {
                    initThread = Thread.currentThread();
                    synchronized (initThread) {
                        // OnUsbDeviceConnected interrupts this wait, so it ends early on grant or
                        // refusal. The interrupt is swallowed and the result is read from
                        // deviceModel.
                        initThread.wait(10000);
                    }
                } catch (InterruptedException e) {
                } finally {
                    initThread = null;
                }

                // deviceModel is set only when permission was granted and a file descriptor was
                // opened.
                if (deviceModel == null) return -2025;
            }

            // info is replaced before the native call. isDeviceInit becomes true only on success,
            // so whenever isDeviceInit is true, info is non-null.
            info = new DeviceInfo();
            ret = MIDIrisAuthNative.InitDevice(fd, deviceModel.getDeviceName(), info);
            if (ret == 0) {
                if (deviceInfo != null) {
                    deviceInfo.Make = info.Make;
                    deviceInfo.Model = info.Model;
                    deviceInfo.SerialNo = info.SerialNo;
                    deviceInfo.Width = info.Width;
                    deviceInfo.Height = info.Height;
                    deviceInfo.DPI = info.DPI;
                }
                isDeviceInit = true;
            } else {
                deviceModel = DeviceModel.valueFor(deviceModel.getDeviceName());
                isDeviceInit = false;
            }
        } catch (Exception ex) {
            Log.e("MIDIris_Auth", "MIDIris_Auth.init", ex);
            ret = -2059;
        }
        return ret;
    }


    /**
     * UnInit SDK
     *
     * @return 0 Success or error code
     * @example
     * <pre>
     * public void unInitCall() {
     * int ret = midIris.Uninit();
     * if(ret == 0){
     * //success
     * }
     * }
     * </pre>
     */
    public int Uninit() {
        int ret = 0;
        try {
            // Stops a running capture before the native uninit. fd and deviceModel are kept, so a
            // later Init for the same model skips the permission request.
            if (isCaptureRunning) MIDIrisAuthNative.StopCapture();
            ret = MIDIrisAuthNative.Uninit();
            info = null;
            isDeviceInit = false;
            isCaptureRunning = false;
        } catch (Exception ex) {
            Log.e("MIDIris_Auth", "MIDIris_Auth.uninit", ex);
            ret = -2059;
        }
        return ret;
    }

    /**
     * Device SDK version
     *
     * @return version String type value
     * <pre>
     * public void getSDKVersion(){
     * midIris.GetSDKVersion();
     * }
     * </pre>
     */
    public String GetSDKVersion() {
        return MIDIrisAuthNative.GetVersion();
    }

    /**
     * Device Connected
     *
     * @return boolean value
     * @example <pre>
     *  public void checkDeviceConnected(){
     *  if(midIris.IsDeviceConnected(deviceModel)){
     *  //Device connected
     *  }else{
     *  //Device disconnected
     *  }
     *  }
     *  </pre>
     */
    public boolean IsDeviceConnected(DeviceModel name) {
        int ret = 0;
        if (name == null) {
            return false;
        }
        // For the model already opened, only the native check runs. A null deviceModel first goes
        // through the same 10 s permission wait as Init.
        if (deviceModel == name) {
            ret = MIDIrisAuthNative.IsDeviceConnected(fd, name.getDeviceName());
        } else {
            if (deviceModel == null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mUsbHost.requestPermission(name);
                    }
                }).start();
                try {
                    isConnectThread = Thread.currentThread();
                    synchronized (isConnectThread) {
                        isConnectThread.wait(10000);
                    }
                } catch (InterruptedException e) {
                } finally {
                    isConnectThread = null;
                }
                if (deviceModel == null) return false;
            }
            ret = MIDIrisAuthNative.IsDeviceConnected(fd, name.getDeviceName());
        }
        // Any non-zero native result counts as not connected.
        return (ret == 0);
    }

    /**
     * Preview Capture
     *
     * @return 0 Success or error code
     * @example
     * <pre>
     * public void startCapture(){
     * int ret = midIris.StartCapture(20000, 60);
     * if(ret == 0){
     * //success
     * }
     * }
     * </pre>
     */
    public int StartCapture(int timeout, int quality) {
        // The flag is set before the checks, so a second call gets -2023. Every early return
        // clears it again.
        if (isCaptureRunning) return -2023;
        isCaptureRunning = true;

        if (deviceModel == null) {
            isCaptureRunning = false;
            return -2027;
        }

        if (!isDeviceInit || fd == 0) {
            isCaptureRunning = false;
            return -2025;
        }

        int retryCount = 3;
        int nMinQualityForCaptureResult = 0;
        int nMinQualityForRetry = 0;

        // Maps one quality value to two thresholds. For example, 60 gives 30 and 60, 35 gives 10
        // and 35, and 20 gives 10 and 30.
        if (quality > 40) {
            nMinQualityForCaptureResult = quality - 30;
            nMinQualityForRetry = quality;
        } else {
            if (quality < 30) {
                nMinQualityForCaptureResult = 10;
                nMinQualityForRetry = 30;
            } else {
                nMinQualityForCaptureResult = 10;
                nMinQualityForRetry = quality;
            }
        }
        int ret = MIDIrisAuthNative.StartCapture(timeout, nMinQualityForCaptureResult, nMinQualityForRetry, retryCount);
        // On success the flag stays set until CompleteCallback or StopCapture clears it.
        if (ret != 0) {
            isCaptureRunning = false;
        }
        return ret;
    }

    /**
     * Iris Capture that returns once the capture has finished
     *
     * @param timeout
     * @param quality Receives the captured iris quality
     * @param anatomy Receives horizontal, vertical and radius values
     * @return 0 Success or error code
     * @example <pre>
     * public void startAutoCapture(){
     * int[] qualityValue = new int[1];
     * IrisAnatomy anatomy = new IrisAnatomy();
     * int ret = midIris.AutoCapture(20000, qualityValue, anatomy);
     * if(ret == 0){
     * //success
     *  }
     *  }
     * </pre>
     */
    public int AutoCapture(int timeout, int[] quality, IrisAnatomy anatomy) {
        if (isCaptureRunning) return -2023;
        isCaptureRunning = true;

        if (deviceModel == null) {
            isCaptureRunning = false;
            return -2027;
        }

        if (!isDeviceInit || fd == 0) {
            isCaptureRunning = false;
            return -2025;
        }
        if (quality == null || anatomy == null) {
            isCaptureRunning = false;
            return -2026;
        }
        // Fixed tuning passed to the native auto capture; callers only choose the timeout.
        int maxCount = 3;
        int eye_consecutive_count = 55;
        int nMinTargetQuality = 85;
        // Blocking call. The flag is cleared after it returns, whatever the result.
        int ret = MIDIrisAuthNative.AutoCapture(timeout, eye_consecutive_count, nMinTargetQuality, maxCount, quality, anatomy);
        isCaptureRunning = false;
        return ret;
    }

    /**
     * Stop Capture
     *
     * @return 0 Success or error code
     * @example
     * <pre>
     * public void stopCapture(){
     * int ret = midIris.StopCapture();
     * if(ret == 0){
     * //success
     * }
     * }
     * </pre>
     */
    public int StopCapture() {
        if (deviceModel == null) return -2027;
        if (!isDeviceInit || fd == 0) return -2025;

        // -2060 is returned when no capture is in progress.
        if (isCaptureRunning == false) return -2060;

        int ret = MIDIrisAuthNative.StopCapture();
        isCaptureRunning = false;
        return ret;
    }

    /**
     * Get Image
     *
     * @param image            Capture Image
     * @param compressionRatio Compression ratio
     * @return 0 Success or error code
     * @example
     * <pre>
     * public void getImage(){
     * byte[] imageBuffer = new byte[bufferSize];
     * int[] imageLen = new int[1];
     * int ret = midIris.GetImage(imageBuffer, imageLen, 50, imageFormat);
     * if(ret == 0){
     * //success
     * }
     * }
     * </pre>
     */
    public int GetImage(byte[] image, int[] imageLen, int compressionRatio, ImageFormat imageFormat) {
        if (deviceModel == null) return -2027;
        if (!isDeviceInit || fd == 0) return -2025;
        if (image == null || imageLen == null) return -2026;

        // The buffer is width times height plus 1078 bytes. For example, 100 by 50 gives 5078.
        // info is non-null here because isDeviceInit is true.
        int bufferSize[] = new int[]{(info.Width * info.Height) + 1078};
        byte[] imageByte = new byte[bufferSize[0]];
        int ret = MIDIrisAuthNative.GetImage(imageByte, bufferSize, imageFormat.getValue(), compressionRatio);
        if (ret == 0) {
            imageLen[0] = bufferSize[0];
            // The caller's image array must hold at least imageLen[0] bytes, or System.arraycopy
            // throws.
            System.arraycopy(imageByte, 0, image, 0, imageLen[0]);
        }
        return ret;
    }

    /**
     * Check Capture Running
     *
     * @return boolean
     * @example
     * <pre>
     * public void checkCaptureRunning(){
     * if(midIris.IsCaptureRunning()){
     * //capture running
     * }else{
     * //capture not running
     * }
     * }
     * </pre>
     */
    public boolean IsCaptureRunning() {
        return isCaptureRunning;
    }

    /**
     * Match the images and returns a score
     *
     * @param probImage
     * @param galleryImage
     * @return Match Score
     * @return 0 Success or error code
     * @example
     * <pre>
     * public void checkMatchScore(){
     * byte[] probImage = new byte[]{};
     * byte[] galleryImage = new byte[]{};
     * int[] matchingScore = new int[1];
     * int ret = midIris.MatchImage(probImage, galleryImage, matchingScore);
     * if(ret == 0){
     * //matching score
     * }
     * }
     * </pre>
     */
    public int MatchImage(byte[] probImage, byte[] galleryImage, int[] matchingScore) {
        if (!isDeviceInit) return -2025;
        if (probImage == null || galleryImage == null) return -2026;

        // Both inputs skip their first 1078 bytes and are copied into fixed 307200-byte buffers.
        // Each input must be 1078 to 308278 bytes long, or arraycopy throws; shorter data leaves a
        // zero tail.
        byte[] prob = new byte[307200];
        System.arraycopy(probImage, 1078, prob, 0, probImage.length - 1078);

        byte[] gallery = new byte[307200];
        System.arraycopy(galleryImage, 1078, gallery, 0, galleryImage.length - 1078);

        int[] score = new int[1];
        int ret = MIDIrisAuthNative.MatchImage(prob, gallery, score);
        // The caller's score is written only on success.
        if (ret == 0) matchingScore[0] = score[0];
        return ret;
    }

    /**
     * Give relevant error message for error code values
     *
     * @param error
     * @return String
     * @example
     * <pre>
     * public void getErrorMessage(){
     * int ExtError = -500;
     * String errorString = midIris.GetErrorMessage(ExtError);
     * }
     * </pre>
     */
    public String GetErrorMessage(int error) {
        String errorText = "";
        // Only -2059 and -2060 are described here; every other code is looked up by the native
        // layer.
        switch (error) {
            case -2059:
                errorText = "Unhandled exceptions";
                break;
            case -2060:
                errorText = "Capture not running";
                break;
            default:
                errorText = MIDIrisAuthNative.GetErrDescription(error);
                break;
        }

        return errorText;
    }

    /**
     * Setting Log file properties
     *
     * @param logFileName
     * @param logLevel
     * <pre>
     * public void setLogProperties(){
     * midIris.SetLogProperties(fileName, logLevel);
     * }
     * </pre>
     */
    public void SetLogProperties(String logFileName, LogLevel logLevel) {
        // A null or empty file name is silently ignored. logLevel must be non-null.
        if (logFileName == null || logFileName.length() == 0) return;
        MIDIrisAuthNative.EnableLogs(logLevel.getValue(), logFileName);
    }

    /**
     * Release the device and stop listening for USB events
     *
     * @example
     * <pre>
     * public void deviceDisconnect(){
     * midIris.Dispose();
     * }
     * </pre>
     */
    public void Dispose() {
        // Clearing fd and deviceModel makes the next Init request permission again. It also stops
        // USB event delivery.
        Uninit();
        fd = 0;
        deviceModel = null;
        info = null;
        isDeviceInit = false;
        if (mUsbHost != null) mUsbHost.UnRegisteredUsbHost();
    }

    @Override
    public void OnUsbDevices(List<DeviceModel> deviceModels) {
        // Each scan replaces the list and reports CONNECTED once per model, so the same model can
        // be reported repeatedly.
        connectedDeviceList = new ArrayList<>();
        for (DeviceModel model : deviceModels) {
            DeviceList deviceList = new DeviceList();
            deviceList.Model = model.getDeviceName();

            connectedDeviceList.add(deviceList);
            if (midIris_auth_callback != null) {
                midIris_auth_callback.OnDeviceDetection(deviceList.Model, DeviceDetection.CONNECTED);
            }
        }
    }

    @Override
    public void OnUsbDeviceConnected(boolean hasPermission, int fd, DeviceModel deviceModel) {
        // fd and model change only when permission was granted. The waiting threads are woken
        // either way, so a refusal does not cost the full 10 s.
        if (hasPermission) {
            this.fd = fd;
            this.deviceModel = deviceModel;
        }
        try {
            if (initThread != null && initThread.isAlive()) {
                synchronized (initThread) {
                    initThread.interrupt();
                }
            }
            if (isConnectThread != null && isConnectThread.isAlive()) {
                synchronized (isConnectThread) {
                    isConnectThread.interrupt();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void OnUsbDeviceDisconnected(DeviceModel deviceModel) {
        // Cleared first so that Init, capture and image calls fail while teardown runs.
        this.fd = 0;
        this.deviceModel = null;

        // Uninit also stops a running capture and clears the capture flag.
        Uninit();

        if (connectedDeviceList != null) {
            for (int i = 0; i < connectedDeviceList.size(); i++) {
                DeviceList deviceList = connectedDeviceList.get(i);
                if (deviceList.Model.equals(deviceModel.getDeviceName())) {
                    // Removes only the first entry with the disconnected model name.
                    connectedDeviceList.remove(i);
                    break;
                }
            }

            // An empty list goes back to null, so GetConnectedDevices returns -2027.
            if (connectedDeviceList.size() == 0)
                connectedDeviceList = null;
        }

        // Polls every 50 ms until no capture is marked running, then reports DISCONNECTED. This
        // runs on the thread delivering the USB broadcast.
        while (isCaptureRunning) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (midIris_auth_callback != null) {
            midIris_auth_callback.OnDeviceDetection(deviceModel.getDeviceName(), DeviceDetection.DISCONNECTED);
        }
    }

    @Override
    public void PreviewCallback(int errorCode, int quality, byte[] image, IrisAnatomy anatomy) {
        if (midIris_auth_callback != null) {
            midIris_auth_callback.OnPreview(errorCode, quality, image, anatomy);
        }
    }

    @Override
    public void CompleteCallback(int errorCode, int quality, byte[] image, IrisAnatomy anatomy) {
        // Cleared before forwarding, so OnComplete may start a new capture.
        isCaptureRunning = false;
        if (midIris_auth_callback != null) {
            midIris_auth_callback.OnComplete(errorCode, quality, image, anatomy);
        }

    }


}
