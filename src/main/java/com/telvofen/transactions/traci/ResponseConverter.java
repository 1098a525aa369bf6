/*
 * Copies the request's header values, transaction type and credit-void flag, together with the
 * gateway's XML, into TraciParams. These go to a ResponseConverterTask, which reports the
 * converted TraciResult through the given JsonConvert.
 */
package com.telvofen.transactions.traci;

import com.telvofen.transactions.jsonrequest.TransactionRequestModel;

/**
 * Converts the gateway's XML response into the TRACI JSON result through the TRACI service.
 */
public class ResponseConverter {

    public interface JsonConvert {
        void onJsonConversion(TraciResult response);
    }

    public void convertXmlToJsonResponse(TransactionRequestModel model, String xmlResponse, JsonConvert listener) {
        TraciParams params = new TraciParams();
        // model.getHeader() must be non-null, because it is dereferenced four times here.
        params.setEnvironment(model.getHeader().environment);
        params.setAuthorization(model.getHeader().authorization);
        params.setApiKey(model.getHeader().apiKey);
        params.setRequestId(model.getHeader().requestId);
        params.setTransactionType(model.transactionType);
        params.setXmlString(xmlResponse);
        params.setInternalCreditVoid(model.internalCreditVoid);
        new ResponseConverterTask(listener).execute(params);
    }
}
