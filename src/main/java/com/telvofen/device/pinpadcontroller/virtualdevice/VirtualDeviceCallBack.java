/*
 * Bundles one device event as a plain mutable holder: callBackType names the event, and the other
 * fields carry its payload, such as a response code, card data, application names, Bluetooth scan
 * results or a PIN data block. Nothing here ties a field to an event type, so a reader must check
 * callBackType before choosing a getter. A field that is never set keeps its Java default: null
 * for objects, 0 for sequence and false for endScan.
 */
package com.telvofen.device.pinpadcontroller.virtualdevice;

import android.bluetooth.BluetoothDevice;

import com.telvofen.device.pinpadcontroller.enums.DeviceEnums;
import com.telvofen.device.pinpadcontroller.model.CardData;

import java.util.List;

public class VirtualDeviceCallBack {

    /**
     * Set by the caller; nothing here generates or checks it.
     */
    private int sequence;
    private CallBackTypes callBackType;
    private DeviceEnums.ResponseCodes responseCode;
    private CardData cardData;
    private List<String> listApplications;
    private List<BluetoothDevice> bluetoothDeviceList;
    private boolean endScan;
    private String pinDataBlock;

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public CallBackTypes getCallBackType() {
        return callBackType;
    }

    public void setCallBackType(CallBackTypes callBackType) {
        this.callBackType = callBackType;
    }

    public DeviceEnums.ResponseCodes getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(DeviceEnums.ResponseCodes responseCode) {
        this.responseCode = responseCode;
    }

    public CardData getCardData() {
        return cardData;
    }

    public void setCardData(CardData cardData) {
        this.cardData = cardData;
    }

    /**
     * The list is stored and returned as the same reference, so changes made by either side are
     * shared.
     */
    public List<String> getListApplications() {
        return listApplications;
    }

    public void setListApplications(List<String> listApplications) {
        this.listApplications = listApplications;
    }

    public List<BluetoothDevice> getBluetoothDeviceList() {
        return bluetoothDeviceList;
    }

    public void setBluetoothDeviceList(List<BluetoothDevice> bluetoothDeviceList) {
        this.bluetoothDeviceList = bluetoothDeviceList;
    }

    public boolean isEndScan() { return endScan; }

    public void setEndScan(boolean endScan) { this.endScan = endScan; }

    public String getPinDataBlock() { return pinDataBlock; }

    public void setPinDataBlock(String pinDataBlock) { this.pinDataBlock = pinDataBlock; }


    /**
     * Five event kinds; an instance whose type was never set returns null from getCallBackType.
     */
    public enum CallBackTypes {
        ONDEVICERESPONSE,
        ONCARDDATAREAD,
        REQUESTSELECTAPPLICATION,
        ONBTSCANRESULTS,
        ONPINREQUESTCALLBACK
    }
}
