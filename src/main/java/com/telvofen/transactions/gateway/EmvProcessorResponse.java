/*
 * Copies values from a TraciResult payload into flat public string fields, looking each one up by
 * a string key. parseResponse calls resolveField once per key, so a lookup that fails leaves only
 * that field null. getGlobalProcessorResponse is meant to be read after parseResponse, and it
 * shortens the stored processorResponse.
 */
package com.telvofen.transactions.gateway;

import com.telvofen.transactions.traci.TraciResult;
import com.telvofen.transactions.utils.EmvUtils;

public class EmvProcessorResponse {

    public String responseCode;
    public String transactionID;
    public String maskedAcctNum;
    public String processorResponse;
    public String emvResponseCode;
    public String emvIssuerAuthenticationData;
    public String emvIssuerScriptTemplate1;
    public String emvIssuerScriptTemplate2;
    /**
     * Final fields initialised with literals are constant expressions, which lets resolveField use
     * them as switch case labels.
     */
    public final String RESPONSECODE = "RESPONSECODE";
    public final String TRANSACTION_ID = "TRANSACTION_ID";
    public final String MASKED_ACCT_NUM = "MASKED_ACCT_NUM";
    public final String PROCESSOR_RESPONSE = "PROCESSOR_RESPONSE";
    public final String EMV_RESPONSE_CODE = "EMV_RESPONSE_CODE";
    public final String EMV_ISSUER_AUTHENTICATION_DATA = "EMV_ISSUER_AUTHENTICATION_DATA";
    public final String EMV_ISSUER_SCRIPT_TEMPLATE_1 = "EMV_ISSUER_SCRIPT_TEMPLATE_1";
    public final String EMV_ISSUER_SCRIPT_TEMPLATE_2 = "EMV_ISSUER_SCRIPT_TEMPLATE_2";

    public EmvProcessorResponse(){}

    /**
     * Follows the payload path for the named key. A null input, or a null object anywhere along
     * the path, throws inside the try and yields null.
     */
    private String resolveField(TraciResult input, String name) {
        try {
            switch (name) {
                case RESPONSECODE:
                    // Reads the same source as EMV_RESPONSE_CODE, so responseCode and
                    // emvResponseCode always hold the same value.
                    return input.payload.transaction.emv.responseCode;
                case TRANSACTION_ID:
                    return input.payload.getTransactionID();
                case MASKED_ACCT_NUM:
                    return input.payload.card.maskedCardNumber;
                case PROCESSOR_RESPONSE:
                    return input.payload.processorResponse;
                case EMV_RESPONSE_CODE:
                    return input.payload.transaction.emv.responseCode;
                case EMV_ISSUER_AUTHENTICATION_DATA:
                    return input.payload.transaction.emv.issuerAuthenticationData;
                case EMV_ISSUER_SCRIPT_TEMPLATE_1:
                    return input.payload.transaction.emv.issuerScriptTemplate1;
                case EMV_ISSUER_SCRIPT_TEMPLATE_2:
                    return input.payload.transaction.emv.issuerScriptTemplate2;
            }
        } catch (Exception ex) {
            return null;
        }

        // If nothing matched above, return null here.
        return null;
    }

    public void parseResponse(TraciResult input) {
        responseCode = resolveField(input, RESPONSECODE);
        transactionID = resolveField(input, TRANSACTION_ID);
        maskedAcctNum = resolveField(input, MASKED_ACCT_NUM);
        processorResponse = resolveField(input, PROCESSOR_RESPONSE);
        emvResponseCode = resolveField(input, EMV_RESPONSE_CODE);
        emvIssuerAuthenticationData = resolveField(input, EMV_ISSUER_AUTHENTICATION_DATA);
        emvIssuerScriptTemplate1 = resolveField(input, EMV_ISSUER_SCRIPT_TEMPLATE_1);
        emvIssuerScriptTemplate2 = resolveField(input, EMV_ISSUER_SCRIPT_TEMPLATE_2);
    }

    /**
     * Keeps only the first three characters and writes them back into the field, so later reads
     * also see the shortened value; for example, "00512" becomes "005". Null, empty or short
     * values are returned unchanged.
     */
    public String getGlobalProcessorResponse() {
        if(!EmvUtils.isStringNullOrEmpty(processorResponse) && processorResponse.length() > 3)
            processorResponse = processorResponse.substring(0, 3);

        return processorResponse;
    }
}
