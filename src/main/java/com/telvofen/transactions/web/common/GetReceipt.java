/*
 * Builds a receipt request body: the Function header, then receipt format, signature line,
 * function name and copy label, each taken from a public string field with a default.
 */
package com.telvofen.transactions.web.common;

import com.telvofen.transactions.web.TransactionEnum.XWebHeaderType;
import com.telvofen.transactions.web.TransactionEnum.XWebRequestFields;
import com.telvofen.transactions.web.TransactionHelper;

public class GetReceipt extends TransactionBase 
{	
	public String receiptFormat = "TEXT_AND_SIGNATURE";
	
	public String receiptSignatureLine = "TRUE";
	
	public String function = "GetReceipt";
	
	public String receiptCopyLabel = "CUSTOMER_COPY";
	
	/**
	 * Constructor for GetReceipt
	 */
	public GetReceipt() 
	{
	}
	
	/**
	 * Builds the receipt request body.
	 * @return The request (a string)
	 */
	String getRequest() 
	{
		String out = "";
		// The Function header skips the transaction-type and customer block in getHeader, so only
		// credentials, request id, transaction id and optional receipt fields precede these
		// parameters.
		out += getHeader(XWebHeaderType.Function);
		out += TransactionHelper.getParamValue(XWebRequestFields.ReceiptFormat, receiptFormat);
    	out += TransactionHelper.getParamValue(XWebRequestFields.ReceiptSignatureLine, receiptSignatureLine);
    	out += TransactionHelper.getParamValue(XWebRequestFields.Function, function);
    	out += TransactionHelper.getParamValue(XWebRequestFields.ReceiptCopyLabel, receiptCopyLabel);
		
		return out;	
	}
}
