package com.telvofen.transactions.web.common;

import com.telvofen.transactions.web.TransactionEnum.XWebRequestFields;
import com.telvofen.transactions.web.TransactionHelper;

/**
 * Base for transactions that carry receipt text (header, footer, policy, line items, address, phone).
 *
 * This transaction is an abstract class and is not intended to be used directly.
 */
public abstract class TransactionWithReceipt extends TransactionBase
{
	private String receiptHeader = "";
	private String receiptFooter = "";
	private String receiptPolicy = "";
	private String receiptLineItems = "";
	private String receiptAddress = "";
	private String receiptPhone = "";

	/**
	 * Builds the receipt elements of the request; the header is added by the subclass.
	 */
	String getRequest()
	{
		String out = "";
		out += TransactionHelper.getParamValue(XWebRequestFields.ReceiptHeader, receiptHeader);
		out += TransactionHelper.getParamValue(XWebRequestFields.ReceiptFooter, receiptFooter);
		out += TransactionHelper.getParamValue(XWebRequestFields.ReceiptPolicy, receiptPolicy);
		out += TransactionHelper.getParamValue(XWebRequestFields.ReceiptLineItems, receiptLineItems);
		out += TransactionHelper.getParamValue(XWebRequestFields.ReceiptAddress, receiptAddress);
		out += TransactionHelper.getParamValue(XWebRequestFields.ReceiptPhone, receiptPhone);
		return out;
	}

	public void setReceiptHeader(String receiptHeader) {
		this.receiptHeader = receiptHeader;
	}

	public void setReceiptFooter(String receiptFooter) {
		this.receiptFooter = receiptFooter;
	}

	public void setReceiptPolicy(String receiptPolicy) {
		this.receiptPolicy = receiptPolicy;
	}

	public void setReceiptLineItems(String receiptLineItems) {
		this.receiptLineItems = receiptLineItems;
	}

	public void setReceiptAddress(String receiptAddress) {
		this.receiptAddress = receiptAddress;
	}

	public void setReceiptPhone(String receiptPhone) {
		this.receiptPhone = receiptPhone;
	}
}
