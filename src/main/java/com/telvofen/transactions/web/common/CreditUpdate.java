/*
 * Builds the body of a credit update request. The full header and the duplicate mode from
 * UpdateTransaction come first. After that comes either only the receipt signature line, when
 * internalUpdate is set, or the sale fields being changed. Each optional field is sent only when
 * it is non-empty, and amount and gratuity are also sent only when they parse above zero.
 */
package com.telvofen.transactions.web.common;

import com.telvofen.transactions.utils.EmvUtils;
import com.telvofen.transactions.web.TransactionEnum.XWebRequestFields;
import com.telvofen.transactions.web.TransactionEnum.XWebTranType;
import com.telvofen.transactions.web.TransactionFormat;
import com.telvofen.transactions.web.TransactionHelper;

/**
 * Updates a credit card sale transaction.
 */
public class CreditUpdate extends UpdateTransaction {
	public String amount = "";

	public String shippingDate = "";

	public String gratuityAmount = "";

	public String taxAmount = "";

	public String destZipCode = "";

	public boolean purchaseCard = false;

	public String poNumber = "";

	public String invoiceNumber = "";
	
	/**
	 * Boolean Value
	 */
	public Boolean signatureLine;
	
	/**
	 * When set, only the receipt signature line is sent.
	 */
	public boolean internalUpdate = false;
	
	public String signatureFormat = "PNG";
	
	public String signatureImage = "";
	
	/**
	 * Constructor for CreditUpdate
	 */
	public CreditUpdate() 
	{
		this.tranType = XWebTranType.CreditUpdateTransaction;
	}

	/**
	 * Builds the update request body.
	 * @return The request (a string)
	 */
	String getRequest() 
	{
		String out = "";
		out += super.getRequest();
		// With internalUpdate set, every field in the else branch is skipped, so amounts, the
		// signature image and the invoice number are not sent.
		if (this.internalUpdate)
		{
			out += TransactionHelper.getParamValue(XWebRequestFields.ReceiptSignatureLine, signatureLine);
		}
		else
		{
			if (!EmvUtils.isStringNullOrEmpty(shippingDate)) out += TransactionHelper.getParamValue(XWebRequestFields.ShippingDate, TransactionFormat.formatShippingDate(shippingDate));
			// An amount such as "0.00" parses to 0 and is left out, while taxAmount is sent
			// whenever it is non-empty, even when it is zero.
			if (!EmvUtils.isStringNullOrEmpty(amount) && EmvUtils.parseDouble(amount) > 0) out += TransactionHelper.getParamValue(XWebRequestFields.Amount, TransactionFormat.formatAmount(amount));
			if (!EmvUtils.isStringNullOrEmpty(taxAmount)) out += TransactionHelper.getParamValue(XWebRequestFields.TaxAmount, TransactionFormat.formatAmount(taxAmount));
			if (!EmvUtils.isStringNullOrEmpty(gratuityAmount) && EmvUtils.parseDouble(gratuityAmount) > 0) out += TransactionHelper.getParamValue(XWebRequestFields.GratuityAmount, TransactionFormat.formatAmount(gratuityAmount));
			
			// The format is sent only together with an image, so the PNG default has no effect
			// without one.
			if (!EmvUtils.isStringNullOrEmpty(this.signatureImage))
			{
				out += TransactionHelper.getParamValue(XWebRequestFields.SignatureImage, signatureImage);
				out += TransactionHelper.getParamValue(XWebRequestFields.SignatureFormat, signatureFormat);
			}
			
			// The invoice number is passed even when empty, unlike the optional fields around it.
			out += TransactionHelper.getParamValue(XWebRequestFields.InvoiceNumber, invoiceNumber);
			if (!EmvUtils.isStringNullOrEmpty(poNumber)) out += TransactionHelper.getParamValue(XWebRequestFields.PONumber, TransactionFormat.formatPoNumber(poNumber));
			if (!EmvUtils.isStringNullOrEmpty(destZipCode)) out += TransactionHelper.getParamValue(XWebRequestFields.DestZipCode, destZipCode);
		}
		
		return out;
	}
}
