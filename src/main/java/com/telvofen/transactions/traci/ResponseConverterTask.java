/*
 * Sends one transaction's XML body to a gateway endpoint on a background thread and returns the
 * mapped result to a callback on the main thread. doInBackground reads only the first TraciParams:
 * it builds the request headers, resolves the URL from the environment and transaction type, and
 * maps the APIResponse through EmvUtils. It times the network call with the shared static
 * DataHandler.interMediateTime. onPostExecute forwards the result to the converter only when both
 * are non-null.
 */
package com.telvofen.transactions.traci;

import android.os.AsyncTask;

import com.telvofen.logger.LogLevel;
import com.telvofen.logger.Logger;
import com.telvofen.transactions.TransactionType;
import com.telvofen.transactions.gateway.APIResponse;
import com.telvofen.transactions.gateway.NetworkConnection;
import com.telvofen.transactions.legacy.DataHandler;
import com.telvofen.transactions.utils.EmvUtils;
import com.telvofen.transactions.web.TransactionEnum;

import java.util.Date;
import java.util.HashMap;

public class ResponseConverterTask extends AsyncTask<TraciParams, Void, TraciResult> {

    private ResponseConverter.JsonConvert converter;
    private static final String logTag = "ResponseConverterTask";

    public ResponseConverterTask(ResponseConverter.JsonConvert converter) {
        this.converter = converter;
    }

    @Override
    protected TraciResult doInBackground(TraciParams... params) {

        // Header values come from params[0]. Any further TraciParams passed to execute are
        // ignored.
        HashMap<String, String> map = new HashMap<>();

        // add auth header
        map.put("Authorization", params[0].getAuthorization());
        map.put("Content-Type", "application/xml");
        map.put("X-GP-Api-Key", params[0].getApiKey());
        map.put("X-GP-Request-Id", params[0].getRequestId());
        map.put("X-GP-Source-App-Name", "mobile_sdk");
        map.put("X-GP-Source-App-Version", "1.1");
        map.put("X-GP-Version", "2018-11-08");
        // Resets the shared timestamp just before sending, so the elapsed time logged below covers
        // only this network round trip.
        DataHandler.interMediateTime = new Date();
        Logger.logEvent(logTag, "Traci Request Sent", LogLevel.Performance);
        TransactionType transactionType = params[0].getTransactionType();

        APIResponse apiResponse = NetworkConnection.processRequest(resolveEndpoint(params[0].getEnvironment(), transactionType), map, params[0].getXmlString());

        // Elapsed milliseconds are divided by 1000.0 and formatted to three decimals, so 1234 ms
        // is logged as "1.234".
        long timeDiff = new Date().getTime() - DataHandler.interMediateTime.getTime();
        Logger.logEvent(logTag, "Traci API Response Received:" + String.format("%.3f", timeDiff / 1000.0) + " seconds", LogLevel.Performance);
        // Resets the timestamp again so later steps that read it measure from the moment the
        // response arrived.
        DataHandler.interMediateTime = new Date();
        return EmvUtils.mapToTraciResult(apiResponse, params[0].getRequestId(), params[0].getInternalCreditVoid());

    }

    @Override
    protected void onPostExecute(TraciResult traciResult) {
        // If there is no callback or mapping produced null, nothing is delivered and the caller is
        // never notified.
        if (converter != null && traciResult != null) {
            converter.onJsonConversion(traciResult);
        }
    }

    /**
     * Matches the environment string against the enum constants' names with equals, so a null
     * environment throws NullPointerException. Any unmatched value falls through to the production
     * base URL.
     */
    private String resolveEndpoint(String environment, TransactionType transactionType) {
        String endpoint;
        if (environment.equals(TransactionEnum.Environment.dev.toString())){
            endpoint = "https://api.dev.paygateway.com/";
        }else if (environment.equals(TransactionEnum.Environment.qa.toString())){
            endpoint = "https://api.qa.paygateway.com/";
        }else if (environment.equals(TransactionEnum.Environment.pit.toString())){
            endpoint = "https://api.pit.paygateway.com/";
        }else if (environment.equals(TransactionEnum.Environment.cert.toString())){
            endpoint = "https://api.cert.paygateway.com/";
        }else{
            endpoint = "https://api.paygateway.com/";
        }

        // Appends the transaction-type path to the chosen base. Switching on a null
        // transactionType throws NullPointerException.
        switch (transactionType) {
            case CREATE_AUTH:
                endpoint += "traci/sources/egw/targets/mobile_sdk/transaction_types/createAuth";
                break;
            case CAPTURE_AUTH:
                endpoint += "traci/sources/egw/targets/mobile_sdk/transaction_types/captureAuth";
                break;
            case VOID_SALE:
                endpoint += "traci/sources/egw/targets/mobile_sdk/transaction_types/voidSale";
                break;
            case VOID_AUTH:
                endpoint += "traci/sources/egw/targets/mobile_sdk/transaction_types/voidAuth";
                break;
            case VOID_CAPTURE:
                endpoint += "traci/sources/egw/targets/mobile_sdk/transaction_types/voidCapture";
                break;
            case VOID_RETURN:
                endpoint += "traci/sources/egw/targets/mobile_sdk/transaction_types/voidReturn";
                break;
            case UPDATE_SALE:
                endpoint += "traci/sources/egw/targets/mobile_sdk/transaction_types/updateSale";
                break;
            case UPDATE_AUTH:
                endpoint += "traci/sources/egw/targets/mobile_sdk/transaction_types/updateAuth";
                break;
            case UPDATE_CAPTURE:
                endpoint += "traci/sources/egw/targets/mobile_sdk/transaction_types/updateCapture";
                break;
            case RETURN_SALE:
                endpoint += "traci/sources/egw/targets/mobile_sdk/transaction_types/returnSale";
                break;
            case RETURN_CAPTURE:
                endpoint += "traci/sources/egw/targets/mobile_sdk/transaction_types/returnCapture";
                break;
            // CREATE_SALE shares the default branch, so any type without its own case is sent to
            // the createSale path.
            case CREATE_SALE:
            default:
                endpoint += "traci/sources/egw/targets/mobile_sdk/transaction_types/createSale";
                break;
        }

        return endpoint;
    }
}
