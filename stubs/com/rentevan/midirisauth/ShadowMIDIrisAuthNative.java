/*
 * Is a Robolectric shadow: each native call of MIDIrisAuthNative runs the matching static method
 * here. All state is static and is cleared by reset. StartCapture reports frames from a daemon
 * thread, while AutoCapture loops on the caller's thread; both leave the accepted frame for
 * GetImage. Every call passes its return code through log.
 */
package com.rentevan.midirisauth;

import com.rentevan.midirisauth.enums.DeviceModel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the scanner's native library (device driver, camera and iris matcher), which can't
 * be had here: a Robolectric shadow of MIDIrisAuthNative. Its camera gives 640 x 480 grey frames
 * showing an eye, a dark iris disc on a light ground that the host places with setEye; quality,
 * IrisAnatomy and match scores are measured from those frames.
 */
@Implements(MIDIrisAuthNative.class)
public class ShadowMIDIrisAuthNative {
    static final int WIDTH = 640;
    static final int HEIGHT = 480;
    static final int DPI = 500;
    static final int FRAME_INTERVAL_MS = 10;
    static final int BMP_HEADER_SIZE = 1078;
    static final String VERSION = "stubs-1.0";

    static final int ERR_CAPTURE_RUNNING = -2023;
    static final int ERR_NOT_INITIALISED = -2025;
    static final int ERR_INVALID_PARAMETER = -2026;
    static final int ERR_DEVICE_NOT_FOUND = -2027;
    static final int ERR_TIMEOUT = -2030;
    static final int ERR_POOR_QUALITY = -2031;
    static final int ERR_NO_IMAGE = -2032;

    private static final int LOG_ERROR = 1;
    private static final int LOG_INFO = 2;

    private static volatile MIDIrisAuthNative.Callback callback;
    private static volatile int eyeX, eyeY, eyeR;
    private static volatile int openFd;
    private static volatile Thread captureThread;
    private static volatile byte[] lastImage;
    private static volatile int logLevel;
    private static volatile String logFileName;

    static {
        reset();
    }

    /**
     * The host's part: who stands before the scanner. A radius of 0 is no eye.
     */
    public static void setEye(int x, int y, int radius) {
        eyeX = x;
        eyeY = y;
        eyeR = radius;
    }

    @Resetter
    public static void reset() {
        stop();
        callback = null;
        setEye(WIDTH / 2, HEIGHT / 2, 100);
        openFd = 0;
        lastImage = null;
        logLevel = 0;
        logFileName = null;
    }

