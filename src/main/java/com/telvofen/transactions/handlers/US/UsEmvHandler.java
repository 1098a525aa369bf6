/*
 * Adds EMV chip handling to the US credit handler. It builds the EMV variant of each credit
 * request, copies chip tags into outgoing requests, and drives the reader's online step from the
 * gateway's status code. assignFields and voidTransaction set emvInProgress when the card data is
 * EmvCardData. processGatewayResponse later reads that flag to choose between the magnetic-stripe
 * path and handleGatewayStatus. The newest traciResults entry is parsed into emvProcessorResponse,
 * which then supplies the transaction ID for later update and void requests and the issuer data
 * passed to completeDeviceInteraction. emvFinishTransaction runs once the device finishes and
 * either voids a declined transaction or sends an internal update.
 */
package com.telvofen.transactions.handlers.US;

import com.telvofen.device.pinpadcontroller.bbpos.BbposConstants;
import com.telvofen.device.pinpadcontroller.common.PinPadDevice;
import com.telvofen.device.pinpadcontroller.enums.DeviceEnums;
import com.telvofen.device.pinpadcontroller.model.CardData;
import com.telvofen.device.pinpadcontroller.model.EmvCardData;
import com.telvofen.device.pinpadcontroller.utils.DeviceUtils;
import com.telvofen.logger.LogLevel;
import com.telvofen.logger.Logger;
import com.telvofen.transactions.EGWTransactionType;
import com.telvofen.transactions.gateway.EmvProcessorResponse;
import com.telvofen.transactions.legacy.DataHandler;
import com.telvofen.transactions.legacy.LegacyTransactionRequestModel;
import com.telvofen.transactions.utils.EmvUtils;
import com.telvofen.transactions.web.EmvDataElements;
import com.telvofen.transactions.web.TransactionEnum;
import com.telvofen.transactions.web.US.CreditAuthEmvUs;
import com.telvofen.transactions.web.US.CreditOnlineCaptureEmvUs;
import com.telvofen.transactions.web.US.CreditReturnEmvUs;
import com.telvofen.transactions.web.US.CreditSaleEmvUs;
import com.telvofen.transactions.web.US.CreditUpdateEmvUs;
import com.telvofen.transactions.web.US.CreditVoidEmvUs;
import com.telvofen.transactions.web.common.CardBasedTransaction;
import com.telvofen.transactions.web.common.CreditUpdate;
import com.telvofen.transactions.web.common.IEmvTransaction;
import com.telvofen.transactions.web.common.TransactionBase;
import com.telvofen.transactions.web.common.UpdateTransaction;

import java.util.Date;

/**
 * <p>
 * UsEmvHandler is used to manage the workflow for the initiating of transactions,
 * handling the device interaction (through the base class),
 * processing with the gateway and
 * sending the response back to the caller.
 */
public class UsEmvHandler extends UsHandler {
    private static final String logTag = UsEmvHandler.class.getSimpleName();
    /**
     * Parsed form of the latest EMV gateway reply. It is null until a reply is parsed;
     * assignFields and voidTransaction read it to carry the gateway transaction ID into follow-up
     * requests.
     */
    public EmvProcessorResponse emvProcessorResponse;
    /**
     * Set to true once chip card data has been assigned to a request and never set back to false
     * in this class, so later gateway replies to this handler take the EMV path.
     */
    private boolean emvInProgress = false;
    /**
     * Set to true when a sale or auth gets status 474 or 471, and to false when one gets a status
     * from the 200 group.
     */
    private boolean awaitingSecondGen = false;

