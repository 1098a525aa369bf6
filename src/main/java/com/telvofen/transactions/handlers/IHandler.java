/*
 * Contract the transaction flow drives: build the request from card data and both request models,
 * send it to the gateway with a response callback, and start card reading on the pin pad, either
 * in general or for EMV.
 */
package com.telvofen.transactions.handlers;

import com.telvofen.device.pinpadcontroller.common.PinPadDevice;
import com.telvofen.device.pinpadcontroller.enums.DeviceEnums;
import com.telvofen.device.pinpadcontroller.model.CardData;
import com.telvofen.transactions.IResponseHandler;
import com.telvofen.transactions.jsonrequest.TransactionRequestModel;
import com.telvofen.transactions.legacy.LegacyTransactionRequestModel;

public interface IHandler {

	boolean consolidatedTransaction(CardData cardData, String encryptedDeviceData, LegacyTransactionRequestModel transParams, TransactionRequestModel mTransactionRequestModel);

	void sendRequestToGateway(IResponseHandler responseHandler);

	void startDeviceInteraction(PinPadDevice mDevice, DeviceEnums.CardReadMode readCard);

	void startInteractionForEmv(PinPadDevice mDevice, LegacyTransactionRequestModel transParams, DeviceEnums.CardReadMode readCard);

	/**
	 * Finishes an EMV transaction with the card data, request values and a flag saying whether the
	 * transaction was declined.
	 */
	boolean emvFinishTransaction(CardData cardData, LegacyTransactionRequestModel transParams, boolean transactionDeclined);
}
