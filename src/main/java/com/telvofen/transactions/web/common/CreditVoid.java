/*
 * Builds a credit void request: the constructor fixes the transaction type, callers fill the
 * public fields, and getRequest joins the full header with the amount, reason code, return ID and
 * invoice number, in that order.
 */
package com.telvofen.transactions.web.common;

import com.telvofen.transactions.web.TransactionEnum.XWebHeaderType;
import com.telvofen.transactions.web.TransactionEnum.XWebRequestFields;
import com.telvofen.transactions.web.TransactionEnum.XWebTranType;
import com.telvofen.transactions.web.TransactionEnum.XWebVoidReasonCode;
import com.telvofen.transactions.web.TransactionHelper;
import com.telvofen.transactions.web.XWebTypeStrings;

/**
 * Voids a previously processed transaction.
 */
public class CreditVoid extends TransactionBase 
{
	/**
	 * getRequest passes each of these fields to getParamValue whether or not it was set.
	 */
	public String amount = "";

	/**
	 * @see XWebVoidReasonCode
	 */
	public XWebVoidReasonCode reasonCode = XWebVoidReasonCode.Unknown;
	
	public String invoiceNumber = "";
	
	public String returnId = "";

	/**
	 * Constructor for CreditVoid
	 */
	public CreditVoid() 
	{
		this.tranType = XWebTranType.CreditVoidTransaction;
	}

	/**
	 * Builds the void request body.
	 * @return The request (a string)
	 */
	String getRequest() 
	{
		String out = "";
		out += getHeader(XWebHeaderType.Full);
		out += TransactionHelper.getParamValue(XWebRequestFields.Amount, amount);
    	// The enum is turned into its request string through XWebTypeStrings rather than by its
    	// name, and the default Unknown is sent too.
    	out += TransactionHelper.getParamValue(XWebRequestFields.ReasonCode, XWebTypeStrings.getXWebTypeString(reasonCode));
    	out += TransactionHelper.getParamValue(XWebRequestFields.ReturnID, returnId);
    	out += TransactionHelper.getParamValue(XWebRequestFields.InvoiceNumber, invoiceNumber);
    	
		return out;	
	}
}
