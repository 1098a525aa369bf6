/*
 * Base US credit handler. It picks the plain US request class for each credit type, fixes the
 * reader currency to USD, and sends every gateway reply through the magnetic-stripe path. An
 * unreachable gateway gets an offline response that is still returned to the caller.
 * emvFinishTransaction here always returns false, and UsEmvHandler overrides it and the other
 * gateway methods.
 */
package com.telvofen.transactions.handlers.US;

import com.telvofen.device.pinpadcontroller.common.PinPadDevice;
import com.telvofen.device.pinpadcontroller.enums.DeviceEnums;
import com.telvofen.device.pinpadcontroller.model.CardData;
import com.telvofen.transactions.EGWTransactionType;
import com.telvofen.transactions.handlers.Common.BaseHandler;
import com.telvofen.transactions.legacy.LegacyTransactionRequestModel;
import com.telvofen.transactions.web.US.CreditAuthUs;
import com.telvofen.transactions.web.US.CreditOnlineCaptureUS;
import com.telvofen.transactions.web.US.CreditReturnUs;
import com.telvofen.transactions.web.US.CreditSaleUs;
import com.telvofen.transactions.web.US.CreditUpdateUs;
import com.telvofen.transactions.web.US.CreditVoidUs;
import com.telvofen.transactions.web.common.TransactionBase;

/**
 * <p>
 * UsHandler is used to manage the workflow for the initiating of transactions,
 * handling the device interaction (through the base class),
 * processing with the gateway and
 * sending the response back to the caller.
 */
public class UsHandler extends BaseHandler {

    /**
     * Returns null for any type outside the six credit cases. Unlike UsEmvHandler, it does not
     * record the type in mCurrentTransaction.
     */
    @Override
    public TransactionBase getTransaction(EGWTransactionType transactionType) {

        TransactionBase transaction = null;

        switch (transactionType) {

            case CreditSaleTransaction:
                transaction = new CreditSaleUs();
                break;

            case CreditAuthTransaction:
                transaction = new CreditAuthUs();
                break;

            case CreditVoidTransaction:
                transaction = new CreditVoidUs();
                break;

            case CreditUpdateTransaction:
                transaction = new CreditUpdateUs();
                break;

            case CreditReturnTransaction:
                transaction = new CreditReturnUs();
                break;
            case CreditOnlineCaptureTransaction:
                transaction = new CreditOnlineCaptureUS();
                break;
        }
        return transaction;
    }

    @Override
    public void startDeviceInteraction(PinPadDevice device, DeviceEnums.CardReadMode cardReadMode) {
        // The currency must be set before the base class starts the reader.
        mDeviceParameters.currency = DeviceEnums.Currencies.USD;
        super.startDeviceInteraction(device, cardReadMode);
    }


    @Override
    public void assignFields(TransactionBase transaction, CardData cardData, String encryptedDeviceData) {

        // The card data argument is not passed on; only the transaction and the encrypted device
        // data reach assignBaseFields.
        super.assignBaseFields(transaction, encryptedDeviceData);
    }


    @Override
    public void processGatewayResponse(PinPadDevice pinPadDevice, EGWTransactionType transactionType) {
        processGatewayResponseForMSR();
    }

    @Override
    public void processGatewayUnreachable(PinPadDevice pinPadDevice) {
        // The offline response is set before the caller is answered, so the caller receives it.
        setOfflineResponse();
        sendResponseToCaller();
    }

    @Override
    public boolean emvFinishTransaction(CardData cardData, LegacyTransactionRequestModel transactionRequestModel, boolean transDeclined) {
        return false;
    }
}
