/*
 * Builds the PinPadDevice implementation for a device type, either WalkerBt or VirtualDeviceBBPos.
 * The type comes from the value DeviceUtils has saved for the Context, or from an enum constant
 * name passed as a string. The overloads differ in which constructor they call and in how they
 * handle a type that has no device.
 */
package com.telvofen.device.pinpadcontroller;

import android.content.Context;

import com.telvofen.device.pinpadcontroller.bbpos.bluetooth.WalkerBt;
import com.telvofen.device.pinpadcontroller.common.PinPadDevice;
import com.telvofen.device.pinpadcontroller.enums.DeviceEnums;
import com.telvofen.device.pinpadcontroller.utils.DeviceUtils;
import com.telvofen.device.pinpadcontroller.virtualdevice.VirtualDeviceBBPos;

public class DeviceFactory {

    /**
     * A null saved type makes the switch throw NullPointerException, and any type other than the
     * two listed, such as NONE, returns null.
     */
    public static PinPadDevice getDeviceObject(Context context) throws IllegalArgumentException {

        DeviceEnums.DeviceType deviceType = DeviceUtils.getSavedDeviceType(context);

        switch (deviceType) {
            case WALKER_BT:
                return new WalkerBt();
            case VIRTUAL_DEVICE:
                return new VirtualDeviceBBPos();
            default:
                return null;
        }
    }

    /**
     * Passes the context and callback to the device constructors; a null name returns null, while
     * NONE or any other unlisted constant throws.
     */
    public static PinPadDevice getDeviceObject(Context context, IDevice deviceCallback, String deviceType) {

        PinPadDevice pinPadDevice = null;

        if (deviceType != null) {
            switch (DeviceEnums.DeviceType.valueOf(deviceType)) {
                case WALKER_BT:
                    pinPadDevice = new WalkerBt(context, deviceCallback);
                    break;
                case VIRTUAL_DEVICE:
                    pinPadDevice = new VirtualDeviceBBPos(context, deviceCallback);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid Device Type!!");
            }
        }
        return pinPadDevice;
    }

    public static PinPadDevice getDeviceObject(String deviceType) {

        PinPadDevice pinPadDevice = null;

        if (deviceType != null) {
            // valueOf throws IllegalArgumentException for a name matching no constant, for example
            // "walker_bt" in lower case.
            switch (DeviceEnums.DeviceType.valueOf(deviceType)) {
                case WALKER_BT:
                    pinPadDevice = new WalkerBt();
                    break;
                case VIRTUAL_DEVICE:
                    pinPadDevice = new VirtualDeviceBBPos();
                    break;
                // Unlike the overload above, NONE maps to null here instead of throwing.
                case NONE:
                    pinPadDevice = null;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }

        return pinPadDevice;
    }
}