    /**
     * Empty, so Robolectric runs this in place of MIDIrisAuthNative's static block, and
     * System.loadLibrary("MIDIrisAuth") is never called; the real class loads that library when it
     * is initialised.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void RegisterCallback(MIDIrisAuthNative.Callback callback) {
        ShadowMIDIrisAuthNative.callback = callback;
    }

    @Implementation
    protected static int GetSupportedDeviceList(DeviceList[] devices, int[] count) {
        if (count == null) return log("GetSupportedDeviceList", ERR_INVALID_PARAMETER);
        DeviceModel[] models = DeviceModel.values();
        if (devices != null) {
            count[0] = Math.min(count[0], Math.min(devices.length, models.length));
            for (int i = 0; i < count[0]; i++) {
                devices[i] = new DeviceList();
                devices[i].Model = models[i].getDeviceName();
            }
        } else {
            count[0] = models.length;
        }
        return log("GetSupportedDeviceList", 0);
    }

    @Implementation
    protected static int InitDevice(int fd, String deviceName, DeviceInfo info) {
        int ret = checkDevice(fd, deviceName);
        if (ret == 0) {
            openFd = fd;
            info.Make = "stubs";
            info.Model = deviceName;
            info.SerialNo = String.format("%08d", fd);
            info.Width = WIDTH;
            info.Height = HEIGHT;
            info.DPI = DPI;
        }
        return log("InitDevice", ret);
    }

    @Implementation
    protected static int Uninit() {
        stop();
        openFd = 0;
        return log("Uninit", 0);
    }

    @Implementation
    protected static String GetVersion() {
        log("GetVersion", 0);
        return VERSION;
    }

    @Implementation
    protected static int IsDeviceConnected(int fd, String deviceName) {
        return log("IsDeviceConnected", checkDevice(fd, deviceName));
    }

    @Implementation
    protected static int StartCapture(int timeout, int minQualityForCaptureResult, int minQualityForRetry, int retryCount) {
        if (openFd == 0) return log("StartCapture", ERR_NOT_INITIALISED);
        if (captureThread != null) return log("StartCapture", ERR_CAPTURE_RUNNING);
        Thread thread = new Thread(() -> {
            long end = System.currentTimeMillis() + timeout;
            int tries = 0;
            while (captureThread == Thread.currentThread()) {
                if (System.currentTimeMillis() >= end) {
                    complete(ERR_TIMEOUT, 0, null, new IrisAnatomy());
                    return;
                }
                byte[] frame = frame();
                IrisAnatomy anatomy = new IrisAnatomy();
                int quality = measure(frame, anatomy);
                MIDIrisAuthNative.Callback preview = callback;
                if (preview != null) preview.PreviewCallback(0, quality, frame, anatomy);
                boolean retriesDone = quality > 0 && quality < minQualityForRetry && ++tries > retryCount;
                if (quality >= minQualityForRetry || (retriesDone && quality >= minQualityForCaptureResult)) {
                    lastImage = frame;
                    complete(0, quality, toBmp(frame), anatomy);
                    return;
                }
                if (retriesDone) {
                    complete(ERR_POOR_QUALITY, quality, null, anatomy);
                    return;
                }
                try {
                    Thread.sleep(FRAME_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        captureThread = thread;
        thread.start();
        return log("StartCapture", 0);
    }

    @Implementation
    protected static int AutoCapture(int timeout, int eyeConsecutiveCount, int minTargetQuality, int maxCount, int[] quality, IrisAnatomy anatomy) {
        if (openFd == 0) return log("AutoCapture", ERR_NOT_INITIALISED);
        long end = System.currentTimeMillis() + timeout;
        int eyes = 0;
        int tries = 0;
        while (System.currentTimeMillis() < end) {
            byte[] frame = frame();
            quality[0] = measure(frame, anatomy);
            eyes = quality[0] > 0 ? eyes + 1 : 0;
            if (eyes >= eyeConsecutiveCount) {
                if (quality[0] >= minTargetQuality) {
                    lastImage = frame;
                    return log("AutoCapture", 0);
                }
                if (++tries >= maxCount) return log("AutoCapture", ERR_POOR_QUALITY);
            }
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
        return log("AutoCapture", ERR_TIMEOUT);
    }

    @Implementation
    protected static int StopCapture() {
        stop();
        return log("StopCapture", 0);
    }

    @Implementation
    protected static int GetImage(byte[] image, int[] length, int imageFormat, int compressionRatio) {
        byte[] pixels = lastImage;
        if (openFd == 0) return log("GetImage", ERR_NOT_INITIALISED);
        if (pixels == null) return log("GetImage", ERR_NO_IMAGE);
        byte[] out;
        if (imageFormat == 0) out = toBmp(pixels);
        else if (imageFormat == 1) out = pixels;
        else return log("GetImage", ERR_INVALID_PARAMETER);
        if (length[0] < out.length) return log("GetImage", ERR_INVALID_PARAMETER);
        System.arraycopy(out, 0, image, 0, out.length);
        length[0] = out.length;
        return log("GetImage", 0);
    }

    /**
     * Scores by the overlap of the two iris discs: shared dark pixels over the dark pixels of
     * either, 0 to 100.
     */
    @Implementation
    protected static int MatchImage(byte[] probeImage, byte[] galleryImage, int[] score) {
        if (probeImage.length != WIDTH * HEIGHT || galleryImage.length != WIDTH * HEIGHT) {
            return log("MatchImage", ERR_INVALID_PARAMETER);
        }
        int both = 0;
        int either = 0;
        for (int i = 0; i < probeImage.length; i++) {
            boolean probe = isIris(probeImage[i]);
            boolean gallery = isIris(galleryImage[i]);
            if (probe && gallery) both++;
            if (probe || gallery) either++;
        }
        score[0] = either == 0 ? 0 : 100 * both / either;
        return log("MatchImage", 0);
    }

    @Implementation
    protected static String GetErrDescription(int errorCode) {
        log("GetErrDescription", 0);
        switch (errorCode) {
            case ERR_CAPTURE_RUNNING:
                return "Capture already running";
            case ERR_NOT_INITIALISED:
                return "Device not initialised or permission refused";
            case ERR_INVALID_PARAMETER:
                return "Invalid parameter";
            case ERR_DEVICE_NOT_FOUND:
                return "Device not found";
            case ERR_TIMEOUT:
                return "Capture timeout";
            case ERR_POOR_QUALITY:
                return "Poor iris quality";
            case ERR_NO_IMAGE:
                return "No image captured";
            default:
                return "Unknown error";
        }
    }