    @Override
    public TransactionBase getTransaction(EGWTransactionType transactionType) {
        // The type is recorded even when the switch below matches nothing and null is returned.
        mCurrentTransaction = transactionType;

        TransactionBase transaction = null;

        switch (transactionType) {

            case CreditSaleTransaction:
                transaction = new CreditSaleEmvUs();
                break;

            case CreditAuthTransaction:
                transaction = new CreditAuthEmvUs();
                break;

            case CreditVoidTransaction:
                transaction = new CreditVoidEmvUs();
                break;

            case CreditUpdateTransaction:
                transaction = new CreditUpdateEmvUs();
                break;

            case CreditReturnTransaction:
                transaction = new CreditReturnEmvUs();
                break;
            case CreditOnlineCaptureTransaction:
                transaction = new CreditOnlineCaptureEmvUs();
        }

        return transaction;
    }

    /**
     * Adds nothing to UsHandler, which sets the currency to USD before the base class starts the
     * reader.
     */
    @Override
    public void startDeviceInteraction(PinPadDevice mPinPadDevice, DeviceEnums.CardReadMode cardReadMode) {
        super.startDeviceInteraction(mPinPadDevice, cardReadMode);
    }

    /**
     * Returns true only when the follow-up request produced XML, which is then stored through
     * DataHandler. A declined transaction is reversed through voidTransaction. Otherwise an update
     * marked internalUpdate is filled by this class's assignFields, so it carries the final chip
     * tags and, once a gateway reply exists, the earlier transaction ID.
     */
    @Override
    public boolean emvFinishTransaction(CardData cardData, LegacyTransactionRequestModel request, boolean transactionDeclined) {
        boolean retval = true;
        if (transactionDeclined) {
            retval = voidTransaction(cardData);
        } else {
            // For this type getTransaction returns CreditUpdateEmvUs, and the cast on the next
            // line relies on that being a CreditUpdate.
            TransactionBase transaction = getTransaction(EGWTransactionType.CreditUpdateTransaction);
            ((CreditUpdate) transaction).internalUpdate = true;
            assignFields(transaction, cardData, null);

            String xml = transaction.processRequest();
            retval = xml != null;
            if (retval)
                DataHandler.setTransactionXml(xml);
        }
        return retval;
    }

    /**
     * Non-EMV card data passes straight to UsHandler's assignment. For chip data, the
     * eMVTransaction flag is set before the base assignment runs, and the chip tags and
     * transaction ID are added after it.
     */
    @Override
    public void assignFields(TransactionBase transaction, CardData cardData, String encryptedDeviceData) {

        boolean emvTrans = cardData instanceof EmvCardData;
        if (emvTrans && transaction instanceof CardBasedTransaction) {
            ((CardBasedTransaction) transaction).eMVTransaction = true;
        }
        super.assignFields(transaction, cardData, encryptedDeviceData);
        if (emvTrans) {
            emvInProgress = true;
            // The cast requires any transaction paired with EmvCardData to implement
            // IEmvTransaction; otherwise it throws ClassCastException.
            applyEmvData((IEmvTransaction) transaction, (EmvCardData) cardData);
            // Only update-type requests get the earlier gateway transaction ID, and only after a
            // gateway reply has been parsed.
            if (transaction instanceof UpdateTransaction) {
                if (emvProcessorResponse != null)
                    ((UpdateTransaction) transaction).setTransactionID(emvProcessorResponse.transactionID);
            }
        }
    }

