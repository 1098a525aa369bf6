/*
 * Runs one gateway call off the main thread. doInBackground picks the endpoint for the given
 * environment name, takes the transaction XML from DataHandler and posts it through
 * NetworkConnection. onPostExecute then hands the resulting string to the listener on the UI
 * thread. The listener is fixed in the constructor and may be null, in which case the response is
 * only logged.
 */
package com.telvofen.transactions.gateway;

import android.os.AsyncTask;

import com.telvofen.logger.LogLevel;
import com.telvofen.logger.Logger;
import com.telvofen.transactions.legacy.DataHandler;
import com.telvofen.transactions.web.TransactionEnum;

public class GatewayRequestTask extends AsyncTask<String, Void, String> {

    private GatewayRequest.GatewayResponse responseListener;
    private String logTag = GatewayRequestTask.class.getSimpleName();
    
    public GatewayRequestTask(GatewayRequest.GatewayResponse responseListener) {
        this.responseListener = responseListener;
    }

    @Override
    protected String doInBackground(String... environments) {
        // Only the first argument is read, so execute must be given at least one environment or
        // this indexing throws.
        String url = getUrl(environments[0]);
        String transactionXML = DataHandler.getTransactionXml();
        Logger.logEvent(logTag, url, LogLevel.Info);
        // The string variant of processRequest reports failures as text starting with "Error:"
        // rather than throwing, so the listener gets either the gateway body or such a message.
        return NetworkConnection.processRequest(transactionXML, url);
    }

    @Override
    protected void onPostExecute(String result) {
        Logger.logEvent(logTag, "response: " + result, LogLevel.Info);
        if (responseListener != null) {
            responseListener.onGatewayResponse(result);
        }
    }

    /**
     * Compares the name with each enum constant's toString; null, an unknown name such as
     * "staging", or "prod" all keep the production default, while "qa" selects the QA endpoint.
     */
    protected static String getUrl(String environment) {
        String url = "https://prod.gateway.example/process";
        if (environment != null) {
            if (environment.equals(TransactionEnum.Environment.dev.toString())) {
                url = "https://dev.gateway.example/process";
            } else if (environment.equals(TransactionEnum.Environment.qa.toString())) {
                url = "https://qa.gateway.example/process";
            } else if (environment.equals(TransactionEnum.Environment.pit.toString())) {
                url = "https://pit.gateway.example/process";
            } else if (environment.equals(TransactionEnum.Environment.cert.toString())) {
                url = "https://cert.gateway.example/process";
            } else if (environment.equals(TransactionEnum.Environment.prod.toString())) {

            }
        }
        return url;
    }
}
