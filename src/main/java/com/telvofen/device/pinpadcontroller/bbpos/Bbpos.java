/*
 * Outgoing requests build Hashtable parameters from DeviceParameters and call the controller, each
 * first logging and setting the VirtualDeviceRecorder method name. The controller's listener
 * events come back into the on... methods, which report a DeviceEnums response code to
 * mDeviceCallback, or wrap the reader's Hashtable as CardData or EmvCardData. getCheckCardParams
 * is shared by startInteraction and startEmv. The host's answer to onRequestOnlineProcess returns
 * through completeDeviceInteraction as TLV data.
 */
package com.telvofen.device.pinpadcontroller.bbpos;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bbpos.bbdevice.BBDeviceController;
import com.telvofen.device.pinpadcontroller.IDevice;
import com.telvofen.device.pinpadcontroller.common.PinPadDevice;
import com.telvofen.device.pinpadcontroller.enums.DeviceEnums;
import com.telvofen.device.pinpadcontroller.model.CardData;
import com.telvofen.device.pinpadcontroller.model.DeviceParameters;
import com.telvofen.device.pinpadcontroller.model.EmvCardData;
import com.telvofen.device.pinpadcontroller.utils.DeviceUtils;
import com.telvofen.device.pinpadcontroller.virtualdevice.VirtualDeviceRecorder;
import com.telvofen.logger.LogLevel;
import com.telvofen.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/*
    Base of the BBPOS readers: drives the BBDeviceController and turns its events into IDevice callbacks.
 */
public abstract class Bbpos extends PinPadDevice implements BBDeviceController.BBDeviceControllerListener {
    private static final String logTag = Bbpos.class.getSimpleName();
    protected BBDeviceController mBbDeviceController;
    protected IDevice mDeviceCallback;

    /**
     * Leaves mDeviceCallback and mBbDeviceController null. A subclass using this constructor must
     * set both, since the request and event methods call through them.
     */
    protected Bbpos() {
    }

    /**
     * context is not used here. The controller gets this object as its listener, so its events
     * arrive at the on... methods below.
     */
    protected Bbpos(Context context, IDevice deviceCallback) {
        mDeviceCallback = deviceCallback;
        mBbDeviceController = new BBDeviceController(this);
    }

    @Override
    public void startInteraction(DeviceParameters deviceParams) {
        Logger.logEvent(logTag, "startInteraction", LogLevel.Info);
        VirtualDeviceRecorder.setMethodName("startInteraction");
        // Only card mode and timeout are sent, so the reader just waits for a card; the outcome
        // arrives in onReturnCheckCardResult.
        mBbDeviceController.checkCard(getCheckCardParams(deviceParams));
    }

    @Override
    public void startEmv(DeviceParameters deviceParams) {
        Logger.logEvent(logTag, "startEmv", LogLevel.Info);
        VirtualDeviceRecorder.setMethodName("startEmv");
        Hashtable<String, Object> data = getCheckCardParams(deviceParams);
        // Starts from the check-card parameters and adds the sale details. A null amount or
        // cashback is sent as an empty string.
        data.put(BbposConstants.TRANSACTION_TYPE,
                BbposUtil.getBbposTransactionType(deviceParams.transactionType, deviceParams.amount));
        data.put(BbposConstants.AMOUNT, deviceParams.amount != null ? deviceParams.amount : "");
        data.put(BbposConstants.CASHBACK_AMOUNT, deviceParams.cashBackAmount != null ? deviceParams.cashBackAmount : "");
        data.put(BbposConstants.CURR_CODE, BbposUtil.getBbposCurrencyCode(deviceParams.currency));
        data.put(BbposConstants.CURR_CHARACTERS, BbposUtil.getBbposCurrencyCharacters(deviceParams.currency));
        // The reader gets the phone's current local time in the DATE_FORMAT pattern, with
        // US-locale digits.
        data.put(BbposConstants.TERMINAL_TIME, new SimpleDateFormat(BbposConstants.DATE_FORMAT, Locale.US).format(new Date()));
        data.put(BbposConstants.ONLINE_PROCESS_TIMEOUT, BbposConstants.ONLINE_TIME_OUT);
        data.put(BbposConstants.FINAL_CONFIRM_TIMEOUT, BbposConstants.FINAL_TIME_OUT);
        data.put(BbposConstants.SELECT_APPLICATION_TIMEOUT, BbposConstants.SELECT_APPLICATION_TIMEOUT_VALUE);
        mBbDeviceController.startEmv(data);
    }