    /**
     * Copies each non-null, non-empty chip tag from the card data into a fresh EmvDataElements, so
     * missing tags are left unset rather than sent blank. The authorization response code is
     * stored under the differently named emvResponseCode. The whole set replaces the transaction's
     * EMV data through setEmvData.
     */
    private void applyEmvData(IEmvTransaction emvTransaction, EmvCardData emvData) {
        EmvDataElements emvElements = new EmvDataElements();
        if (!EmvUtils.isStringNullOrEmpty(emvData.emvApplicationCryptogram))
            emvElements.emvApplicationCryptogram = emvData.emvApplicationCryptogram;
        if (!EmvUtils.isStringNullOrEmpty(emvData.emvApplicationInterchangeProfile))
            emvElements.emvApplicationInterchangeProfile = emvData.emvApplicationInterchangeProfile;
        if (!EmvUtils.isStringNullOrEmpty(emvData.emvApplicationTransactionCounter))
            emvElements.emvApplicationTransactionCounter = emvData.emvApplicationTransactionCounter;
        if (!EmvUtils.isStringNullOrEmpty(emvData.emvApplicationVersionNumber))
            emvElements.emvApplicationVersionNumber = emvData.emvApplicationVersionNumber;
        if (!EmvUtils.isStringNullOrEmpty(emvData.emvCardholderVerificationMethodResults))
            emvElements.emvCardholderVerificationMethodResults = emvData.emvCardholderVerificationMethodResults;
        if (!EmvUtils.isStringNullOrEmpty(emvData.emvCryptogramCurrencyCode))
            emvElements.emvCryptogramCurrencyCode = emvData.emvCryptogramCurrencyCode;
        if (!EmvUtils.isStringNullOrEmpty(emvData.emvCryptogramInformationData))
            emvElements.emvCryptogramInformationData = emvData.emvCryptogramInformationData;
        if (!EmvUtils.isStringNullOrEmpty(emvData.emvDedicatedFileName))
            emvElements.emvDedicatedFileName = emvData.emvDedicatedFileName;
        if (!EmvUtils.isStringNullOrEmpty(emvData.emvIssuerApplicationData))
            emvElements.emvIssuerApplicationData = emvData.emvIssuerApplicationData;
        if (!EmvUtils.isStringNullOrEmpty(emvData.emvTerminalCapabilityProfile))
            emvElements.emvTerminalCapabilityProfile = emvData.emvTerminalCapabilityProfile;
        if (!EmvUtils.isStringNullOrEmpty(emvData.emvTerminalCountryCode))
            emvElements.emvTerminalCountryCode = emvData.emvTerminalCountryCode;
        if (!EmvUtils.isStringNullOrEmpty(emvData.emvTerminalType))
            emvElements.emvTerminalType = emvData.emvTerminalType;
        if (!EmvUtils.isStringNullOrEmpty(emvData.emvTerminalVerificationResults))
            emvElements.emvTerminalVerificationResults = emvData.emvTerminalVerificationResults;
        if (!EmvUtils.isStringNullOrEmpty(emvData.emvTransactionDate))
            emvElements.emvTransactionDate = emvData.emvTransactionDate;
        if (!EmvUtils.isStringNullOrEmpty(emvData.emvTransactionType))
            emvElements.emvTransactionType = emvData.emvTransactionType;
        if (!EmvUtils.isStringNullOrEmpty(emvData.emvUnpredictableNumber))
            emvElements.emvUnpredictableNumber = emvData.emvUnpredictableNumber;
        if (!EmvUtils.isStringNullOrEmpty(emvData.emvCardholderName))
            emvElements.emvCardholderName = emvData.emvCardholderName;
        if (!EmvUtils.isStringNullOrEmpty(emvData.emvCardSequenceNumber))
            emvElements.emvCardSequenceNumber = emvData.emvCardSequenceNumber;
        if (!EmvUtils.isStringNullOrEmpty(emvData.emvApplicationPreferredName))
            emvElements.emvApplicationPreferredName = emvData.emvApplicationPreferredName;
        if (!EmvUtils.isStringNullOrEmpty(emvData.emvApplicationLabel))
            emvElements.emvApplicationLabel = emvData.emvApplicationLabel;
        if (!EmvUtils.isStringNullOrEmpty(emvData.emvTransactionStatusInformation))
            emvElements.emvTransactionStatusInformation = emvData.emvTransactionStatusInformation;
        if (!EmvUtils.isStringNullOrEmpty(emvData.emvAuthorizationResponseCode))
            emvElements.emvResponseCode = emvData.emvAuthorizationResponseCode;
        // Set on every call regardless of what the card sent.
        emvElements.caKeyVersion = "6.0.120150914";
        emvTransaction.setEmvData(emvElements);
    }

