/*
 * Defines the operations every reader implementation must provide: feature and permission queries,
 * Bluetooth discovery, connection, card reading and the EMV flow, the final host response,
 * encrypted-data extraction and releasing resources.
 */
package com.telvofen.device.pinpadcontroller.common;

import com.telvofen.device.pinpadcontroller.enums.DeviceEnums;
import com.telvofen.device.pinpadcontroller.model.CardData;
import com.telvofen.device.pinpadcontroller.model.DeviceParameters;

public abstract class PinPadDevice {
    /**
     * Holds an Android string resource id, not text; WalkerBt assigns R.string.device_walker_bt in
     * both of its constructors.
     */
    public int name;
    public abstract boolean supportsFeature(DeviceEnums.Features feature);
    public abstract boolean needPermissions(DeviceEnums.Permissions permission);
    public abstract void stopBtScan();
    public abstract void disconnect();
    public abstract void connect(String deviceKey);
    public abstract void listDevices();
    public abstract void setSelectedApplication(int application);
    public abstract void cancelCheckCard();
    public abstract void sendFinalConfirmResult();
    public abstract void startInteraction(DeviceParameters deviceParams);
    public abstract void startEmv(DeviceParameters deviceParams);
    public abstract void completeDeviceInteraction(String responseCode, String issuerAuthData, String script1, String script2);
    public abstract String getDeviceEncryptedData(CardData cardData);

    /**
     * Releases any resources from previous activities.
     */
    public abstract void releaseResources();
}
