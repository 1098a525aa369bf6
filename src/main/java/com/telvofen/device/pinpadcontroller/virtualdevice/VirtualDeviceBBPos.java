/*
 * Virtual pin-pad variant that packs card data into one pipe-delimited string, asks for no
 * permissions and ignores Bluetooth scan stops.
 */
package com.telvofen.device.pinpadcontroller.virtualdevice;

import android.content.Context;

import com.telvofen.device.pinpadcontroller.IDevice;
import com.telvofen.device.pinpadcontroller.enums.DeviceEnums;
import com.telvofen.device.pinpadcontroller.model.CardData;
import com.telvofen.device.pinpadcontroller.utils.DeviceUtils;
import com.telvofen.logger.LogLevel;
import com.telvofen.logger.Logger;

public class VirtualDeviceBBPos extends virtualDevice {

    private final String logTag;

    /**
     * Sets only the log tag; no context or listener is passed up and nothing is logged.
     */
    public VirtualDeviceBBPos() {
        this.logTag = VirtualDeviceBBPos.class.getSimpleName();
    }

    public VirtualDeviceBBPos(Context context, IDevice deviceListener) {
        super(context, deviceListener);
        this.logTag = VirtualDeviceBBPos.class.getSimpleName();

        Logger.logEvent(logTag, "VirtualDeviceBBPos()", LogLevel.Info);
    }

    /**
     * Builds WALKER|ksn|track1|track2|track3|, leaving blank fields empty. With all tracks present
     * the result is WALKER|K|T1|T2|T3|. With only track 3, the else branch adds an empty slot,
     * giving WALKER|K|T1||T3|, so track 3 stays in the fifth field. With neither track 2 nor track
     * 3 it ends at WALKER|K|T1|. Null card data returns null.
     */
    @Override
    public String getDeviceEncryptedData(CardData cardData) {
        if (cardData != null) {
            StringBuilder dataBlock = new StringBuilder();
            dataBlock.append("WALKER");
            dataBlock.append("|");
            if (!DeviceUtils.isStringNullOrEmpty(cardData.getKsn()))
                dataBlock.append(cardData.getKsn());
            dataBlock.append("|");
            if (!DeviceUtils.isStringNullOrEmpty(cardData.getEncTrack1()))
                dataBlock.append(cardData.getEncTrack1());
            dataBlock.append("|");
            if (!DeviceUtils.isStringNullOrEmpty(cardData.getEncTrack2()))
                dataBlock.append(cardData.getEncTrack2()).append("|");
            else if (!DeviceUtils.isStringNullOrEmpty(cardData.getEncTrack3()))
                dataBlock.append("|");
            if (!DeviceUtils.isStringNullOrEmpty(cardData.getEncTrack3()))
                dataBlock.append(cardData.getEncTrack3()).append("|");

            return dataBlock.toString();
        } else {
            return null;
        }
    }

    @Override
    public boolean needPermissions(DeviceEnums.Permissions permissions) {
        return false;
    }

    @Override
    public void stopBtScan() {

    }
}
