/*
 * Starts each update request with the Full header and then the duplicate mode, which defaults to
 * CHECKING_OFF and is rendered through XWebTypeStrings; subclasses such as CreditUpdate append
 * their fields after it.
 */
package com.telvofen.transactions.web.common;

import com.telvofen.transactions.web.TransactionEnum.XWebDuplicateMode;
import com.telvofen.transactions.web.TransactionEnum.XWebHeaderType;
import com.telvofen.transactions.web.TransactionEnum.XWebRequestFields;
import com.telvofen.transactions.web.TransactionHelper;
import com.telvofen.transactions.web.XWebTypeStrings;

public abstract class UpdateTransaction extends TransactionBase 
{
	public XWebDuplicateMode duplicateMode = XWebDuplicateMode.CHECKING_OFF;
	
	String getRequest ()
	{
		String out = "";
		out += getHeader(XWebHeaderType.Full);
		out += TransactionHelper.getParamValue(XWebRequestFields.DuplicateMode, XWebTypeStrings.getXWebTypeString(duplicateMode));

		return out;
	}
	
}