    private Hashtable<String, Object> getCheckCardParams(DeviceParameters deviceParams) {
        Hashtable<String, Object> data = new Hashtable<>();
        data.put(BbposConstants.CHECK_CARDMODE, BbposUtil.getBbposCardMode(deviceParams.cardReadMode));
        // A timeout of zero or less falls back to the CARD_TIME_OUT default.
        data.put(BbposConstants.CHECK_CARD_TIMEOUT,
                deviceParams.cardTimeOut > 0 ? String.valueOf(deviceParams.cardTimeOut) : BbposConstants.CARD_TIME_OUT);
        return data;
    }

    /*
        Sends the online result: auth response code (8A), issuer authentication data (91), issuer scripts (71, 72).
        The response code comes as 2 characters ("00") or already in hex ("5A33").
     */
    @Override
    public void completeDeviceInteraction(String responseCode, String issuerAuthData, String script1, String script2) {
        Logger.logEvent(logTag, "completeDeviceInteraction", LogLevel.Info);
        VirtualDeviceRecorder.setMethodName("completeDeviceInteraction");
        // A two-character code is converted with DeviceUtils.toHexString, while longer codes are
        // taken as hex already. A null code makes toTlv drop tag 8A.
        if (responseCode != null && responseCode.length() == 2) {
            responseCode = DeviceUtils.toHexString(responseCode);
        }
        // Each of the four values becomes a TLV entry and empty ones are left out. The rest are
        // joined in the order 8A, 91, 71, 72 into one hex string.
        mBbDeviceController.sendOnlineProcessResult(toTlv(BbposConstants.TAG_8A, responseCode)
                + toTlv(BbposConstants.TAG_91, issuerAuthData)
                + toTlv(BbposConstants.TAG_71, script1)
                + toTlv(BbposConstants.TAG_72, script2));
    }

    private String toTlv(String tag, String value) {
        if (DeviceUtils.isStringNullOrEmpty(value)) {
            return "";
        }
        // The value is hex, two characters per byte, so a 4-character value gives length 2 and the
        // entry tag + "02" + value. Above 127 bytes the length takes the "81" long form, so 150
        // bytes gives "8196".
        int length = value.length() / 2;
        return tag + (length > 127 ? "81" : "") + String.format("%02X", length) + value;
    }

    @Override
    public void setSelectedApplication(int application) {
        Logger.logEvent(logTag, "setSelectedApplication", LogLevel.Info);
        VirtualDeviceRecorder.setMethodName("setSelectedApplication");
        mBbDeviceController.selectApplication(application);
    }

    @Override
    public void cancelCheckCard() {
        Logger.logEvent(logTag, "cancelCheckCard", LogLevel.Info);
        VirtualDeviceRecorder.setMethodName("cancelCheckCard");
        mBbDeviceController.cancelCheckCard();
    }

    @Override
    public void sendFinalConfirmResult() {
        Logger.logEvent(logTag, "sendFinalConfirmResult", LogLevel.Info);
        VirtualDeviceRecorder.setMethodName("sendFinalConfirmResult");
        mBbDeviceController.sendFinalConfirmResult();
    }

    @Override
    public String getDeviceEncryptedData(CardData cardData) {
        VirtualDeviceRecorder.setMethodName("getDeviceEncryptedData");
        if (cardData == null) {
            return null;
        }
        // Builds a "|"-separated block: the fixed prefix, then KSN, track 1, track 2 and track 3,
        // each missing field leaving its slot empty.
        StringBuilder dataBlock = new StringBuilder("WALKER|");
        if (!DeviceUtils.isStringNullOrEmpty(cardData.getKsn()))
            dataBlock.append(cardData.getKsn());
        dataBlock.append("|");
        if (!DeviceUtils.isStringNullOrEmpty(cardData.getEncTrack1()))
            dataBlock.append(cardData.getEncTrack1());
        dataBlock.append("|");
        // When track 2 is missing but track 3 is present, a lone "|" keeps track 3 in its own
        // slot: KSN "K", track 1 "A" and track 3 "C" give "WALKER|K|A||C|". With neither track 2
        // nor track 3, the block ends after track 1's separator.
        if (!DeviceUtils.isStringNullOrEmpty(cardData.getEncTrack2()))
            dataBlock.append(cardData.getEncTrack2()).append("|");
        else if (!DeviceUtils.isStringNullOrEmpty(cardData.getEncTrack3()))
            dataBlock.append("|");
        if (!DeviceUtils.isStringNullOrEmpty(cardData.getEncTrack3()))
            dataBlock.append(cardData.getEncTrack3()).append("|");
        return dataBlock.toString();
    }

    @Override
    public void releaseResources() {
        Logger.logEvent(logTag, "releaseResources", LogLevel.Info);
        VirtualDeviceRecorder.setMethodName("releaseResources");
        mBbDeviceController.release();
    }