    /**
     * Builds a reversal for a declined transaction. internalCreditVoid is set on the shared
     * request model first; handleGatewayStatus checks it so a decline status for this void answers
     * the caller instead of the reader. super.assignFields is called, which bypasses this class's
     * assignFields, so no EmvDataElements are attached; six issuer and cryptogram tags are instead
     * copied onto the void's own fields. Returns true only when processRequest produced XML, which
     * is then stored.
     */
    private boolean voidTransaction(CardData cardData) {
        boolean retval;
        mTransactionRequestModel.internalCreditVoid = true;
        TransactionBase transaction = getTransaction(EGWTransactionType.CreditVoidTransaction);
        super.assignFields(transaction, cardData, null);
        if (emvProcessorResponse != null)
            transaction.setTransactionID(emvProcessorResponse.transactionID);
        // For the void type getTransaction returns CreditVoidEmvUs, which this cast relies on.
        CreditVoidEmvUs creditVoid = (CreditVoidEmvUs) transaction;
        creditVoid.reasonCode = TransactionEnum.XWebVoidReasonCode.CreditPurchaseErrorAtTerminalReversal;

        if (cardData instanceof EmvCardData) {
            // Marks the EMV path so the void's gateway reply goes through handleGatewayStatus.
            emvInProgress = true;
            EmvCardData emvData = (EmvCardData) cardData;
            if (!EmvUtils.isStringNullOrEmpty(emvData.emvIssuerScriptResults)) {
                creditVoid.emvIssuerScriptResults = emvData.emvIssuerScriptResults;
            }

            if (!EmvUtils.isStringNullOrEmpty(emvData.emvIssuerApplicationData)) {
                creditVoid.emvIssuerApplicationData = emvData.emvIssuerApplicationData;
            }

            if (!EmvUtils.isStringNullOrEmpty(emvData.emvApplicationCryptogram)) {
                creditVoid.emvApplicationCryptogram = emvData.emvApplicationCryptogram;
            }

            if (!EmvUtils.isStringNullOrEmpty(emvData.emvCryptogramInformationData)) {
                creditVoid.emvCryptogramInformationData = emvData.emvCryptogramInformationData;
            }

            if (!EmvUtils.isStringNullOrEmpty(emvData.emvTerminalVerificationResults)) {
                creditVoid.emvTerminalVerificationResults = emvData.emvTerminalVerificationResults;
            }

            if (!EmvUtils.isStringNullOrEmpty(emvData.emvTransactionStatusInformation)) {
                creditVoid.emvTransactionStatusInformation = emvData.emvTransactionStatusInformation;
            }
        }
        String xml = transaction.processRequest();
        retval = xml != null;
        if (retval)
            DataHandler.setTransactionXml(xml);
        return retval;
    }

    /**
     * Requests without chip data use processGatewayResponseForMSR; chip requests are dispatched on
     * the gateway status code.
     */
    @Override
    public void processGatewayResponse(PinPadDevice pinPadDevice, EGWTransactionType transactionType) {
        if (!emvInProgress)
            processGatewayResponseForMSR();
        else
            handleGatewayStatus(pinPadDevice, transactionType);
    }

    /**
     * Sets the offline response. For a chip transaction it also passes the reader a fixed
     * unable-to-go-online code and whatever issuer data the last traciResults entry holds, so that
     * entry must exist. The caller is answered in both cases.
     */
    @Override
    public void processGatewayUnreachable(PinPadDevice pinPadDevice) {
        setOfflineResponse();
        if (emvInProgress) {
            emvProcessorResponse = new EmvProcessorResponse();
            emvProcessorResponse.parseResponse(traciResults.get(traciResults.size() - 1));

            // Overwrites the parsed response code, so only the issuer fields come from the parsed
            // entry.
            emvProcessorResponse.responseCode = BbposConstants.EMVRESPONSECODE_UNABLE_TO_GO_ONLINE;
            pinPadDevice.completeDeviceInteraction(emvProcessorResponse.responseCode,
                    emvProcessorResponse.emvIssuerAuthenticationData, emvProcessorResponse.emvIssuerScriptTemplate1,
                    emvProcessorResponse.emvIssuerScriptTemplate2);
        }
        sendResponseToCaller();
    }

