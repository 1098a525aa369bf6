/*
 * Validates a payment environment on a background thread. The constructor cuts the header object
 * out of a JSON request string. doInBackground then sends a fixed XML public-key retrieval
 * request, with HTTP headers taken from that header, to the endpoint chosen by its environment.
 * onPostExecute passes the response to the listener on the main thread. If the body lacks header
 * or payload, an empty APIResponse is returned without a network call.
 */
package com.telvofen.device.pinpadcontroller.virtualdevice;

import android.os.AsyncTask;

import com.telvofen.logger.LogLevel;
import com.telvofen.logger.Logger;
import com.telvofen.transactions.gateway.APIResponse;
import com.telvofen.transactions.gateway.NetworkConnection;
import com.telvofen.transactions.validation.ValidationRequestHeaderModel;
import com.telvofen.transactions.web.TransactionEnum;

import java.util.HashMap;

public class EnvironmentValidationTask extends AsyncTask<Void, Void, APIResponse> {
    private IEnvironmentValidation listener;
    private String requestBody;
    private ValidationRequestHeaderModel requestHeader;
    private final String payloadMarker = "\"payload\"";
    private String headerJson;

    public EnvironmentValidationTask(String requestBody, IEnvironmentValidation listener) {
        this.listener = listener;
        this.requestBody = requestBody;

        if (null != this.requestBody && this.requestBody.contains("header") && this.requestBody.contains("payload")) {
            this.requestBody = this.requestBody.replaceAll("[\\t\\n\\r]", "");
            // Removes each whitespace run that has an even number of quotes after it, meaning
            // whitespace outside string values, so spaces inside values survive.
            this.requestBody = this.requestBody.replaceAll("\\s+(?=([^\"]*\"[^\"]*\")*[^\"]*$)", "");

            // For {"header":{...},"payload":{...}}, the index of payload sits just past the comma
            // and opening quote, so ending two characters earlier keeps {"header":{...}, and the
            // appended brace closes the root. This needs the first "payload" in the text to be the
            // key, with header before it.
            headerJson = this.requestBody.substring(0, this.requestBody.indexOf("payload") - 2);
            headerJson += "}";

            requestHeader = new ValidationRequestHeaderModel(headerJson);
        }
    }

    @Override
    protected APIResponse doInBackground(Void... params) {
        // no header read from the request: no access
        if (requestHeader == null || requestHeader.getHeader() == null) {
            return new APIResponse();
        }

        // Content-Type is XML because the body sent is the fixed XML request, not the JSON
        // received.
        HashMap<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("Authorization", requestHeader.getHeader().authorization);
        headerMap.put("Content-Type", "application/xml");
        headerMap.put("X-GP-Api-Key", requestHeader.getHeader().apiKey);
        headerMap.put("X-GP-Request-Id", requestHeader.getHeader().requestId);
        headerMap.put("X-GP-Source-App-Name", "mobile_sdk");
        headerMap.put("X-GP-Source-App-Version", "1.1");
        headerMap.put("X-GP-Version", "2018-11-14");
        headerMap.put("X-GP-Source-Spec-Version", "2018-11-21");
        headerMap.put("X-GP-Environment", requestHeader.getHeader().environment);
        headerMap.put("X-GP-HostedPayPage", String.valueOf(requestHeader.getHeader().hostedPayPage));

        if (requestHeader.getHeader().hostedPayPage) {
            headerMap.put("X-GP-Async-Response", "true");
        }
        Logger.logEvent(EnvironmentValidationTask.class.getSimpleName(), "Environment validation invoked", LogLevel.Info);
        return NetworkConnection.processRequest(resolveGatewayUrl(requestHeader.getHeader().environment), headerMap, "<GatewayRequest><SpecVersion>XWeb3.9</SpecVersion><POSType>MOBILE</POSType><TransactionType>PublicKeyRetrievalTransaction</TransactionType><PinCapabilities>TRUE</PinCapabilities><TrackCapabilities>BOTH</TrackCapabilities></GatewayRequest>");
    }

    /**
     * Also runs for the empty response returned when no header was parsed.
     */
    @Override
    protected void onPostExecute(APIResponse response) {
        Logger.logEvent(EnvironmentValidationTask.class.getSimpleName(), "Environment validation response received", LogLevel.Info);
        if (listener != null) {
            listener.onValidatingRequest(response);
        }
    }

    /**
     * Only dev and qa map to an endpoint; any other value gives an empty URL, and a null
     * environment throws NullPointerException from equals.
     */
    private String resolveGatewayUrl(String environment) {
        if (environment.equals(TransactionEnum.Environment.dev.toString())) {
            return "https://egw.pqa.payments.example/x-chargeweb.dll";
        } else if (environment.equals(TransactionEnum.Environment.qa.toString())) {
            return "https://egw.qa.payments.example/x-chargeweb.dll";
        } else {
            return "";
        }
    }
}
