/*
 * Drives one MIDIrisAuth through every public call in a fixed order and prints each return code,
 * with this class as its callback. It plugs in the scanner, lists and opens it, and captures once
 * with StartCapture. It then captures twice with AutoCapture, reads and matches images, and
 * finally closes, unplugs and disposes. The order matters: Init needs the plugged-in scanner,
 * GetImage needs a finished capture, and the log shows the calls made after SetLogProperties.
 */
package com.rentevan.midirisauth;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rentevan.midirisauth.enums.DeviceDetection;
import com.rentevan.midirisauth.enums.DeviceModel;
import com.rentevan.midirisauth.enums.ImageFormat;
import com.rentevan.midirisauth.enums.LogLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An app's part: runs every job of MIDIrisAuth on the stand-ins of stubs/ and prints each result
 * and callback. Run it with: mvn -q test -Dtest=MIDIrisAuthExample
 */
@RunWith(RobolectricTestRunner.class)
public class MIDIrisAuthExample implements MIDIrisAuth_Callback {
    /**
     * Holds run() at the await after StartCapture until OnComplete reports the asynchronous
     * capture's result.
     */
    private final CountDownLatch complete = new CountDownLatch(1);
    /**
     * Counts OnPreview calls so that OnComplete can print how many frames came before the result.
     */
    private int previews;

    @Override
    public void OnDeviceDetection(String deviceName, DeviceDetection detection) {
        System.out.println("OnDeviceDetection: " + deviceName + " " + detection);
    }

    @Override
    public void OnPreview(int errorCode, int quality, byte[] previewImage, IrisAnatomy irisAnatomy) {
        previews++;
    }

    @Override
    public void OnComplete(int errorCode, int quality, byte[] finalImage, IrisAnatomy irisAnatomy) {
        System.out.println("OnComplete: error " + errorCode + ", quality " + quality + ", "
                + finalImage.length + " bytes, " + irisAnatomy + ", after " + previews + " previews");
        complete.countDown();
    }

    @Test
    public void run() throws Exception {
        // The application context comes from Robolectric, and this object receives every callback.
        MIDIrisAuth midIris = new MIDIrisAuth(RuntimeEnvironment.getApplication(), this);
        // With true the scanner's permission is granted; MIDIrisAuthErrorsTest passes false to get
        // -2025 from Init.
        ShadowScannerUsbManager.plugInScanner(true);
        // Runs the queued main-looper work, which delivers the attach event and prints
        // OnDeviceDetection CONNECTED before the lists are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> supported = new ArrayList<>();
        System.out.println("GetSupportedDevices: " + midIris.GetSupportedDevices(supported) + " " + supported);
        List<String> connected = new ArrayList<>();
        System.out.println("GetConnectedDevices: " + midIris.GetConnectedDevices(connected) + " " + connected);

        DeviceInfo info = new DeviceInfo();
        // Init fills the DeviceInfo passed in; with ShadowMIDIrisAuthNative that is 640 x 480 at
        // DPI 500, and the serial is the file descriptor as eight digits.
        System.out.println("Init: " + midIris.Init(DeviceModel.MIS100V2, info) + " Make " + info.Make + ", Model "
                + info.Model + ", SerialNo " + info.SerialNo + ", " + info.Width + " x " + info.Height + ", DPI " + info.DPI);
        System.out.println("IsDeviceConnected: " + midIris.IsDeviceConnected(DeviceModel.MIS100V2));
        System.out.println("GetSDKVersion: " + midIris.GetSDKVersion());
        File log = File.createTempFile("midirisauth", ".log");
        midIris.SetLogProperties(log.getPath(), LogLevel.INFO);

        // StartCapture returns at once, so IsCaptureRunning here may already be false if the first
        // frame was good enough.
        System.out.println("StartCapture: " + midIris.StartCapture(10000, 60) + ", running " + midIris.IsCaptureRunning());
        // Waits at most 10 s and ignores the result, so a capture that never completes still falls
        // through to GetImage.
        complete.await(10, TimeUnit.SECONDS);
        // One BMP needs the pixels plus 1078 header and palette bytes: 640 x 480 + 1078 = 308278.
        byte[] image = new byte[info.Width * info.Height + 1078];
        int[] imageLen = new int[1];
        System.out.println("GetImage BMP: " + midIris.GetImage(image, imageLen, 0, ImageFormat.BMP) + ", "
                + imageLen[0] + " bytes, starting " + (char) image[0] + (char) image[1]);
        // Copied because every later GetImage overwrites the shared buffer.
        byte[] firstEye = image.clone();

        int[] quality = new int[1];
        IrisAnatomy anatomy = new IrisAnatomy();
        System.out.println("AutoCapture: " + midIris.AutoCapture(10000, quality, anatomy) + ", quality " + quality[0] + ", " + anatomy);
        System.out.println("GetImage RAW: " + midIris.GetImage(image, imageLen, 0, ImageFormat.RAW) + ", " + imageLen[0] + " bytes");
        // Reloads the last capture as BMP, so that both images given to MatchImage have the format
        // of firstEye.
        midIris.GetImage(image, imageLen, 0, ImageFormat.BMP);
        int[] score = new int[1];
        System.out.println("MatchImage same eye: " + midIris.MatchImage(firstEye, image, score) + ", score " + score[0]);
        // The eye has been centred at (320, 240) with radius 100; moving it 40 px right and 20 px
        // down shrinks the overlap, so the score drops.
        ShadowMIDIrisAuthNative.setEye(360, 260, 100);
        midIris.AutoCapture(10000, quality, anatomy);
        midIris.GetImage(image, imageLen, 0, ImageFormat.BMP);
        System.out.println("MatchImage moved eye: " + midIris.MatchImage(firstEye, image, score) + ", score " + score[0]);

        // The StartCapture above has finished by now, so this is expected to give -2060.
        int ret = midIris.StopCapture();
        System.out.println("StopCapture with none running: " + ret + " " + midIris.GetErrorMessage(ret));
        System.out.println("Uninit: " + midIris.Uninit());
        ShadowScannerUsbManager.unplugScanner();
        shadowOf(Looper.getMainLooper()).idle();
        // With the scanner unplugged this is expected to give -2027.
        System.out.println("GetConnectedDevices: " + midIris.GetConnectedDevices(connected));
        midIris.Dispose();
        System.out.println("Log file:");
        Files.readAllLines(log.toPath()).forEach(line -> System.out.println("  " + line));
    }
}
