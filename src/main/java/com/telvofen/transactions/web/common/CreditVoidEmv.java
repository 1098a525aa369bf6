/*
 * Adds EMV reversal data to a credit void: getRequest appends six EMV fields after the parent void
 * body, in a fixed order.
 */
package com.telvofen.transactions.web.common;

import com.telvofen.transactions.web.TransactionEnum.XWebRequestFields;
import com.telvofen.transactions.web.TransactionHelper;

/**
 * EMV Credit Void.
 */
public class CreditVoidEmv extends CreditVoid
{
    /** EMV reversal data elements. */
	public String emvIssuerScriptResults = "";
	/**
	 * Each field holds one EMV element as a string and is set directly by callers before
	 * getRequest runs.
	 */
	public String emvIssuerApplicationData = "";
	public String emvApplicationCryptogram = "";
	public String emvCryptogramInformationData = "";
	public String emvTerminalVerificationResults = "";
	public String emvTransactionStatusInformation = "";

    /**
     * Method getRequest.
     * @return String
     * @see com.telvofen.transactions.web.common.CreditVoid#getRequest()
     */
    String getRequest()
    {
        String out = "";
        out += super.getRequest();

        // Each EMV field is passed on even when left at its empty default; getParamValue alone
        // decides what an empty value produces.
        out += TransactionHelper.getParamValue(XWebRequestFields.EMVIssuerScriptResults, emvIssuerScriptResults);
        out += TransactionHelper.getParamValue(XWebRequestFields.EMVIssuerApplicationData, emvIssuerApplicationData);
        out += TransactionHelper.getParamValue(XWebRequestFields.EMVApplicationCryptogram, emvApplicationCryptogram);
        out += TransactionHelper.getParamValue(XWebRequestFields.EMVCryptogramInformationData, emvCryptogramInformationData);
        out += TransactionHelper.getParamValue(XWebRequestFields.EMVTerminalVerificationResults, emvTerminalVerificationResults);
        out += TransactionHelper.getParamValue(XWebRequestFields.EMVTransactionStatusInformation, emvTransactionStatusInformation);

        return out;
    }
}