    @Override
    public void onBTConnected(BluetoothDevice device) {
        mDeviceCallback.onDeviceResponse(DeviceEnums.ResponseCodes.BT_DEVICE_CONNECTED);
    }

    @Override
    public void onBTDisconnected() {
        mDeviceCallback.onDeviceResponse(DeviceEnums.ResponseCodes.BT_DEVICE_DISCONNECTED);
    }

    @Override
    public void onBTScanResults(List<BluetoothDevice> devices) {
        mDeviceCallback.onBTScanResults(devices, false);
    }

    @Override
    public void onBTScanTimeout() {
        mDeviceCallback.onBTScanTimeout();
    }

    @Override
    public void onBTScanStopped() {
        mDeviceCallback.onBTScanStopped();
    }

    @Override
    public void onWaitingForCard(BBDeviceController.CheckCardMode mode) {
        // Tells the app what the reader is waiting for. Any mode besides swipe, insert and
        // swipe-or-insert is reported as SWIPE_INSERT_TAP.
        switch (mode) {
            case SWIPE:
                mDeviceCallback.onDeviceResponse(DeviceEnums.ResponseCodes.SWIPE);
                break;
            case INSERT:
                mDeviceCallback.onDeviceResponse(DeviceEnums.ResponseCodes.INSERT);
                break;
            case SWIPE_OR_INSERT:
                mDeviceCallback.onDeviceResponse(DeviceEnums.ResponseCodes.SWIPE_INSERT);
                break;
            default:
                mDeviceCallback.onDeviceResponse(DeviceEnums.ResponseCodes.SWIPE_INSERT_TAP);
                break;
        }
    }

    @Override
    public void onReturnCheckCardResult(BBDeviceController.CheckCardResult result, Hashtable<String, String> cardData) {
        Logger.logEvent(logTag, "onReturnCheckCardResult: " + result, LogLevel.Info);
        switch (result) {
            case INSERTED_CARD:
                mDeviceCallback.onDeviceResponse(DeviceEnums.ResponseCodes.EMV);
                break;
            case SWIPED_CARD:
                // A swiped card whose service code marks it as a chip card is reported as USE_ICC
                // instead of passing on its stripe data.
                if (DeviceUtils.isICC_CardSwiped(cardData.get("serviceCode"))) {
                    mDeviceCallback.onDeviceResponse(DeviceEnums.ResponseCodes.USE_ICC);
                } else {
                    mDeviceCallback.onCardDataRead(DeviceEnums.ResponseCodes.MSR, new CardData(cardData));
                }
                break;
            default:
                // Any other check-card result ends as NO_CARD.
                mDeviceCallback.onDeviceResponse(DeviceEnums.ResponseCodes.NO_CARD);
                break;
        }
    }

    @Override
    public void onCheckCardCancelled() {
        mDeviceCallback.onDeviceResponse(DeviceEnums.ResponseCodes.CHECK_CARD_CANCELLED);
    }

    @Override
    public void onRequestSelectApplication(ArrayList<String> applications) {
        mDeviceCallback.requestSelectApplication(applications);
    }

    @Override
    public void onRequestFinalConfirm() {
        mDeviceCallback.onDeviceResponse(DeviceEnums.ResponseCodes.FINAL_CARD_CONFIRM);
    }

    @Override
    public void onRequestOnlineProcess(Hashtable<String, String> emvData) {
        // The EMV data for the host goes up as card data; the host's answer is expected back
        // through completeDeviceInteraction.
        mDeviceCallback.onCardDataRead(DeviceEnums.ResponseCodes.EMV, new EmvCardData(emvData));
    }

    @Override
    public void onReturnTransactionResult(BBDeviceController.TransactionResult result, Hashtable<String, String> emvData) {
        Logger.logEvent(logTag, "onReturnTransactionResult: " + result, LogLevel.Info);
        // Only APPROVED counts as finished; every other transaction result is passed on as
        // declined by the card, with the EMV data either way.
        mDeviceCallback.onCardDataRead(result == BBDeviceController.TransactionResult.APPROVED
                ? DeviceEnums.ResponseCodes.EMV_FINISH
                : DeviceEnums.ResponseCodes.EMV_DECLINED_BY_CARD, new EmvCardData(emvData));
    }

    @Override
    public void onError(BBDeviceController.Error error, String message) {
        Logger.logEvent(logTag, "onError: " + error + " " + message, LogLevel.Error);
        // Every controller error is reported the same way, as FAILED_TO_START, with its kind and
        // message kept only in the log.
        mDeviceCallback.onDeviceResponse(DeviceEnums.ResponseCodes.FAILED_TO_START);
    }
}
