package com.telvofen.transactions.web;

import com.telvofen.transactions.utils.EmvUtils;

import static com.telvofen.transactions.web.TransactionEnum.XWebRequestFields.*;
import static com.telvofen.transactions.web.TransactionEnum.XWebTranType.CreditUpdateTransaction;

public class EmvDataElements {


    public EmvDataElements() {}

    public String getFullRequest(TransactionEnum.XWebTranType xwebtranType) {
        StringBuilder xemvRequest = new StringBuilder();
        StringBuilder stringBuilder=xemvRequest;
        String applicationCryptogram = TransactionHelper.getParamValue(EMVApplicationCryptogram, this.emvApplicationCryptogram);
        stringBuilder.append(applicationCryptogram);
        stringBuilder=xemvRequest;
        String emvInterchange = TransactionHelper.getParamValue(EMVApplicationInterchangeProfile, this.emvApplicationInterchangeProfile);
        stringBuilder.append(emvInterchange);
        stringBuilder=xemvRequest;
        String emvTxCounter = TransactionHelper.getParamValue(EMVApplicationTransactionCounter, this.emvApplicationTransactionCounter);
        stringBuilder.append(emvTxCounter);
        stringBuilder=xemvRequest;
        String emvAVersion = TransactionHelper.getParamValue(EMVApplicationVersionNumber, this.emvApplicationVersionNumber);
        stringBuilder.append(emvAVersion);
        stringBuilder=xemvRequest;
        xemvRequest = stringBuilder;
        String cardVerification = TransactionHelper.getParamValue(EMVCardholderVerificationMethodResults, this.emvCardholderVerificationMethodResults);
        xemvRequest.append(cardVerification);
        StringBuilder stringBuilder2=xemvRequest;
        xemvRequest = stringBuilder2;
        String cdKCurrencyCode = TransactionHelper.getParamValue(EMVCryptogramCurrencyCode, this.emvCryptogramCurrencyCode);
        xemvRequest.append(cdKCurrencyCode);
        StringBuilder stringBuilder3=xemvRequest;
        xemvRequest = stringBuilder3;
        String cryptogramInformationData = TransactionHelper.getParamValue(EMVCryptogramInformationData, this.emvCryptogramInformationData);
        xemvRequest.append(cryptogramInformationData);
        StringBuilder stringBuilder4=xemvRequest;
        xemvRequest = stringBuilder4;
        String xWebRequestFields = TransactionHelper.getParamValue(EMVDedicatedFileName, this.emvDedicatedFileName);
        xemvRequest.append(xWebRequestFields);
        StringBuilder stringBuilder5=xemvRequest;
        xemvRequest = stringBuilder5;
        String emvIssuerApplicationData = TransactionHelper.getParamValue(EMVIssuerApplicationData, this.emvIssuerApplicationData);
        xemvRequest.append(emvIssuerApplicationData);
        StringBuilder stringBuilder6=xemvRequest;
        xemvRequest = stringBuilder6;
        String tProfile = TransactionHelper.getParamValue(EMVTerminalCapabilityProfile, this.emvTerminalCapabilityProfile);
        xemvRequest.append(tProfile);
        StringBuilder stringBuilder7=xemvRequest;
        xemvRequest = stringBuilder7;
        String countryCode = TransactionHelper.getParamValue(EMVTerminalCountryCode, this.emvTerminalCountryCode);
        xemvRequest.append(countryCode);
        StringBuilder stringBuilder8=xemvRequest;
        xemvRequest = stringBuilder8;
        String terminalType = TransactionHelper.getParamValue(EMVTerminalType, this.emvTerminalType);
        xemvRequest.append(terminalType);
        StringBuilder stringBuilder9=xemvRequest;
        xemvRequest = stringBuilder9;
        String VerificationResults = TransactionHelper.getParamValue(EMVTerminalVerificationResults, this.emvTerminalVerificationResults);
        xemvRequest.append(VerificationResults);
        StringBuilder stringBuilder10=xemvRequest;
        xemvRequest = stringBuilder10;
        String transactionDate = TransactionHelper.getParamValue(EMVTransactionDate, this.emvTransactionDate);
        xemvRequest.append(transactionDate);
        StringBuilder stringBuilder11=xemvRequest;
        xemvRequest = stringBuilder11;
        String emvTransactionType = TransactionHelper.getParamValue(EMVTransactionType, this.emvTransactionType);
        xemvRequest.append(emvTransactionType);
        StringBuilder stringBuilder12=xemvRequest;
        xemvRequest = stringBuilder12;
        String unpredictableNumber = TransactionHelper.getParamValue(EMVUnpredictableNumber, this.emvUnpredictableNumber);
        xemvRequest.append(unpredictableNumber);
    

        if (xwebtranType != CreditUpdateTransaction){
            stringBuilder=xemvRequest;
            String cardholderName = TransactionHelper.getParamValue(EMVCardholderName, EmvUtils.getPrintableValue(this.emvCardholderName));
            stringBuilder.append(cardholderName);
        }
                stringBuilder = xemvRequest;
        String transactionSequenceCounter = TransactionHelper.getParamValue(EMVTransactionSequenceCounter, this.emvTransactionSequenceCounter);
         stringBuilder.append(transactionSequenceCounter);
         stringBuilder=xemvRequest;
        String emvResponseCode1 = TransactionHelper.getParamValue(EMVResponseCode,EmvUtils.getPrintableValue(this.emvResponseCode));
        stringBuilder.append(emvResponseCode1);
        stringBuilder=xemvRequest;
        String emvIssuerScriptResults = TransactionHelper.getParamValue(EMVIssuerScriptResults,this.emvIssuerScriptResults);
        stringBuilder.append(emvIssuerScriptResults);
        stringBuilder=xemvRequest;
        String emvCardSequenceNumber = TransactionHelper.getParamValue(EMVCardSequenceNumber,this.emvCardSequenceNumber);
        stringBuilder.append(emvCardSequenceNumber);
        stringBuilder=xemvRequest;
        String formFactorIndicator = TransactionHelper.getParamValue(EMVFormFactorIndicator,this.emvFormFactorIndicator);
        stringBuilder.append(formFactorIndicator);
        stringBuilder=xemvRequest;
        String customerExclusiveData = TransactionHelper.getParamValue(EMVCustomerExclusiveData,this.emvCustomerExclusiveData);
        stringBuilder.append(customerExclusiveData);
        stringBuilder=xemvRequest;
        String applicationPreferredName = TransactionHelper.getParamValue(EMVApplicationPreferredName,this.emvApplicationPreferredName);
        stringBuilder.append(applicationPreferredName);
        stringBuilder=xemvRequest;
        String applicationLabel = TransactionHelper.getParamValue(EMVApplicationLabel,EmvUtils.getPrintableValue(this.emvApplicationLabel));
        stringBuilder.append(applicationLabel);
         stringBuilder=xemvRequest;
        String transactionStatusInformation= TransactionHelper.getParamValue(EMVTransactionStatusInformation, this.emvTransactionStatusInformation);
        stringBuilder.append(transactionStatusInformation);
        stringBuilder=xemvRequest;
        String keyVersion= TransactionHelper.getParamValue(CAKeyVersion, this.caKeyVersion);
        stringBuilder.append(keyVersion);
        return xemvRequest.toString();
    }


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
    public Boolean ReceiptOnly = false;
    public Boolean PinVerified = false;
    public String caKeyVersion="";

}
