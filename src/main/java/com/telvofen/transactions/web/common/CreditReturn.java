package com.telvofen.transactions.web.common;

import com.telvofen.transactions.utils.EmvUtils;
import com.telvofen.transactions.web.TransactionEnum;
import com.telvofen.transactions.web.TransactionHelper;

/**
 * Class that represents a credit card Return transaction.
*/
public class CreditReturn extends CreditCardBasedTransaction {

    /* Fields */
    public String signatureFormat = "PNG"; // default
    public String signatureImage = "";

    /**
     * Main Constructor
     */
    public CreditReturn() {
        this.tranType = TransactionEnum.XWebTranType.CreditReturnTransaction;
    }

    /**
     * Used internally to generate the request data for the transaction.
     */
    public String getRequest() {
        String dataString = "" + super.getRequest();

        if(!EmvUtils.isStringNullOrEmpty(signatureImage)) {
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.SignatureImage, this.signatureImage);
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.SignatureFormat, signatureFormat);
        }
        return dataString;
    }



}
