/*
 * Base class for transaction handlers: it builds a gateway transaction from the legacy request
 * values and card data, sends it, and passes the reply back to the caller. consolidatedTransaction
 * stores the request models and card data, asks the subclass for the concrete TransactionBase and
 * its specific fields, then serializes it. assignBaseFields and its private helpers copy the
 * request values onto that object. sendRequestToGateway registers the caller's IResponseHandler;
 * the gateway callback either reports the gateway as unreachable or converts the XML reply,
 * appends it to the static traciResults list and hands off to the subclass.
 * consolidatedTransaction must run before sendRequestToGateway, which reads the stored request
 * model, and mDevice is only known after startDeviceInteraction, which assignBaseFields needs to
 * flag PIN capability.
 */
package com.telvofen.transactions.handlers.Common;

import com.google.gson.Gson;
import com.telvofen.device.pinpadcontroller.common.PinPadDevice;
import com.telvofen.device.pinpadcontroller.enums.DeviceEnums;
import com.telvofen.device.pinpadcontroller.enums.DeviceEnums.CardReadMode;
import com.telvofen.device.pinpadcontroller.model.CardData;
import com.telvofen.device.pinpadcontroller.model.DeviceParameters;
import com.telvofen.logger.LogLevel;
import com.telvofen.logger.Logger;
import com.telvofen.transactions.EGWTransactionType;
import com.telvofen.transactions.IResponseHandler;
import com.telvofen.transactions.gateway.EmvProcessorResponse;
import com.telvofen.transactions.gateway.GatewayRequest;
import com.telvofen.transactions.handlers.IHandler;
import com.telvofen.transactions.jsonrequest.TransactionRequestModel;
import com.telvofen.transactions.legacy.DataHandler;
import com.telvofen.transactions.legacy.LegacyTransactionRequestModel;
import com.telvofen.transactions.traci.OfflineResponse;
import com.telvofen.transactions.traci.ResponseConverter;
import com.telvofen.transactions.traci.TraciResult;
import com.telvofen.transactions.utils.EmvUtils;
import com.telvofen.transactions.web.TransactionEnum.XWebDuplicateMode;
import com.telvofen.transactions.web.TransactionEnum.XWebEnablePartialApprovals;
import com.telvofen.transactions.web.TransactionEnum.XWebTrackCapabilities;
import com.telvofen.transactions.web.TransactionEnum.XWebTranType;
import com.telvofen.transactions.web.common.CardBasedTransaction;
import com.telvofen.transactions.web.common.CreditCardBasedTransaction;
import com.telvofen.transactions.web.common.CreditCardPurchaseTransaction;
import com.telvofen.transactions.web.common.CreditOnlineCapture;
import com.telvofen.transactions.web.common.CreditReturn;
import com.telvofen.transactions.web.common.CreditUpdate;
import com.telvofen.transactions.web.common.CreditVoid;
import com.telvofen.transactions.web.common.TransactionBase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class BaseHandler implements IHandler {

    private static final String logTag = BaseHandler.class.getSimpleName();
    protected EGWTransactionType mCurrentTransaction;
    public boolean mIsDeclinedByProcessor = false;
    protected PinPadDevice mDevice;
    /**
     * One parameter object shared by startDeviceInteraction and startInteractionForEmv, so a value
     * set by one call, such as amount, stays in place for the next.
     */
    protected DeviceParameters mDeviceParameters = new DeviceParameters();
    protected boolean mIsAnAdjustment = false;

    /**
     * Static, so every handler instance appends to and reads from the same list; response
     * processing reads the last element as the newest result, and the caller receives the whole
     * list.
     */
    public static List<TraciResult> traciResults = new ArrayList<>();

    /**
     * Set by sendRequestToGateway; until then sendResponseToCaller does nothing.
     */
    private IResponseHandler responseHandler;

    /**
     * Card data from the last consolidatedTransaction call, reused by setOfflineResponse.
     */
    private CardData cardData;

    /**
     * Creates the transaction for the given card data and stores its request XML.
     *
     * @param cardData
     * @param encryptedDeviceData
     * @param oaParams
     * @param mTransactionRequestModel
     * @return true if the request XML was created
     */
    @Override
    public boolean consolidatedTransaction(CardData cardData, String encryptedDeviceData, LegacyTransactionRequestModel oaParams, TransactionRequestModel mTransactionRequestModel) {
        // These values are stored before getTransaction and assignFields run, because
        // assignBaseFields and its helpers read mTransParams rather than parameters; oaParams must
        // be non-null since its transactionType is read at once.
        this.mTransactionRequestModel = mTransactionRequestModel;
        this.mTransParams = oaParams;
        this.cardData = cardData;
        TransactionBase purchase = getTransaction(oaParams.transactionType);
        assignFields(purchase, cardData, encryptedDeviceData);
        // processRequest yields the request XML or null; only a non-null result is stored in
        // DataHandler, and on null whatever DataHandler already held is left untouched.
        String xml = purchase.processRequest();
        if (xml != null) {
            DataHandler.setTransactionXml(xml);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Set only by consolidatedTransaction; handleGatewayResponse passes it to the XML-to-JSON
     * conversion.
     */
    protected TransactionRequestModel mTransactionRequestModel;
    /**
     * Legacy request values read by every assign method and by the gateway, zero-auth and offline
     * paths.
     */
    protected LegacyTransactionRequestModel mTransParams;

    /**
     * @param purchase
     * @param encryptedDeviceData Custom Function to assign common parameters in all transactions
     */
    protected void assignBaseFields(TransactionBase purchase, String encryptedDeviceData) {
        // With no request values the transaction keeps all its defaults, including its track
        // capability.
        if (mTransParams == null) {
            return;
        }

        // Each optional string is copied only when non-null and non-empty, so a blank request
        // value never overwrites the transaction's own default.
        if (!EmvUtils.isStringNullOrEmpty(mTransParams.xwebID))
            purchase.setxWebId(mTransParams.xwebID);

        if (!EmvUtils.isStringNullOrEmpty(mTransParams.refTransactionType)) {
            purchase.setRefTransactionType(mTransParams.refTransactionType);
        }

        if (!EmvUtils.isStringNullOrEmpty(mTransParams.xGpRequestId))
            purchase.setRequestId(mTransParams.xGpRequestId);

        if (!EmvUtils.isStringNullOrEmpty(mTransParams.platformToken))
            purchase.setPlatformToken(mTransParams.platformToken);

        if (!EmvUtils.isStringNullOrEmpty(mTransParams.authKey))
            purchase.setAuthKey(mTransParams.authKey);

        if (!EmvUtils.isStringNullOrEmpty(mTransParams.userID))
            purchase.setUserId(mTransParams.userID);

        if (!EmvUtils.isStringNullOrEmpty(mTransParams.password))
            purchase.setPassword(mTransParams.password);

        if (!EmvUtils.isStringNullOrEmpty(mTransParams.transactionID))
            purchase.setTransactionID(mTransParams.transactionID);

        if (!EmvUtils.isStringNullOrEmpty(mTransParams.terminalID))
            purchase.setTerminalId(mTransParams.terminalID);

        if (!EmvUtils.isStringNullOrEmpty(mTransParams.orderId))
            purchase.setOrderId(mTransParams.orderId);


        // PIN capability is only ever set to true here; with no device stored yet or no PIN
        // feature, the flag stays as the transaction had it.
        if (mDevice != null && mDevice.supportsFeature(DeviceEnums.Features.Pin)) {
            purchase.setPinCapable(true);
        }

        // CHIP is the default; assignCreditSpecificFields runs afterwards and replaces it with
        // BOTH for a void or NONE for capture, return and update, so this line must stay before
        // that call.
        purchase.setTrackCapabilities(XWebTrackCapabilities.CHIP);

        if (purchase instanceof CardBasedTransaction) {
            assignCardBasedFields((CardBasedTransaction) purchase, encryptedDeviceData);
        }
        // An object that is both card-based and one of these four types goes through both helpers,
        // and the values written here come last.
        if (purchase instanceof CreditVoid || purchase instanceof CreditReturn || purchase instanceof CreditOnlineCapture || purchase instanceof CreditUpdate) {
            assignCreditSpecificFields(purchase);
        }
        // Customer and billing details are left out of a credit update; getTranType must return a
        // non-null value here.
        if (!purchase.getTranType().equals(XWebTranType.CreditUpdateTransaction)) {
            if (!EmvUtils.isStringNullOrEmpty(mTransParams.name))
                purchase.setCustomerName(mTransParams.name);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.emailAddress))
                purchase.setCustomerEmailAddress(mTransParams.emailAddress);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.mobilePhone))
                purchase.setCustomerPhoneNumber(mTransParams.mobilePhone);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.billingAddress))
                purchase.setAddress(mTransParams.billingAddress);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.billingAddressLine1))
                purchase.setBillingAddress1(mTransParams.billingAddressLine1);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.billingAddressLine2))
                purchase.setBillingAddress2(mTransParams.billingAddressLine2);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.city))
                purchase.setBillingCity(mTransParams.city);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.state))
                purchase.setBillingState(mTransParams.state);

            // One postal code fills both the billing postal code and the zip code.
            if (!EmvUtils.isStringNullOrEmpty(mTransParams.postalCode)) {
                purchase.setBillingPostalCode(mTransParams.postalCode);
                purchase.setZipCode(mTransParams.postalCode);
            }

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.country))
                purchase.setBillingCountry(mTransParams.country);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.customerComments))
                purchase.setCustomerComments(mTransParams.customerComments);
        }
        // Copied unconditionally, so the request's boolean replaces the transaction default.
        purchase.setGenerateReceipt(mTransParams.generateReceipt);
    }

    /**
     * @param cardBasedTransaction
     * @param encryptedDeviceData
     * @use Assign the fields of card based transactions.
     */
    private void assignCardBasedFields(CardBasedTransaction cardBasedTransaction, String encryptedDeviceData) {
        if (!EmvUtils.isStringNullOrEmpty(mTransParams.amount))
            cardBasedTransaction.setAmount(mTransParams.amount);

        // Fallback and bad-swipe flags are only raised here, never cleared.
        if (mTransParams.isEMVFallBack) {
            cardBasedTransaction.setEmvFallback(true);
        }
        if (mTransParams.isBadSwipe) {
            cardBasedTransaction.setBadSwipe(true);
        }
        assignReceiptFields(cardBasedTransaction);
        // Supplying pre-encrypted card data marks the card as not physically present.
        if (mTransParams.encryptedData != null) {
            cardBasedTransaction.setEncryptedData(mTransParams.encryptedData);
            cardBasedTransaction.setPhysicalCardPresent(false);
        }
        if (cardBasedTransaction != null) {
            cardBasedTransaction.setDeviceEncryptedData(encryptedDeviceData);
            // valueOf needs duplicateCheckingMode to match an XWebDuplicateMode constant name
            // exactly; null throws NullPointerException and unknown text IllegalArgumentException,
            // either of which propagates out of consolidatedTransaction.
            cardBasedTransaction.setDuplicateMode(XWebDuplicateMode.valueOf(mTransParams.duplicateCheckingMode));
            // Partial approvals are set explicitly either way, Enable when the flag is true and
            // Disable otherwise.
            if (mTransParams.enablePartialApproval) {
                cardBasedTransaction.setPartialApprovals(XWebEnablePartialApprovals.Enable);
            } else {
                cardBasedTransaction.setPartialApprovals(XWebEnablePartialApprovals.Disable);
            }
        }
        // Credit card transactions also get the order, shipping, currency and receipt-holder
        // fields; other card-based transactions stop after the common values above.
        if (cardBasedTransaction instanceof CreditCardBasedTransaction) {
            if (!EmvUtils.isStringNullOrEmpty(mTransParams.billingAddress))
                cardBasedTransaction.setAddress(mTransParams.billingAddress);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.invoice))
                cardBasedTransaction.setInvoiceNumber(mTransParams.invoice);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.createAlias))
                ((CreditCardBasedTransaction) cardBasedTransaction).setCreateAlias(mTransParams.createAlias);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.alias))
                ((CreditCardBasedTransaction) cardBasedTransaction).setAlias(mTransParams.alias);

            // A card alias, from this request or already on the object, also marks the card as not
            // physically present; getAlias must not return null here.
            if (((CreditCardBasedTransaction) cardBasedTransaction).getAlias().length() > 0) {
                cardBasedTransaction.setPhysicalCardPresent(false);
            }

            // Only purchases carry gratuity, and it is copied even when empty or null.
            if (cardBasedTransaction instanceof CreditCardPurchaseTransaction)
                ((CreditCardPurchaseTransaction) cardBasedTransaction).setGratuityAmount(mTransParams.gratuityAmount);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.destinationPostalCode))
                ((CreditCardBasedTransaction) cardBasedTransaction).setDestZipCode(mTransParams.destinationPostalCode);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.poNumber))
                ((CreditCardBasedTransaction) cardBasedTransaction).setPoNumber(mTransParams.poNumber);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.taxAmount))
                ((CreditCardBasedTransaction) cardBasedTransaction).setTaxAmount(mTransParams.taxAmount);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.softDescriptor))
                cardBasedTransaction.setSoftDescriptor(mTransParams.softDescriptor);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.clerkID))
                cardBasedTransaction.setClerkID(mTransParams.clerkID);

            // Signature line is copied whatever its value.
            cardBasedTransaction.setSignatureLine(mTransParams.signatureLine);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.currencyCode))
                ((CreditCardBasedTransaction) cardBasedTransaction).setCurrencyCode(mTransParams.currencyCode);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.countryCode))
                ((CreditCardBasedTransaction) cardBasedTransaction).setCountryCode(mTransParams.countryCode);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.shippingDate))
                ((CreditCardBasedTransaction) cardBasedTransaction).setShippingDate(mTransParams.shippingDate);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.receiptCardHolderName))
                ((CreditCardBasedTransaction) cardBasedTransaction).setReceiptCardHolderName(mTransParams.receiptCardHolderName);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.cardCode))
                ((CreditCardBasedTransaction) cardBasedTransaction).setCardCode(mTransParams.cardCode);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.shippingAddressLine1))
                ((CreditCardBasedTransaction) cardBasedTransaction).setShippingAddressLine1(mTransParams.shippingAddressLine1);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.shippingAddressLine2))
                ((CreditCardBasedTransaction) cardBasedTransaction).setShippingAddressLine2(mTransParams.shippingAddressLine2);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.shippingCity))
                ((CreditCardBasedTransaction) cardBasedTransaction).setShippingCity(mTransParams.shippingCity);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.shippingState))
                ((CreditCardBasedTransaction) cardBasedTransaction).setShippingState(mTransParams.shippingState);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.shippingCountry))
                ((CreditCardBasedTransaction) cardBasedTransaction).setShippingCountry(mTransParams.shippingCountry);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.shippingPostalCode))
                ((CreditCardBasedTransaction) cardBasedTransaction).setShippingPostalCode(mTransParams.shippingPostalCode);

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.language))
                ((CreditCardBasedTransaction) cardBasedTransaction).setLanguage(mTransParams.language);
        }
    }

    /**
     * Copies each receipt text only when present, leaving the transaction's own default otherwise;
     * it runs before the encrypted-data and duplicate-mode steps of assignCardBasedFields.
     */
    private void assignReceiptFields(CardBasedTransaction cardBasedTransaction) {
        if (!EmvUtils.isStringNullOrEmpty(mTransParams.receiptHeader))
            cardBasedTransaction.setReceiptHeader(mTransParams.receiptHeader);

        if (!EmvUtils.isStringNullOrEmpty(mTransParams.receiptFooter))
            cardBasedTransaction.setReceiptFooter(mTransParams.receiptFooter);

        if (!EmvUtils.isStringNullOrEmpty(mTransParams.receiptPolicy))
            cardBasedTransaction.setReceiptPolicy(mTransParams.receiptPolicy);

        if (!EmvUtils.isStringNullOrEmpty(mTransParams.receiptLineItems))
            cardBasedTransaction.setReceiptLineItems(mTransParams.receiptLineItems);

        if (!EmvUtils.isStringNullOrEmpty(mTransParams.receiptAddress))
            cardBasedTransaction.setReceiptAddress(mTransParams.receiptAddress);

        if (!EmvUtils.isStringNullOrEmpty(mTransParams.receiptPhone))
            cardBasedTransaction.setReceiptPhone(mTransParams.receiptPhone);
    }

    /**
     * @param purchase
     * @use Assign Credit Specific Fields for XWeb.
     */
    private void assignCreditSpecificFields(TransactionBase purchase) {
        // A void copies amount, invoice and return id only when non-empty, keeping defaults
        // otherwise, and switches track capability to BOTH.
        if (purchase instanceof CreditVoid) {
            if (!EmvUtils.isStringNullOrEmpty(mTransParams.amount))
                ((CreditVoid) purchase).amount = mTransParams.amount;

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.invoice))
                ((CreditVoid) purchase).invoiceNumber = mTransParams.invoice;

            if (!EmvUtils.isStringNullOrEmpty(mTransParams.returnId))
                ((CreditVoid) purchase).returnId = mTransParams.returnId;

            purchase.setTrackCapabilities(XWebTrackCapabilities.BOTH);
        } else if (purchase instanceof CreditOnlineCapture) {
            ((CreditOnlineCapture) purchase).amount = mTransParams.amount;
            ((CreditOnlineCapture) purchase).gratuityAmount = mTransParams.gratuityAmount;
            ((CreditOnlineCapture) purchase).softDescriptor = mTransParams.softDescriptor;
            ((CreditOnlineCapture) purchase).duplicateMode = XWebDuplicateMode.valueOf(mTransParams.duplicateCheckingMode);
            ((CreditOnlineCapture) purchase).signatureFormat = mTransParams.signatureFormat;
            ((CreditOnlineCapture) purchase).signatureImage = mTransParams.signatureImage;
            // Unlike the void branch, the capture values above are copied even when null or empty,
            // and duplicateCheckingMode must name an XWebDuplicateMode constant.
            purchase.setTrackCapabilities(XWebTrackCapabilities.NONE);

        } else if (purchase instanceof CreditReturn) {
            ((CreditReturn) purchase).setPhysicalCardPresent(false);
            // A return is always marked card-not-present with track capability NONE, and its
            // signature fields are copied as given.
            purchase.setTrackCapabilities(XWebTrackCapabilities.NONE);
            ((CreditReturn) purchase).signatureFormat = mTransParams.signatureFormat;
            ((CreditReturn) purchase).signatureImage = mTransParams.signatureImage;
        } else if (purchase instanceof CreditUpdate) {
            ((CreditUpdate) purchase).amount = mTransParams.amount;
            ((CreditUpdate) purchase).invoiceNumber = mTransParams.invoice;
            ((CreditUpdate) purchase).gratuityAmount = mTransParams.gratuityAmount;
            // Every update value in this branch is copied as given, nulls included; like capture
            // it needs a valid duplicateCheckingMode name.
            purchase.setTrackCapabilities(XWebTrackCapabilities.NONE);
            ((CreditUpdate) purchase).destZipCode = mTransParams.destinationPostalCode;
            ((CreditUpdate) purchase).poNumber = mTransParams.poNumber;
            ((CreditUpdate) purchase).taxAmount = mTransParams.taxAmount;
            ((CreditUpdate) purchase).signatureFormat = mTransParams.signatureFormat;
            ((CreditUpdate) purchase).signatureImage = mTransParams.signatureImage;
            ((CreditUpdate) purchase).duplicateMode = XWebDuplicateMode.valueOf(mTransParams.duplicateCheckingMode);
            ((CreditUpdate) purchase).signatureLine = mTransParams.signatureLine;
        }
    }

    @Override
    public void sendRequestToGateway(IResponseHandler responseHandler) {
        Logger.logEvent(logTag, "sendRequestToGateway", LogLevel.Info);
        // Kept in a field because the reply arrives through the callback below and reaches the
        // caller later via sendResponseToCaller.
        this.responseHandler = responseHandler;

        // mTransParams must already be set by consolidatedTransaction, since its environment is
        // read here.
        GatewayRequest.sendRequestToGateway(new GatewayRequest.GatewayResponse() {
            @Override
            public void onGatewayResponse(String response) {
                handleGatewayResponse(response);
            }
        }, mTransParams.environment);
    }

    /**
     * A reply beginning with "Error:" means the gateway could not be reached and goes to the
     * subclass's unreachable handling; anything else is treated as XML to convert.
     */
    private void handleGatewayResponse(String response) {
        // All processing for a gateway unreachable condition
        if (response.startsWith("Error:")) {
            processGatewayUnreachable(mDevice);
        }
        // Process a response from the gateway if no errors during request
        else {
            new ResponseConverter().convertXmlToJsonResponse(mTransactionRequestModel, response, new ResponseConverter.JsonConvert() {
                @Override
                public void onJsonConversion(TraciResult response) {
                    // The converted result is appended before processGatewayResponse runs, so the
                    // subclass and processGatewayResponseForMSR find it as the last element of
                    // traciResults.
                    traciResults.add(response);
                    processGatewayResponse(mDevice, mCurrentTransaction);
                }
            });
        }
    }

    @Override
    public void startDeviceInteraction(PinPadDevice mDevice, CardReadMode cardReadMode) {
        // Stored for assignBaseFields and the gateway callbacks; the device must be non-null, as
        // startInteraction is called on it in every case.
        this.mDevice = mDevice;
        mDeviceParameters.cardReadMode = cardReadMode;
        // NONE means use the widest mode the device supports: swipe, insert and tap give
        // SWIPE_OR_INSERT_OR_TAP, swipe and insert give SWIPE_OR_INSERT, and any other mix, e.g.
        // insert and tap without swipe, falls back to SWIPE; any other requested mode is used as
        // given.
        if (cardReadMode == CardReadMode.NONE) {
            boolean isSwipe = mDevice.supportsFeature(DeviceEnums.Features.Swipe);
            boolean isInsert = mDevice.supportsFeature(DeviceEnums.Features.Insert);
            boolean isTap = mDevice.supportsFeature(DeviceEnums.Features.Tap);

            if (isSwipe && isInsert && isTap) {
                mDeviceParameters.cardReadMode = CardReadMode.SWIPE_OR_INSERT_OR_TAP;
            } else if (isSwipe && isInsert) {
                mDeviceParameters.cardReadMode = CardReadMode.SWIPE_OR_INSERT;
            } else {
                mDeviceParameters.cardReadMode = CardReadMode.SWIPE;
            }
        }

        mDevice.startInteraction(mDeviceParameters);
    }

    @Override
    public void startInteractionForEmv(PinPadDevice mDevice, LegacyTransactionRequestModel oaParams, CardReadMode cardReadMode) {
        // Amount and type come from the legacy request; the device argument is used only for this
        // call and is not stored in mDevice.
        mDeviceParameters.amount = oaParams.amount;
        mDeviceParameters.transactionType = oaParams.transactionType;
        mDeviceParameters.cardReadMode = cardReadMode;

        mDevice.startEmv(mDeviceParameters);
    }

    /**
     * consolidatedTransaction calls processRequest on the returned object straight away, so it
     * must not be null.
     */
    public abstract TransactionBase getTransaction(EGWTransactionType transactionType);

    /**
     * Runs after consolidatedTransaction has stored the request models and card data, and before
     * the XML is generated.
     */
    public abstract void assignFields(TransactionBase purchase, CardData cardData, String encryptedDeviceData);

    /**
     * Called when the gateway reply starts with "Error:"; nothing is added to traciResults
     * beforehand.
     */
    public abstract void processGatewayUnreachable(PinPadDevice mDevice);

    /**
     * Called after each converted gateway reply has been appended to traciResults, with the stored
     * device and mCurrentTransaction.
     */
    public abstract void processGatewayResponse(PinPadDevice mDevice, EGWTransactionType transactionType);

    /**
     * Logs the time since DataHandler.interMediateTime and resets it, then maps the newest
     * result's status code to a case; every case ends in sendResponseToCaller.
     */
    protected void processGatewayResponseForMSR() {
        Date date = new Date();
        // Milliseconds divided by 1000 give seconds, e.g. 2345 ms logs as 2.345 seconds;
        // interMediateTime must be non-null, and resetting it starts the next measurement from
        // now.
        long difference = date.getTime() - DataHandler.interMediateTime.getTime();
        Double timeTaken = Double.valueOf(difference) / 1000.0;
        Logger.logEvent(logTag, "First Gateway Response Received: " + String.format("%.3f", timeTaken) + " seconds", LogLevel.Performance);
        DataHandler.interMediateTime = new Date();

        // Check if declined by gateway/processor - MSR
        int responseStatus = -1;
        // traciResults must not be empty here; a code outside these four leaves responseStatus at
        // -1 and takes the default branch, while a null code throws NullPointerException in the
        // string switch.
        String statusCode = traciResults.get(traciResults.size() - 1).header.statusCode;
        switch (statusCode) {
            case "471":
                responseStatus = 0;
                break;
            case "474":
                responseStatus = 1;
                break;
            case "200":
                responseStatus = 2;
                break;
            case "201":
                responseStatus = 3;
                break;
        }
        switch (responseStatus) {
            case 0:
                // Response status is Declined - Processor
                sendResponseToCaller();
                break;
            case 1:
                // Response status is Declined - Gateway
                sendResponseToCaller();
                break;
            case 2:
            case 3:
                // Response is fully or partially approved, or Zero dollar authorization - MSR
                if (mCurrentTransaction == EGWTransactionType.CreditUpdateTransaction || isZeroDollarAuth()) {
                    sendResponseToCaller();
                } else {
                    EmvProcessorResponse processorResponse = new EmvProcessorResponse();
                    processorResponse.parseResponse(traciResults.get(traciResults.size() - 1));
                    mTransParams.transactionID = processorResponse.transactionID;
                    sendResponseToCaller();
                }

                break;
            default:
                // Response is in unhandled scenario - MSR
                sendResponseToCaller();
                break;
        }
    }

    /**
     * The caller receives the whole shared list, not only the latest result; with no registered
     * handler the call does nothing.
     */
    protected void sendResponseToCaller() {
        if (responseHandler != null) {
            responseHandler.onFinalResponseReceived(traciResults);
        }
    }

    /**
     * Builds a result from the stored request and card data instead of a gateway reply: the
     * OfflineResponse JSON is parsed with Gson, given a result code from EmvUtils, and appended to
     * traciResults without notifying the caller.
     */
    protected void setOfflineResponse() {
        String response = new OfflineResponse().getResponse(mTransParams, cardData);
        TraciResult result = new Gson().fromJson(response, TraciResult.class);
        result.setResultCode(EmvUtils.getResultCode(result, false));
        traciResults.add(result);
    }

    /**
     * Checks if the current transaction is Zero Dollar Auth or not.
     * If yes it return true or else false.
     *
     * @return Boolean
     */
    protected boolean isZeroDollarAuth() {
        // Any parse failure, including a null or non-numeric amount, is swallowed and leaves the
        // answer false; e.g. "0.00" on a CreditAuthTransaction parses to 0.0 and gives true, while
        // "0.00" on another type or "abc" gives false.
        boolean isZeroDollerAuth = false;
        try {
            if (Double.valueOf(mTransParams.amount) == 0.0 && mTransParams.transactionType == EGWTransactionType.CreditAuthTransaction) {
                isZeroDollerAuth = true;
            }
        } catch (Exception e) {
        }
        return isZeroDollerAuth;
    }

}