    /**
     * Dispatches on the header status code of the last traciResults entry. Codes 200, 201, 202,
     * 473 and 1000 form one group. Codes 474 and 471 complete the reader's step for a sale or auth
     * without answering the caller. Codes 470 and 472 mark a processor decline, and any other code
     * goes straight to the caller. For example, a sale answered with 200 saves the transaction ID
     * in mTransParams and hands the reader the mapped code and issuer scripts, while an update
     * answered with 200 answers the caller.
     */
    private void handleGatewayStatus(PinPadDevice pinPadDevice, EGWTransactionType transactionType) {
        //get status code
        String statusCode = traciResults.get(traciResults.size() - 1).header.statusCode;

        long diff;
        switch (statusCode) {
            case "200":
            case "201":
            case "202":
            case "473":
            case "1000":
                // A zero-dollar authorization skips the reader step and answers the caller at
                // once.
                if (isZeroDollarAuth()) {
                    sendResponseToCaller();
                } else {
                    if ( transactionType == EGWTransactionType.CreditSaleTransaction ||
                            transactionType == EGWTransactionType.CreditAuthTransaction) {
                        // Elapsed milliseconds since DataHandler.interMediateTime are logged as
                        // seconds with three decimals (1234 ms prints 1.234). The timer is then
                        // restarted for the next leg.
                        diff = new Date().getTime() - DataHandler.interMediateTime.getTime();
                        Logger.logEvent(logTag, "First Gateway Response Received: " + String.format("%.3f", diff / 1000.0) +
                                        " seconds",
                                LogLevel.Performance
                        );
                        DataHandler.interMediateTime = new Date();
                        awaitingSecondGen = false;
                        emvProcessorResponse = new EmvProcessorResponse();
                        emvProcessorResponse.parseResponse(traciResults.get(traciResults.size() - 1));

                        if (emvProcessorResponse != null)
                            mTransParams.transactionID = emvProcessorResponse.transactionID;
                        // This branch sends no reply to the caller. The reader gets the mapped
                        // response code and issuer data to complete its own step.
                        pinPadDevice.completeDeviceInteraction(handleGatewayResponse(emvProcessorResponse.getGlobalProcessorResponse()),
                                emvProcessorResponse.emvIssuerAuthenticationData, emvProcessorResponse.emvIssuerScriptTemplate1,
                                emvProcessorResponse.emvIssuerScriptTemplate2);

                        Logger.logEvent(logTag, "Send Processor response to create 2nd Gen Request", LogLevel.Performance);


                    } else if ( transactionType == EGWTransactionType.CreditUpdateTransaction ) {
                        diff = new Date().getTime() - DataHandler.interMediateTime.getTime();
                        // An adjustment update answers the caller without the timing log. The
                        // break leaves the switch early, which skips the timer restart below.
                        if (mIsAnAdjustment){
                            sendResponseToCaller();
                            break;
                        }
                        Logger.logEvent(logTag, "Second Gateway Response Received: " + String.format("%.3f", diff / 1000.0)  + " seconds",
                                LogLevel.Performance
                        );

                        DataHandler.interMediateTime = new Date();
                        sendResponseToCaller();
                    } else if ( transactionType == EGWTransactionType.CreditVoidTransaction ) {
                        sendResponseToCaller();
                    }
                }
                break;

            case "474":
            case "471":
                // Only sales and auths act on these codes. Unlike the 200 group,
                // mTransParams.transactionID is not updated here.
                if ( transactionType == EGWTransactionType.CreditSaleTransaction ||
                        transactionType == EGWTransactionType.CreditAuthTransaction) {
                awaitingSecondGen = true;

                emvProcessorResponse = new EmvProcessorResponse();
                emvProcessorResponse.parseResponse(traciResults.get(traciResults.size() - 1));

                pinPadDevice.completeDeviceInteraction(handleGatewayResponse(emvProcessorResponse.getGlobalProcessorResponse()),
                        emvProcessorResponse.emvIssuerAuthenticationData, emvProcessorResponse.emvIssuerScriptTemplate1,
                        emvProcessorResponse.emvIssuerScriptTemplate2);
                }
                break;

            case "470":
            case "472":
                // Set for both codes in this pair before the reply is examined.
                mIsDeclinedByProcessor = true;
                emvProcessorResponse = new EmvProcessorResponse();
                emvProcessorResponse.parseResponse(traciResults.get(traciResults.size() - 1));

                // An emvResponseCode of Z1, or a decline of this handler's own reversal void,
                // answers the caller directly. Otherwise the reader is sent the mapped code so it
                // can complete.
                if (emvProcessorResponse.emvResponseCode.equals("Z1") || mTransactionRequestModel.internalCreditVoid)
                {
                    sendResponseToCaller();
                } else {
                    pinPadDevice.completeDeviceInteraction(handleGatewayResponse(emvProcessorResponse.getGlobalProcessorResponse()),
                            emvProcessorResponse.emvIssuerAuthenticationData, emvProcessorResponse.emvIssuerScriptTemplate1,
                            emvProcessorResponse.emvIssuerScriptTemplate2);
                }



                break;

            default:
                sendResponseToCaller();

        }
    }

