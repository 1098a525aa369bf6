/*
 * Extends the credit sale request with EMV data: getRequest takes the parent's body and appends
 * the EMV elements rendered for the credit sale transaction type.
 */
package com.telvofen.transactions.web.common;

import com.telvofen.transactions.web.EmvDataElements;
import com.telvofen.transactions.web.TransactionEnum.XWebTranType;

/**
 * EMV CreditSale transaction.
 */
public abstract class CreditSaleEmv extends CreditSale implements IEmvTransaction 
{
   	/** Class holding EMV elements */
    public EmvDataElements mEmvData = new EmvDataElements();
    
    /**
	 * Sets EMV data
	 * @param d EmvDataElements
	 */
    public void setEmvData(EmvDataElements d)
    {
    	mEmvData = d;
    }
    
    public String getRequest()  
    {
    	StringBuilder message = new StringBuilder();
    	message.append(super.getRequest());

		// setEmvData can store null, and in that case the request is the parent body alone.
		if (mEmvData != null)
		{
			message.append(mEmvData.getFullRequest(XWebTranType.CreditSaleTransaction));
		}
    	
    	return message.toString();
    }
}
