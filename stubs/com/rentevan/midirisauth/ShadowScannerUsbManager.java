package com.rentevan.midirisauth;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/**
 * Stand-in for Android's USB host, on top of Robolectric's ShadowUsbManager: requestPermission
 * answers at once, as Android does after the user's choice, with the permission that
 * addOrUpdateUsbDevice gave the device; plugInScanner and unplugScanner are the host's part of
 * attaching and detaching the scanner.
 */
@Implements(UsbManager.class)
public class ShadowScannerUsbManager extends ShadowUsbManager {
    static final int VENDOR_ID = 11279;
    static final int PRODUCT_ID = 8448;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        Intent answer = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, hasPermission(device));
        try {
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
        } catch (PendingIntent.CanceledException ignored) {
        }
    }

    /**
     * Attaches the scanner; allow is the user's answer to the permission request.
     */
    public static UsbDevice plugInScanner(boolean allow) {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", VENDOR_ID);
        ReflectionHelpers.setField(device, "mProductId", PRODUCT_ID);
        host().addOrUpdateUsbDevice(device, allow);
        announce(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        return device;
    }

    public static void unplugScanner() {
        for (UsbDevice device : new ArrayList<>(host().getDeviceList().values())) {
            if (device.getVendorId() == VENDOR_ID && device.getProductId() == PRODUCT_ID) {
                host().removeUsbDevice(device);
                announce(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
            }
        }
    }

    private static ShadowScannerUsbManager host() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
    }

    private static void announce(String action, UsbDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }
}
