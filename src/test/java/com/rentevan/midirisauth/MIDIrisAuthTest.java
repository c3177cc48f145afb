/*
 * Runs each public job of MIDIrisAuth once against ShadowMIDIrisAuthNative. The tests place the
 * eye with setEye and plug the scanner in and out. They then check return codes and the values
 * recorded by ScannerApp's callbacks. Each test disposes of or uninitialises its instance so that
 * no capture thread or USB receiver outlives it.
 */
package com.rentevan.midirisauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentevan.midirisauth.enums.DeviceModel;
import com.rentevan.midirisauth.enums.ImageFormat;
import com.rentevan.midirisauth.enums.LogLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * One test a job, through MIDIrisAuth as an app calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class MIDIrisAuthTest extends ScannerApp {
    @Test
    public void detectsTheScannerPluggedInAndOut() {
        create();
        ShadowScannerUsbManager.plugInScanner(true);
        idle();
        List<String> connected = new ArrayList<>();
        assertEquals(0, midIris.GetConnectedDevices(connected));
        assertEquals(List.of("MIS100V2"), connected);

        ShadowScannerUsbManager.unplugScanner();
        idle();
        // Both events arrive only after the looper is idled, in plug order.
        assertEquals(List.of("MIS100V2 CONNECTED", "MIS100V2 DISCONNECTED"), detections);
        // Once unplugged, GetConnectedDevices reports -2027 rather than an empty list.
        assertEquals(-2027, midIris.GetConnectedDevices(new ArrayList<>()));
        midIris.Dispose();
    }

    @Test
    public void listsTheSupportedModels() {
        List<String> supported = new ArrayList<>();
        assertEquals(0, create().GetSupportedDevices(supported));
        assertEquals(List.of("MIS100V2"), supported);
        midIris.Dispose();
    }

    @Test
    public void initAsksPermissionAndOpensTheScannerUntilUninit() throws Exception {
        create();
        ShadowScannerUsbManager.plugInScanner(true);
        assertEquals(0, initAskingPermission());
        assertEquals("MIS100V2", info.Model);
        assertEquals(640, info.Width);
        assertEquals(480, info.Height);
        assertTrue(midIris.IsDeviceConnected(DeviceModel.MIS100V2));

        DeviceInfo again = new DeviceInfo();
        // A second Init on an open scanner succeeds and reports the same device, so the serial
        // number matches.
        assertEquals(0, midIris.Init(DeviceModel.MIS100V2, again));
        assertEquals(info.SerialNo, again.SerialNo);

        assertEquals(0, midIris.Uninit());
        // After Uninit no capture can start: -2025.
        assertEquals(-2025, midIris.StartCapture(5000, 60));
    }

    @Test
    public void givesTheSdkVersion() {
        assertEquals(ShadowMIDIrisAuthNative.VERSION, create().GetSDKVersion());
        midIris.Dispose();
    }

    @Test
    public void previewCaptureEndsInOnCompleteWhereTheEyeIsAndStops() throws Exception {
        openScanner();
        // Disc of radius 80 fully inside the frame, so the first frame should pass and OnComplete
        // carries this centre and radius.
        ShadowMIDIrisAuthNative.setEye(200, 180, 80);
        assertEquals(0, midIris.StartCapture(5000, 60));
        assertTrue(complete.await(5, TimeUnit.SECONDS));
        assertEquals(0, completeError);
        assertTrue(previews.get() > 0);
        assertEquals(200, completeAnatomy.irisX);
        assertEquals(180, completeAnatomy.irisY);
        assertEquals(80, completeAnatomy.irisR);
        assertFalse(midIris.IsCaptureRunning());

        // With no eye, this capture stays running until it is stopped.
        ShadowMIDIrisAuthNative.setEye(0, 0, 0);
        assertEquals(0, midIris.StartCapture(5000, 60));
        assertTrue(midIris.IsCaptureRunning());
        assertEquals(0, midIris.StopCapture());
        assertFalse(midIris.IsCaptureRunning());

        File log = folder.newFile();
        midIris.SetLogProperties(log.getPath(), LogLevel.INFO);
        // Unplugging while this capture runs must stop it, which the log shows as StopCapture.
        assertEquals(0, midIris.StartCapture(5000, 60));
        ShadowScannerUsbManager.unplugScanner();
        idle();
        assertTrue(Files.readString(log.toPath()).contains("StopCapture"));
        midIris.Uninit();
    }

    @Test
    public void autoCaptureFillsQualityAndAnatomy() {
        openScanner();
        ShadowMIDIrisAuthNative.setEye(300, 200, 90);
        int[] quality = new int[1];
        IrisAnatomy anatomy = new IrisAnatomy();
        assertEquals(0, midIris.AutoCapture(5000, quality, anatomy));
        // A disc of radius 90 lies wholly inside the frame, so its measured quality is near 100;
        // 85 leaves room for pixel rounding.
        assertTrue(quality[0] >= 85);
        assertEquals(300, anatomy.irisX);
        assertEquals(200, anatomy.irisY);
        assertEquals(90, anatomy.irisR);
        midIris.Uninit();
    }

    @Test
    public void getImageGivesTheCaptureAsBmpOrRaw() {
        openScanner();
        assertEquals(0, midIris.AutoCapture(5000, new int[1], new IrisAnatomy()));
        byte[] image = new byte[640 * 480 + 1078];
        int[] imageLen = new int[1];
        assertEquals(0, midIris.GetImage(image, imageLen, 0, ImageFormat.BMP));
        assertEquals(640 * 480 + 1078, imageLen[0]);
        assertEquals('B', image[0]);
        assertEquals('M', image[1]);
        // Bytes 10 and 11 hold the little-endian pixel offset, which is 1078.
        assertEquals(1078, (image[10] & 0xff) | (image[11] & 0xff) << 8);

        assertEquals(0, midIris.GetImage(image, imageLen, 0, ImageFormat.RAW));
        // RAW drops the 1078-byte header and palette: 307200 bytes.
        assertEquals(640 * 480, imageLen[0]);
        midIris.Uninit();
    }

    @Test
    public void theSameEyeMatchesAboveAMovedOne() {
        openScanner();
        byte[] eye = capture(320, 240);
        int[] same = new int[1];
        int[] moved = new int[1];
        assertEquals(0, midIris.MatchImage(eye, capture(320, 240), same));
        // The same radius-100 disc shifted 60 px right and 20 px down overlaps the first one less,
        // so its score is lower.
        assertEquals(0, midIris.MatchImage(eye, capture(380, 260), moved));
        assertTrue(same[0] > moved[0]);
        midIris.Uninit();
    }

    /**
     * Places a radius-100 eye at (x, y), captures it synchronously and returns the BMP.
     */
    private byte[] capture(int x, int y) {
        ShadowMIDIrisAuthNative.setEye(x, y, 100);
        assertEquals(0, midIris.AutoCapture(5000, new int[1], new IrisAnatomy()));
        byte[] image = new byte[640 * 480 + 1078];
        assertEquals(0, midIris.GetImage(image, new int[1], 0, ImageFormat.BMP));
        return image;
    }

    @Test
    public void errorMessagesComeFromTheLibraryOrTheNativeLayer() {
        // -2059 has no case in ShadowMIDIrisAuthNative, so this text comes from MIDIrisAuth, while
        // -2027 comes from the native layer.
        assertEquals("Unhandled exceptions", create().GetErrorMessage(-2059));
        assertEquals("Device not found", midIris.GetErrorMessage(-2027));
        midIris.Dispose();
    }

    @Test
    public void setLogPropertiesLogsLaterNativeCalls() throws Exception {
        File log = folder.newFile();
        create().SetLogProperties(log.getPath(), LogLevel.INFO);
        midIris.GetSupportedDevices(new ArrayList<>());
        assertTrue(Files.readString(log.toPath()).contains("GetSupportedDeviceList"));
        midIris.Dispose();
    }

    @Test
    public void disposeReleasesTheScannerAndStopsUsbEvents() {
        openScanner();
        ShadowMIDIrisAuthNative.setEye(0, 0, 0);
        assertEquals(0, midIris.StartCapture(5000, 60));
        // Dispose must end the running capture, and afterwards calls give -2027.
        midIris.Dispose();
        assertFalse(midIris.IsCaptureRunning());
        assertEquals(-2027, midIris.StartCapture(5000, 60));

        ShadowScannerUsbManager.unplugScanner();
        ShadowScannerUsbManager.plugInScanner(true);
        idle();
        // The CONNECTED entry is the one from openScanner; nothing is recorded after Dispose.
        assertEquals(List.of("MIS100V2 CONNECTED"), detections);
    }
}
