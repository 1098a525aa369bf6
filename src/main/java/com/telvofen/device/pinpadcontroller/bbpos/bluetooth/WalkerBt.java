/*
 * Drives a Bluetooth card reader through the device controller inherited from Bbpos
 * (`mBbDeviceController`), which handles scanning, connecting and disconnecting. Two switches
 * report which features and runtime permissions the reader has. Before each connect and disconnect
 * call reaches the controller, the method name is recorded with VirtualDeviceRecorder. listDevices
 * records its name only after the scan has started.
 */
package com.telvofen.device.pinpadcontroller.bbpos.bluetooth;

import android.content.Context;

import com.bbpos.bbdevice.BBDeviceController;
import com.openedgemobile.telvofen.edgemobilesdk.R;
import com.telvofen.device.pinpadcontroller.IDevice;
import com.telvofen.device.pinpadcontroller.bbpos.Bbpos;
import com.telvofen.device.pinpadcontroller.enums.DeviceEnums;
import com.telvofen.device.pinpadcontroller.utils.DeviceUtils;
import com.telvofen.device.pinpadcontroller.virtualdevice.VirtualDeviceRecorder;
import com.telvofen.logger.LogLevel;
import com.telvofen.logger.Logger;

public class WalkerBt extends Bbpos {
    /**
     * Name filter handed to startBTScan by listDevices; it is shared by every instance.
     */
    private static final String[] scanFilters = new String[] {"CHB"};
    private String logTag = WalkerBt.class.getSimpleName();
    /**
     * Set only by the two-argument constructor, so it stays null when the no-argument constructor
     * is used.
     */
    private Context context;

    @Override
    public void stopBtScan()
    {
        mBbDeviceController.stopBTScan();
    }

    /**
     * Assigns only the display-name resource id and passes nothing to the parent, so no context is
     * stored.
     */
    public WalkerBt () {
        name = R.string.device_walker_bt;
    }

    public WalkerBt(Context context, IDevice eventHandler) {
        super(context, eventHandler);
        name = R.string.device_walker_bt;
        this.context = context;
    }

    @Override
    public void connect(String deviceIdentifier) {
        Logger.logEvent(logTag, "connect", LogLevel.Info);
        VirtualDeviceRecorder.setMethodName("connect");
        BBDeviceController.ConnectionMode mode = mBbDeviceController.getConnectionMode();
        // When the controller is already in Bluetooth mode, the connected callback runs directly
        // instead of opening a second link.
        if(mode == BBDeviceController.ConnectionMode.BLUETOOTH) // already connected over bluetooth
        {
            onBTConnected(DeviceUtils.getBluetoothDevice(deviceIdentifier));
        } else {
            mBbDeviceController.connectBT(DeviceUtils.getBluetoothDevice(deviceIdentifier));
        }
    }

    @Override
    public void disconnect()
    {
        Logger.logEvent(logTag, "disconnect, Connection Mode " + mBbDeviceController.getConnectionMode(), LogLevel.Info);
        VirtualDeviceRecorder.setMethodName("disconnect");
        // A disconnect is sent only in Bluetooth mode; in any other mode the call just logs and
        // records its name.
        if(mBbDeviceController.getConnectionMode() == BBDeviceController.ConnectionMode.BLUETOOTH)
        {
            mBbDeviceController.disconnectBT();
        }
    }

    @Override
    public void listDevices()
    {
        mBbDeviceController.startBTScan(scanFilters, 20);
        VirtualDeviceRecorder.setMethodName("listDevices");
    }

    @Override
    public boolean supportsFeature(DeviceEnums.Features feature)
    {
        boolean supported;

        // Only EMV, Bluetooth, CountryUs, Swipe and Insert report true. Every other feature,
        // including any value added to the enum later, falls through to default and reports false.
        switch (feature)
        {
            case EMV:
            case Bluetooth:
            case CountryUs:
            case Swipe:
            case Insert:
                supported = true;
                break;
            case CountryCanada:
            case Pin:
            case Debit:
            case Tap:
            case Update:
            default:
                supported = false;
                break;
        }
        return supported;
    }

    @Override
    public boolean needPermissions(DeviceEnums.Permissions permission) {
        boolean needed;
        // Bluetooth and location permissions are needed; audio and any other permission, through
        // default, are not.
        switch (permission) {
            case BLUETOOTH:
            case LOCATION:
                needed = true;
                break;
            case AUDIO:
            default:
                needed = false;
                break;
        }
        return needed;
    }
}
