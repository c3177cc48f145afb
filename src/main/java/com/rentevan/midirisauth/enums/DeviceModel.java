package com.rentevan.midirisauth.enums;

/**
 * Supported scanner models; the device name is the Model string of DeviceList and DeviceInfo.
 */
public enum DeviceModel {
    MIS100V2("MIS100V2");

    private final String deviceName;

    DeviceModel(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Returns null for a name that no model has.
     */
    public static DeviceModel valueFor(String deviceName) {
        for (DeviceModel deviceModel : values()) {
            if (deviceModel.deviceName.equals(deviceName)) return deviceModel;
        }
        return null;
    }
}
