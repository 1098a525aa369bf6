package com.telvofen.transactions.web.common;

import com.telvofen.transactions.web.EmvDataElements;
import com.telvofen.transactions.web.TransactionEnum.XWebTranType;

/**
 * EMV Credit Return.
 */
public class CreditReturnEmv extends CreditReturn implements IEmvTransaction
{
    /** EMV Data. */
    private EmvDataElements emvData = new EmvDataElements();

    /**
     * Constructor for CreditReturnEmv; the default EMV data is receipt only.
     */
    public CreditReturnEmv()
    {
        // Until setEmvData replaces it, requests carry this default element set with ReceiptOnly
        // set.
        emvData.ReceiptOnly = true;
    }

    /**
     * Adds EMV data to a transaction.
     * @param d Class holding EMV data elements
     */
    public void setEmvData(EmvDataElements d)
    {
        emvData = d;
    }

    /**
     * Method getRequest.
     * @return String
     * @see com.telvofen.transactions.web.common.CreditReturn#getRequest()
     */
    public String getRequest()
    {
        String out = "";
        out += super.getRequest();
        // If setEmvData was given null, the EMV part is dropped and only the base return fields
        // are sent.
        if (emvData != null)
        {
            out += emvData.getFullRequest(XWebTranType.CreditReturnTransaction);
        }

        return out;
    }
}
