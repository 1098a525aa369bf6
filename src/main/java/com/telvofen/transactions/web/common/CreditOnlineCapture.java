/*
 * Builds the request string for a credit card online capture. The constructor fixes the
 * transaction type, and callers then set the public fields. getRequest writes the full header and
 * the duplicate mode, then adds only the optional fields that hold values. Amounts are sent only
 * when they parse above zero. The signature format is sent only together with a non-empty
 * signature image.
 */
package com.telvofen.transactions.web.common;

import com.telvofen.transactions.utils.EmvUtils;
import com.telvofen.transactions.web.TransactionEnum;
import com.telvofen.transactions.web.TransactionFormat;
import com.telvofen.transactions.web.TransactionHelper;
import com.telvofen.transactions.web.XWebTypeStrings;

/**
 *   Class that defines a credit card Online Capture transaction.
 */
public class CreditOnlineCapture extends TransactionBase {

    public String amount = "";
    public String gratuityAmount = "";
    public String softDescriptor = "";
    public TransactionEnum.XWebDuplicateMode duplicateMode = TransactionEnum.XWebDuplicateMode.CHECKING_OFF;
    /**
     * This default reaches the request only when signatureImage is non-empty.
     */
    public String signatureFormat = "PNG"; // default
    public String signatureImage = "";


    public CreditOnlineCapture(){
        tranType = TransactionEnum.XWebTranType.CreditCaptureTransaction;
    }

    /**
     * Used internally to generate the request data for the transaction.
     */
    String getRequest()
    {
        StringBuilder requestBuilder = new StringBuilder();

        requestBuilder.append(getHeader(TransactionEnum.XWebHeaderType.Full));
        requestBuilder.append(TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.DuplicateMode, XWebTypeStrings.getXWebTypeString(this.duplicateMode)));

        // An amount such as "0" or "-5" is left out of the request rather than sent as zero or
        // negative.
        if(!EmvUtils.isStringNullOrEmpty(amount) && EmvUtils.parseDouble(amount) > 0) {
            requestBuilder.append(TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.Amount, TransactionFormat.formatAmount(this.amount)));
        }

        if(!EmvUtils.isStringNullOrEmpty(this.gratuityAmount) && EmvUtils.parseDouble(gratuityAmount) > 0) {
            requestBuilder.append(TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.GratuityAmount, TransactionFormat.formatAmount(this.gratuityAmount)));
        }

        if(!EmvUtils.isStringNullOrEmpty(this.softDescriptor)) {
            requestBuilder.append(TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.SoftDescriptor, this.softDescriptor));
        }

        if(!EmvUtils.isStringNullOrEmpty(this.signatureImage)) {
            requestBuilder.append(TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.SignatureImage, this.signatureImage));
            // The format is appended right after the image, so neither field is ever sent without
            // the other.
            requestBuilder.append(TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.SignatureFormat, this.signatureFormat));
        }

        return requestBuilder.toString();
    }

}
