/*
 * Is the base of both test classes and holds what one test needs. It records MIDIrisAuth's
 * callbacks in fields that the tests assert on, and it keeps the instance under test in midIris.
 * Call create() or openScanner() first, since the other helpers use midIris.
 */
package com.rentevan.midirisauth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rentevan.midirisauth.enums.DeviceDetection;
import com.rentevan.midirisauth.enums.DeviceModel;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An app's part for the tests: records MIDIrisAuth's callbacks and opens the scanner.
 */
abstract class ScannerApp implements MIDIrisAuth_Callback {
    /**
     * Gives each test its own log files, which are deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Concurrent collections and volatile fields, because callbacks write these fields while the
     * test thread reads them.
     */
    final List<String> detections = new CopyOnWriteArrayList<>();
    final AtomicInteger previews = new AtomicInteger();
    /**
     * Count of 1, so the first OnComplete of each test releases the await; JUnit makes a new
     * instance for every test.
     */
    final CountDownLatch complete = new CountDownLatch(1);
    volatile int completeError;
    volatile IrisAnatomy completeAnatomy;
    final DeviceInfo info = new DeviceInfo();
    MIDIrisAuth midIris;

    @Override
    public void OnDeviceDetection(String deviceName, DeviceDetection detection) {
        detections.add(deviceName + " " + detection);
    }

    @Override
    public void OnPreview(int errorCode, int quality, byte[] previewImage, IrisAnatomy irisAnatomy) {
        previews.incrementAndGet();
    }

    @Override
    public void OnComplete(int errorCode, int quality, byte[] finalImage, IrisAnatomy irisAnatomy) {
        completeError = errorCode;
        completeAnatomy = irisAnatomy;
        complete.countDown();
    }

    MIDIrisAuth create() {
        // Stores the new instance in midIris as well, so that tests can chain create().Call(...).
        return midIris = new MIDIrisAuth(RuntimeEnvironment.getApplication(), this);
    }

    /**
     * Plugs in the scanner, whose permission the attach answers, and opens it.
     */
    void openScanner() {
        create();
        ShadowScannerUsbManager.plugInScanner(true);
        // Idling delivers the attach, which grants permission, before Init runs.
        idle();
        assertEquals(0, midIris.Init(DeviceModel.MIS100V2, info));
    }

    /**
     * Init waits on its own thread for the permission answer, which the main looper delivers.
     */
    int initAskingPermission() throws Exception {
        // Init blocks until the permission answer comes through the main looper, so it runs on
        // another thread while this thread keeps idling that looper. Calling it here would block
        // the idling.
        FutureTask<Integer> init = new FutureTask<>(() -> midIris.Init(DeviceModel.MIS100V2, info));
        new Thread(init).start();
        while (!init.isDone()) {
            Thread.sleep(20);
            idle();
        }
        // Gives Init's code, or throws ExecutionException if Init threw.
        return init.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