    /**
     * Maps the gateway response code to the code handed to the reader. Null or empty input is
     * returned unchanged. For an Amex account, non-empty text decoded from the issuer
     * authentication data is returned instead. Codes shorter than three characters pass through
     * unchanged.
     */
    private String handleGatewayResponse(String updatedResponseCode) {
        if (EmvUtils.isStringNullOrEmpty(updatedResponseCode)) return updatedResponseCode;

        if (DeviceUtils.isAmexCard(emvProcessorResponse.maskedAcctNum)) {
            String text = decodeIssuerAuthText();
            if (!EmvUtils.isStringNullOrEmpty(text)) return text;
        }

        if (updatedResponseCode.length() < 3) return updatedResponseCode;

        // Three-character codes collapse to two: these six become 00, 001 and 002 become 01, and
        // any other code becomes 05. For example, 002 returns 01 and 051 returns 05.
        if (updatedResponseCode.equals("000") || updatedResponseCode.equals("008") || updatedResponseCode.equals("010") ||
        updatedResponseCode.equals("0NC") || updatedResponseCode.equals("0NE") || updatedResponseCode.equals("0P1")) {
            return "00";
        } else if (updatedResponseCode.equals("001") || updatedResponseCode.equals("002")) {
            return "01";
        } else {
           return "05";
        }

    }

    // Decodes the last two bytes of the issuer authentication data (hex) into ASCII text
    private String decodeIssuerAuthText() {
        // Returns an empty string when the data is null or shorter than four characters, so
        // handleGatewayResponse falls back to the code mapping. For a twelve-character value the
        // substring covers characters 8 to 11, read as two hex pairs that are each parsed base 16
        // and appended as one char. A pair that is not hex throws NumberFormatException.
        String issuerAuth = emvProcessorResponse.emvIssuerAuthenticationData;
        StringBuilder asciiStringBuilder = new StringBuilder();

        if (issuerAuth != null && issuerAuth.length() >= 4) {
            String temp = issuerAuth.substring(
                    issuerAuth.length() - 4, issuerAuth.length());

            for (int i = 0; i < temp.length(); i += 2) {
                int charCode = Integer.parseInt(temp.substring(i, i + 2), 16);
                asciiStringBuilder.append((char) charCode);
            }
        }

        return asciiStringBuilder.toString();
    }


}
