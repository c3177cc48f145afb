package com.rentevan.midirisauth;

import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for an opened USB connection, on top of Robolectric's ShadowUsbDeviceConnection, whose
 * descriptor comes from a native call: each connection gets a descriptor of its own, never 0.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowScannerUsbDeviceConnection extends ShadowUsbDeviceConnection {
    private static final AtomicInteger lastDescriptor = new AtomicInteger(2);

    private final int descriptor = lastDescriptor.incrementAndGet();

    @Implementation
    protected int getFileDescriptor() {
        return descriptor;
    }
}
