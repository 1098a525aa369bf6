package com.telvofen.transactions.web.common;

import com.telvofen.transactions.web.TransactionEnum;
import com.telvofen.transactions.web.TransactionHelper;

/**
 *  Represents some form of a credit card purchase transaction
*/
public abstract class CreditCardPurchaseTransaction extends CreditCardBasedTransaction{
    private String gratuityAmount = "";
    private String taxAmount2 = "";

    /**
     * Constructor for CreditCardPurchaseTransaction
     */
    protected CreditCardPurchaseTransaction()
    {
        this.tranType = TransactionEnum.XWebTranType.CreditSaleTransaction;
    }


    /**
     * Used internally to generate the request data for the transaction.
     */
    public String getRequest() {
        String dataString = super.getRequest();

        if(!"0.00".equals(this.gratuityAmount) && !"0".equals(this.gratuityAmount)) {
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.GratuityAmount, this.gratuityAmount);
        }

        if (!"0.00".equals(this.taxAmount2) && !"0".equals(this.taxAmount2)) {
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.TaxAmount, this.taxAmount2);
        }

        return dataString;
    }

    /* Standard Get/Set */

    /**
     * Sets a string representing the gratuity amount for the transaction.
     */
    public void setGratuityAmount(String s)
    {
        this.gratuityAmount = s;
    }
}
