package com.telvofen.transactions.web.common;

import com.telvofen.transactions.web.EmvDataElements;
import com.telvofen.transactions.web.TransactionEnum;

/**
* Class that represents a EMV credit card auth transaction.
*/
public class CreditAuthEmv extends CreditAuth implements IEmvTransaction {

    private EmvDataElements emvData = new EmvDataElements();

    protected CreditAuthEmv() { }

    /**
     * Sets the TLV data.
     */
    @Override
    public void setEmvData(EmvDataElements value) {
        this.emvData = value;
    }


    /**
     * Formats the EmvData field as Tag Length Value.
     */
    public String getRequest() {
        StringBuilder requestBuilder = new StringBuilder();
        requestBuilder.append(super.getRequest()); // append super class' request

        if(this.emvData !=null){
            String emvDataString = emvData.getFullRequest(TransactionEnum.XWebTranType.CreditAuthTransaction);
            requestBuilder.append(emvDataString);
        }
        return requestBuilder.toString();
    }

}
