package com.rentevan.midirisauth;

/**
 * JNI binding of the scanner's native library (the native layer). Error codes are negative;
 * 0 is success.
 */
class MIDIrisAuthNative {
    static {
        System.loadLibrary("MIDIrisAuth");
    }

    interface Callback {
        void PreviewCallback(int errorCode, int quality, byte[] image, IrisAnatomy anatomy);

        void CompleteCallback(int errorCode, int quality, byte[] image, IrisAnatomy anatomy);
    }

    static native void RegisterCallback(Callback callback);

    /**
     * With a null array only count[0] is set; else the array is filled.
     */
    static native int GetSupportedDeviceList(DeviceList[] devices, int[] count);

    static native int InitDevice(int fd, String deviceName, DeviceInfo info);

    static native int Uninit();

    static native String GetVersion();

    static native int IsDeviceConnected(int fd, String deviceName);

    /**
     * Returns at once; frames come through PreviewCallback and the result through CompleteCallback.
     */
    static native int StartCapture(int timeout, int minQualityForCaptureResult, int minQualityForRetry, int retryCount);

    static native int AutoCapture(int timeout, int eyeConsecutiveCount, int minTargetQuality, int maxCount, int[] quality, IrisAnatomy anatomy);

    static native int StopCapture();

    /**
     * length[0] gives the buffer's size and receives the image's length.
     */
    static native int GetImage(byte[] image, int[] length, int imageFormat, int compressionRatio);

    static native int MatchImage(byte[] probeImage, byte[] galleryImage, int[] score);

    static native String GetErrDescription(int errorCode);

    static native void EnableLogs(int logLevel, String logFileName);
}
