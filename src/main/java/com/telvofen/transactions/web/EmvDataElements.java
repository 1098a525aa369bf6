/*
 * Holds EMV chip-card values as public string fields and serializes them into one request
 * fragment. getFullRequest turns each value into an XML element through
 * TransactionHelper.getParamValue and joins them, so the output order is set by the sequence of
 * append calls, not by the order the fields are declared. Null or empty fields produce no element,
 * so callers assign only the values they have and then call getFullRequest. The transaction type
 * passed in decides whether the cardholder name is included.
 */
package com.telvofen.transactions.web;

import com.telvofen.transactions.utils.EmvUtils;

import static com.telvofen.transactions.web.TransactionEnum.XWebRequestFields.*;
import static com.telvofen.transactions.web.TransactionEnum.XWebTranType.CreditUpdateTransaction;

public class EmvDataElements {


    /**
     * Nothing is set here beyond the field defaults; callers assign the public fields directly
     * after construction.
     */
    public EmvDataElements() {}

    /**
     * Returns the joined elements with no enclosing root element. Each getParamValue call yields
     * either one complete escaped element or an empty string, so unset values leave no gap. For
     * example, if only emvApplicationCryptogram and emvTerminalType are set, the result is just
     * those two elements, with the cryptogram first.
     */
    public String getFullRequest(TransactionEnum.XWebTranType xwebtranType) {
        StringBuilder xemvRequest = new StringBuilder();
        // The enum constant's toString() becomes the element name, and the value is trimmed and
        // XML-escaped before it is wrapped.
        String applicationCryptogram = TransactionHelper.getParamValue(EMVApplicationCryptogram, this.emvApplicationCryptogram);
        xemvRequest.append(applicationCryptogram);
        String emvInterchange = TransactionHelper.getParamValue(EMVApplicationInterchangeProfile, this.emvApplicationInterchangeProfile);
        xemvRequest.append(emvInterchange);
        String emvTxCounter = TransactionHelper.getParamValue(EMVApplicationTransactionCounter, this.emvApplicationTransactionCounter);
        xemvRequest.append(emvTxCounter);
        String emvAVersion = TransactionHelper.getParamValue(EMVApplicationVersionNumber, this.emvApplicationVersionNumber);
        xemvRequest.append(emvAVersion);
        String cardVerification = TransactionHelper.getParamValue(EMVCardholderVerificationMethodResults, this.emvCardholderVerificationMethodResults);
        xemvRequest.append(cardVerification);
        String cryptogramCurrencyCode = TransactionHelper.getParamValue(EMVCryptogramCurrencyCode, this.emvCryptogramCurrencyCode);
        xemvRequest.append(cryptogramCurrencyCode);
        String cryptogramInformationData = TransactionHelper.getParamValue(EMVCryptogramInformationData, this.emvCryptogramInformationData);
        xemvRequest.append(cryptogramInformationData);
        String dedicatedFileName = TransactionHelper.getParamValue(EMVDedicatedFileName, this.emvDedicatedFileName);
        xemvRequest.append(dedicatedFileName);
        String emvIssuerApplicationData = TransactionHelper.getParamValue(EMVIssuerApplicationData, this.emvIssuerApplicationData);
        xemvRequest.append(emvIssuerApplicationData);
        String tProfile = TransactionHelper.getParamValue(EMVTerminalCapabilityProfile, this.emvTerminalCapabilityProfile);
        xemvRequest.append(tProfile);
        String countryCode = TransactionHelper.getParamValue(EMVTerminalCountryCode, this.emvTerminalCountryCode);
        xemvRequest.append(countryCode);
        String terminalType = TransactionHelper.getParamValue(EMVTerminalType, this.emvTerminalType);
        xemvRequest.append(terminalType);
        String terminalVerificationResults = TransactionHelper.getParamValue(EMVTerminalVerificationResults, this.emvTerminalVerificationResults);
        xemvRequest.append(terminalVerificationResults);
        String transactionDate = TransactionHelper.getParamValue(EMVTransactionDate, this.emvTransactionDate);
        xemvRequest.append(transactionDate);
        String emvTransactionType = TransactionHelper.getParamValue(EMVTransactionType, this.emvTransactionType);
        xemvRequest.append(emvTransactionType);
        String unpredictableNumber = TransactionHelper.getParamValue(EMVUnpredictableNumber, this.emvUnpredictableNumber);
        xemvRequest.append(unpredictableNumber);
    

        // The cardholder name element is left out only for CreditUpdateTransaction. Every other
        // type includes it, and so does a null xwebtranType, because null never equals that
        // constant.
        if (xwebtranType != CreditUpdateTransaction){
            // This value, the response code and the application label pass through
            // EmvUtils.getPrintableValue before they are escaped. All other values go to
            // getParamValue as stored.
            String cardholderName = TransactionHelper.getParamValue(EMVCardholderName, EmvUtils.getPrintableValue(this.emvCardholderName));
            xemvRequest.append(cardholderName);
        }
        // This element is appended for every transaction type. For a credit update, it therefore
        // directly follows the unpredictable number element when both are set.
        String transactionSequenceCounter = TransactionHelper.getParamValue(EMVTransactionSequenceCounter, this.emvTransactionSequenceCounter);
         xemvRequest.append(transactionSequenceCounter);
        String responseCode = TransactionHelper.getParamValue(EMVResponseCode,EmvUtils.getPrintableValue(this.emvResponseCode));
        xemvRequest.append(responseCode);
        String emvIssuerScriptResults = TransactionHelper.getParamValue(EMVIssuerScriptResults,this.emvIssuerScriptResults);
        xemvRequest.append(emvIssuerScriptResults);
        String emvCardSequenceNumber = TransactionHelper.getParamValue(EMVCardSequenceNumber,this.emvCardSequenceNumber);
        xemvRequest.append(emvCardSequenceNumber);
        String formFactorIndicator = TransactionHelper.getParamValue(EMVFormFactorIndicator,this.emvFormFactorIndicator);
        xemvRequest.append(formFactorIndicator);
        String customerExclusiveData = TransactionHelper.getParamValue(EMVCustomerExclusiveData,this.emvCustomerExclusiveData);
        xemvRequest.append(customerExclusiveData);
        String applicationPreferredName = TransactionHelper.getParamValue(EMVApplicationPreferredName,this.emvApplicationPreferredName);
        xemvRequest.append(applicationPreferredName);
        String applicationLabel = TransactionHelper.getParamValue(EMVApplicationLabel,EmvUtils.getPrintableValue(this.emvApplicationLabel));
        xemvRequest.append(applicationLabel);
        String transactionStatusInformation= TransactionHelper.getParamValue(EMVTransactionStatusInformation, this.emvTransactionStatusInformation);
        xemvRequest.append(transactionStatusInformation);
        // caKeyVersion defaults to an empty string, which getParamValue maps to no element. The
        // CAKeyVersion element appears only once a non-empty value is assigned.
        String keyVersion= TransactionHelper.getParamValue(CAKeyVersion, this.caKeyVersion);
        xemvRequest.append(keyVersion);
        return xemvRequest.toString();
    }