    @Implementation
    protected static void EnableLogs(int logLevel, String logFileName) {
        ShadowMIDIrisAuthNative.logLevel = logLevel;
        ShadowMIDIrisAuthNative.logFileName = logFileName;
    }

    private static int checkDevice(int fd, String deviceName) {
        if (DeviceModel.valueFor(deviceName) == null) return ERR_DEVICE_NOT_FOUND;
        return fd == 0 ? ERR_NOT_INITIALISED : 0;
    }

    /**
     * Ends a running capture, and waits for its thread unless called from it.
     */
    private static void stop() {
        Thread thread = captureThread;
        captureThread = null;
        if (thread == null || thread == Thread.currentThread()) return;
        thread.interrupt();
        try {
            thread.join();
        } catch (InterruptedException ignored) {
        }
    }

    private static void complete(int errorCode, int quality, byte[] image, IrisAnatomy anatomy) {
        captureThread = null;
        MIDIrisAuthNative.Callback complete = callback;
        if (complete != null) complete.CompleteCallback(errorCode, quality, image, anatomy);
    }

    /**
     * Appends a line for the call when its level is within the one set by EnableLogs.
     */
    private static synchronized int log(String call, int ret) {
        int level = ret == 0 ? LOG_INFO : LOG_ERROR;
        if (logFileName == null || level > logLevel) return ret;
        try (FileWriter writer = new FileWriter(logFileName, true)) {
            writer.write((level == LOG_INFO ? "INFO " : "ERROR ") + call + " " + ret + "\n");
        } catch (IOException ignored) {
        }
        return ret;
    }

    private static boolean isIris(byte pixel) {
        return (pixel & 0xff) < 128;
    }

    private static byte[] frame() {
        int x0 = eyeX, y0 = eyeY, r = eyeR;
        byte[] frame = new byte[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int dx = x - x0, dy = y - y0;
                frame[y * WIDTH + x] = (byte) (dx * dx + dy * dy <= r * r && r > 0 ? 40 : 200);
            }
        }
        return frame;
    }

    /**
     * Centroid and radius of the dark pixels give the anatomy; the quality is the share of that
     * disc inside the frame, 0 when no iris shows.
     */
    private static int measure(byte[] frame, IrisAnatomy anatomy) {
        long count = 0, sumX = 0, sumY = 0;
        int minX = WIDTH, maxX = -1, minY = HEIGHT, maxY = -1;
        anatomy.irisX = anatomy.irisY = anatomy.irisR = 0;
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                if (!isIris(frame[y * WIDTH + x])) continue;
                count++;
                sumX += x;
                sumY += y;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }
        }
        if (count == 0) return 0;
        anatomy.irisX = (int) (sumX / count);
        anatomy.irisY = (int) (sumY / count);
        anatomy.irisR = (Math.max(maxX - minX, maxY - minY) + 1) / 2;
        double disc = Math.PI * anatomy.irisR * anatomy.irisR;
        return (int) Math.min(100, Math.round(100 * count / disc));
    }

    /**
     * 8-bit grey BMP: 14-byte file header, 40-byte info header, 256-entry grey palette, then the
     * rows bottom-up.
     */
    private static byte[] toBmp(byte[] pixels) {
        ByteBuffer bmp = ByteBuffer.allocate(BMP_HEADER_SIZE + pixels.length).order(ByteOrder.LITTLE_ENDIAN);
        int pixelsPerMetre = (int) Math.round(DPI / 0.0254);
        bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(BMP_HEADER_SIZE);
        bmp.putInt(40).putInt(WIDTH).putInt(HEIGHT).putShort((short) 1).putShort((short) 8)
                .putInt(0).putInt(pixels.length).putInt(pixelsPerMetre).putInt(pixelsPerMetre)
                .putInt(256).putInt(0);
        for (int i = 0; i < 256; i++) {
            bmp.put((byte) i).put((byte) i).put((byte) i).put((byte) 0);
        }
        for (int y = HEIGHT - 1; y >= 0; y--) {
            bmp.put(pixels, y * WIDTH, WIDTH);
        }
        return bmp.array();
    }
}
