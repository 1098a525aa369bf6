/*
 * Carries a device's MAC address, name and type. Fields without a constructor stay null until
 * same-package code assigns them.
 */
package com.telvofen.settings;

public class Device {
    String macAddress;
    String name;
    DeviceType deviceType;

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getName() {
        return name;
    }
    public String getMacAddress() {
        return macAddress;
    }
}