    /**
     * getFullRequest emits each value it reads under the element named by the matching
     * XWebRequestFields constant, in its own fixed order.
     */
    public String emvApplicationCryptogram;
    public String emvApplicationInterchangeProfile;
    public String emvApplicationTransactionCounter;
    public String emvApplicationVersionNumber;
    public String emvCardholderVerificationMethodResults;
    public String emvCryptogramCurrencyCode;
    public String emvCryptogramInformationData;
    public String emvDedicatedFileName;
    public String emvIssuerApplicationData;
    public String emvTerminalCapabilityProfile;
    public String emvTerminalCountryCode;
    public String emvTerminalType;
    public String emvTerminalVerificationResults;
    public String emvTransactionDate;
    public String emvTransactionType;
    public String emvUnpredictableNumber;
    public String emvCardholderName;
    public String emvTransactionSequenceCounter;
    public String emvTransactionPINData;
    public String emvResponseCode;
    public String emvIssuerScriptResults;
    public String emvCardSequenceNumber;
    public String emvFormFactorIndicator;
    public String emvCustomerExclusiveData;
    public String emvApplicationLabel;
    public String emvTransactionStatusInformation;
    public String emvApplicationPreferredName;
    /**
     * These are boxed Booleans initialized to false, so they are non-null unless a caller assigns
     * null.
     */
    public Boolean ReceiptOnly = false;
    public Boolean PinVerified = false;
    public String caKeyVersion="";

}
