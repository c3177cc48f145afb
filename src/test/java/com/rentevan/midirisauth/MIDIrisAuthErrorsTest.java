/*
 * Checks the codes that MIDIrisAuth returns when a call comes without a scanner, without
 * permission, out of turn or with bad arguments. It also checks that an empty log file name leaves
 * the current log file in place.
 */
package com.rentevan.midirisauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentevan.midirisauth.enums.ImageFormat;
import com.rentevan.midirisauth.enums.LogLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The error paths that the jobs rest on, by part.
 */
@RunWith(RobolectricTestRunner.class)
public class MIDIrisAuthErrorsTest extends ScannerApp {
    // Opening the scanner

    @Test
    public void initFailsWithoutModelOrPermission() throws Exception {
        // No scanner is plugged in and the model is null, so Init gives -2027.
        assertEquals(-2027, create().Init(null, info));
        ShadowScannerUsbManager.plugInScanner(false);
        // false refuses permission, so Init, waiting on its own thread, gives -2025.
        assertEquals(-2025, initAskingPermission());
        midIris.Dispose();
    }

    @Test
    public void getImageBeforeInitFails() {
        assertEquals(-2027, create().GetImage(new byte[1078], new int[1], 0, ImageFormat.BMP));
        midIris.Dispose();
    }

    // Capturing

    @Test
    public void captureCallsOutOfTurnFail() {
        openScanner();
        assertEquals(-2060, midIris.StopCapture());
        // ShadowMIDIrisAuthNative has no case for -2060, so this text comes from MIDIrisAuth.
        assertEquals("Capture not running", midIris.GetErrorMessage(-2060));
        // Null quality and anatomy arrays give -2026.
        assertEquals(-2026, midIris.AutoCapture(5000, null, null));

        // A radius of 0 shows no iris, so the first capture keeps running and the second
        // StartCapture meets it.
        ShadowMIDIrisAuthNative.setEye(0, 0, 0);
        assertEquals(0, midIris.StartCapture(5000, 60));
        assertEquals(-2023, midIris.StartCapture(5000, 60));
        midIris.Uninit();
    }

    // Logging

    @Test
    public void anEmptyLogFileNameIsIgnored() throws Exception {
        File log = folder.newFile();
        create().SetLogProperties(log.getPath(), LogLevel.INFO);
        // The earlier file must still receive the log line, so this empty name changes nothing.
        midIris.SetLogProperties("", LogLevel.INFO);
        midIris.GetSupportedDevices(new ArrayList<>());
        assertTrue(Files.readString(log.toPath()).contains("GetSupportedDeviceList"));
        midIris.Dispose();
    }
}
