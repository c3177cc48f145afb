/*
 * Finds the supported iris scanner on the USB bus, gets the user's permission for it, and reports
 * each result to one MUsbHostCallback. The constructor keeps the context and callback and looks up
 * the UsbManager. RegisteredUsbHost then registers mUsbReceiver for attach, detach and permission
 * broadcasts, and scans at once. Each scan rebuilds deviceModels, passes it to OnUsbDevices and
 * asks for permission; the permission broadcast opens the device and passes its file descriptor to
 * OnUsbDeviceConnected. A detach starts a rescan and then calls OnUsbDeviceDisconnected.
 */
package com.rentevan.midirisauth;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.rentevan.midirisauth.enums.DeviceModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class MUsbHost {
    /**
     * OnUsbDeviceConnected gets hasPermission false, with the current fd, when the model has no
     * product id, no matching device is attached, permission is denied, or the opened descriptor
     * is 0.
     */
    interface MUsbHostCallback {
        void OnUsbDevices(List<DeviceModel> deviceModels);

        void OnUsbDeviceConnected(boolean hasPermission, int fd, DeviceModel deviceModel);

        void OnUsbDeviceDisconnected(DeviceModel deviceModel);
    }

    private Context context;
    private UsbManager manager;
    private static final String ACTION_USB_PERMISSION = "com.rentevan.MUsbHost" + ".USB_PERMISSION";

    /**
     * Static, so every instance shares it: the descriptor from the last granted open, with 0
     * meaning none. It is reset on denial and in UnRegisteredUsbHost.
     */
    private static int fd = 0;
    private MUsbHostCallback callback;

    private static final int MANTRA_VENDOR_ID = 11279;
    private static final int MIS100V2_PRODUCT_ID = 8448;

    /**
     * The same list object is cleared by each scan and handed to OnUsbDevices, so a later scan
     * changes the list the callback was given.
     */
    private List<DeviceModel> deviceModels;

    MUsbHost(Context context, MUsbHostCallback callback) {
        this.context = context;
        this.callback = callback;
        manager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        deviceModels = new ArrayList<>();
    }

    /**
     * Must run before any permission request, because the grant or denial only arrives through the
     * registered receiver.
     */
    void RegisteredUsbHost() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // Android 14 requires RECEIVER_NOT_EXPORTED of apps targeting it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else context.registerReceiver(mUsbReceiver, filter);
            // Scanning here reports devices that were already attached, since no attach broadcast
            // will come for them.
            FindDevices();
        } catch (Exception e) {
            Log.e("", "RegisteredUsbHost.Exception", e);
        }
    }

    void UnRegisteredUsbHost() {
        try {
            fd = 0;
            // unregisterReceiver throws if the receiver was never registered; the empty catch
            // swallows that.
            if (mUsbReceiver != null) context.unregisterReceiver(mUsbReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Returns right after asking; the outcome arrives later through mUsbReceiver. The two early
     * exits report false at once instead.
     */
    synchronized void requestPermission(DeviceModel deviceModel) {
        try {
            int pid = getProductId(deviceModel);
            // -1 is what getProductId gives for a model it has no case for.
            if (pid == -1) {
                callback.OnUsbDeviceConnected(false, fd, deviceModel);
                return;
            }
            UsbDevice device = null;
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            for (UsbDevice usbDevice : deviceList.values()) {
                int productId = usbDevice.getProductId();
                int vendorId = usbDevice.getVendorId();
                // The first device matching both ids wins; for example MIS100V2 needs vendor id
                // 11279 and product id 8448.
                if (vendorId == MANTRA_VENDOR_ID && productId == pid) {
                    device = usbDevice;
                    break;
                }
            }
            if (device == null) {
                callback.OnUsbDeviceConnected(false, fd, deviceModel);
                return;
            }

            Intent intent = new Intent(ACTION_USB_PERMISSION);
            // Setting the package keeps the broadcast inside this app. FLAG_MUTABLE is needed
            // because the system adds the device and grant extras to this intent.
            intent.setPackage(context.getPackageName());
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);

            manager.requestPermission(device, mPermissionIntent);
        } catch (Exception ex) {
            Log.e("", "FindDeviceAndRequestPermission.Exception", ex);
        }
    }

    /**
     * Returns true only for the single known vendor and product pair, and adds its model to
     * deviceModels as a side effect.
     */
    private boolean IsMantraDevice(int vid, int pid) {
        boolean isDeviceFound = false;
        if (vid == MANTRA_VENDOR_ID && pid == MIS100V2_PRODUCT_ID) {
            isDeviceFound = true;
            switch (pid) {
                case MIS100V2_PRODUCT_ID:
                    deviceModels.add(DeviceModel.MIS100V2);
                    break;
            }
        }
        return isDeviceFound;
    }

    /**
     * Any model without a case here yields -1.
     */
    private int getProductId(DeviceModel deviceModel) {
        int pid = -1;
        switch (deviceModel) {
            case MIS100V2:
                pid = MIS100V2_PRODUCT_ID;
                break;
        }
        return pid;
    }

    /**
     * Reverse of getProductId: null for another vendor or an unknown product id.
     */
    private DeviceModel getProductName(int vid, int pid) {
        DeviceModel deviceModel = null;
        if (vid == MANTRA_VENDOR_ID) {
            switch (pid) {
                case MIS100V2_PRODUCT_ID:
                    deviceModel = DeviceModel.MIS100V2;
                    break;
            }
        }
        return deviceModel;
    }

    private void FindDevices() {
        try {
            UsbDevice device = null;
            // Clearing first means that, with nothing attached, the list ends empty and
            // OnUsbDevices is not called at all.
            deviceModels.clear();
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            for (UsbDevice usbDevice : deviceList.values()) {
                int pid = usbDevice.getProductId();
                int vid = usbDevice.getVendorId();
                if (IsMantraDevice(vid, pid)) {
                    device = usbDevice;
                    // Stops at the first supported device, so at most one model is listed and only
                    // that device is asked for permission.
                    break;
                }
            }
            if (deviceModels.size() > 0) callback.OnUsbDevices(deviceModels);

            if (device == null) return;
            Intent intent = new Intent(ACTION_USB_PERMISSION);
            intent.setPackage(context.getPackageName());
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
            // Each scan that finds a device, including the one after every attach or detach, leads
            // to a new permission broadcast.
            manager.requestPermission(device, mPermissionIntent);
        } catch (Exception ex) {
            Log.e("", "FindDeviceAndRequestPermission.Exception", ex);
        }
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            assert action != null;
            Log.e("AuthSample", "Action :: " + action);
            switch (action) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    FindDevices();
                    break;
                // Detaches of devices with an unknown vendor or product are ignored; the rescan
                // runs before the callback so deviceModels already shows what remains.
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    try {
                        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        int vid = usbDevice.getVendorId();
                        int pid = usbDevice.getProductId();
                        DeviceModel deviceModel = getProductName(vid, pid);
                        if (deviceModel != null) {
                            FindDevices();
                            callback.OnUsbDeviceDisconnected(deviceModel);
                        }
                    } catch (Exception ex) {
                        Log.e("TAG", "mUsbReceiver.ACTION_USB_DEVICE_DETACHED", ex);
                    }
                    break;
                case ACTION_USB_PERMISSION:
                    synchronized (this) {
                        try {
                            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            int vid = device.getVendorId();
                            int pid = device.getProductId();
                            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                DeviceModel deviceModel = getProductName(vid, pid);
                                if (deviceModel != null) {
                                    // If openDevice returns null, the inner catch sets fd to 0, so
                                    // the callback still runs, with hasPermission false.
                                    UsbDeviceConnection connection = manager.openDevice(device);
                                    try {
                                        fd = connection.getFileDescriptor();
                                    } catch (Exception ignore) {
                                        fd = 0;
                                    }
                                    Log.e("AuthSample", "File Descriptor :: " + fd);

                                    // The connection stays open because its descriptor is passed
                                    // on; a descriptor of 0 counts as failure.
                                    if (fd != 0)
                                        callback.OnUsbDeviceConnected(true, fd, deviceModel);
                                    else
                                        callback.OnUsbDeviceConnected(false, fd, deviceModel);
                                }
                            } else {
                                // Denials are reported only for known models.
                                DeviceModel deviceModel = getProductName(vid, pid);
                                if (deviceModel != null) {
                                    fd = 0;
                                    callback.OnUsbDeviceConnected(false, fd, deviceModel);
                                }
                            }

                        } catch (Exception ex) {
                            Log.e("TAG", "mUsbReceiver.ACTION_USB_DEVICE_DETACHED", ex);
                        }
                    }
                    break;
            }
        }
    };
}
