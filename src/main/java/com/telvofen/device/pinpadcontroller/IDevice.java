/*
 * Callback contract through which a PinPadDevice reports back to its caller; the factory hands an
 * implementation to the WalkerBt and VirtualDeviceBBPos constructors. Status codes, card data, PIN
 * blocks, transaction type choices and Bluetooth scan events come back through these methods.
 */
package com.telvofen.device.pinpadcontroller;

import android.bluetooth.BluetoothDevice;

import com.telvofen.device.pinpadcontroller.enums.DeviceEnums;
import com.telvofen.device.pinpadcontroller.model.CardData;
import com.telvofen.transactions.EGWTransactionType;

import java.util.List;

public interface IDevice {

    void onDeviceResponse(DeviceEnums.ResponseCodes responseCode);

    void requestSelectApplication(List<String> applications);

    void onCardDataRead(DeviceEnums.ResponseCodes responseCode, CardData cardData);

    void onPinRequestCallback(String pinBlock);

    void onTransactionTypeSelected(EGWTransactionType transactionType);

    void onBTScanResults(List<BluetoothDevice> devices, boolean restart);

    void onBTScanTimeout();

    void onBTScanStopped();
}
