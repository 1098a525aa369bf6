/*
 * Opens an okhttp websocket to the pay page results address of the request's environment and waits
 * for a single message. The request is sent with the request model's authorization and API key
 * plus the pay page's token, reference id and request id. Whichever of onMessage, onClosing or
 * onFailure comes first decides the outcome, and the finished flag lets only that one reach the
 * handler. setTransactionRequestModel has to be called before execute for the authorization and
 * API key headers to be sent.
 */
package com.telvofen.transactions.websocket;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.telvofen.logger.LogLevel;
import com.telvofen.logger.Logger;
import com.telvofen.transactions.gateway.APIResponse;
import com.telvofen.transactions.gateway.NetworkConnection;
import com.telvofen.transactions.jsonrequest.Header;
import com.telvofen.transactions.jsonrequest.TransactionRequestModel;
import com.telvofen.transactions.traci.TraciResult;
import com.telvofen.transactions.utils.EmvUtils;
import com.telvofen.transactions.web.TransactionEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Waits on the platform's websocket for the transaction made on the hosted pay page. The platform pushes the
 * finished transaction as one TRACI JSON message; it goes to the response handler on the main thread.
 * A broken connection ends in a Service Unavailable result.
 */
public class WebSocketCommunication extends WebSocketListener {

    private static final String logTag = "WebSocketCommunication";
    private TransactionRequestModel transactionRequestModel;
    private WebSocketRequest request;
    /**
     * For example, onMessage closes the socket; if onFailure follows, it finds the flag already
     * set and delivers nothing.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);

    public void setTransactionRequestModel(TransactionRequestModel transactionRequestModel) {
        this.transactionRequestModel = transactionRequestModel;
    }

    public void execute(WebSocketRequest pRequest) {
        request = pRequest;
        Request.Builder builder = new Request.Builder().url(NetworkConnection.resolveUrl(getUrl(pRequest.getEnvironment())));
        // With no request model or no header, the authorization and API key headers are left out
        // instead of being sent empty.
        Header header = transactionRequestModel != null ? transactionRequestModel.getHeader() : null;
        if (header != null) {
            addHeader(builder, TransactionEnum.JsonHeader.authorization, header.authorization);
            addHeader(builder, TransactionEnum.JsonHeader.apiKey, header.apiKey);
        }
        // addHeader skips null values, so a missing token or id simply omits that header.
        addHeader(builder, "X-GP-PlatformToken", pRequest.getToken());
        addHeader(builder, "X-GP-Reference-Id", pRequest.getReferenceID());
        addHeader(builder, TransactionEnum.JsonHeader.requestId, pRequest.getRequestID());
        addHeader(builder, TransactionEnum.JsonHeader.version, TransactionEnum.HeaderConstants.geminiPayPageAPIVersion);
        Logger.logEvent(logTag, "Waiting for the pay page transaction", LogLevel.Info);
        // A new client is made per call, and only its connect timeout is set.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(NetworkConnection.CONNECT_TIMEOUT, TimeUnit.MILLISECONDS).build();
        // Returns at once; okhttp later calls this listener on its own threads, which is why
        // deliver posts to the main looper.
        client.newWebSocket(builder.build(), this);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        Logger.logEvent(logTag, "Pay page transaction received", LogLevel.Info);
        TraciResult result;
        try {
            result = new Gson().fromJson(text, TraciResult.class);
            // Any exception while parsing or mapping, including a NullPointerException when the
            // text parses to nothing, leaves result null.
            result.setResultCode(EmvUtils.getResultCode(result, false));
        } catch (Exception e) {
            result = null;
        }
        // Closes with normal-closure code 1000 after the first message, because only one
        // transaction is awaited.
        webSocket.close(1000, null);
        // A message without a header, such as an error body of another shape, is treated like a
        // lost connection.
        if (result != null && result.header != null) {
            deliver(result);
        } else {
            deliver(unavailable());
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // The server began closing before any result; answer the close and report the default
        // error, which deliver drops if a result already went out.
        webSocket.close(1000, null);
        deliver(unavailable());
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        Logger.logEvent(logTag, "Pay page connection failed: " + t, LogLevel.Error);
        deliver(unavailable());
    }

    // The result of a pay page transaction that could not be followed to its end
    private TraciResult unavailable() {
        APIResponse apiResponse = new APIResponse();
        apiResponse.setResponseCode(TransactionEnum.DefaultError.statusCode);
        apiResponse.setResponseMessage(TransactionEnum.DefaultError.statusMessage);
        apiResponse.setErrorMessage(TransactionEnum.DefaultError.errorMessage);
        // request is always set here, because these callbacks only run after execute, so the error
        // carries the pay page's request id.
        return EmvUtils.mapToTraciResult(apiResponse, request.getRequestID(), false);
    }

    private void deliver(TraciResult result) {
        // compareAndSet flips the flag only once. With no handler, the call still marks the
        // request finished and the result is dropped.
        if (!finished.compareAndSet(false, true) || request.getResponseHandler() == null) {
            return;
        }
        // Wrapped in a one-element list, the shape onFinalResponseReceived takes.
        final List<TraciResult> results = new ArrayList<>();
        results.add(result);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                request.getResponseHandler().onFinalResponseReceived(results);
            }
        });
    }

    private static void addHeader(Request.Builder builder, String name, String value) {
        if (value != null) {
            builder.header(name, value);
        }
    }

    /**
     * Any other environment value, including null, gets the production host; for example, "qa"
     * gives the qa host followed by paypage/results.
     */
    private static String getUrl(String environment) {
        String url = "wss://processor.example/";
        if (TransactionEnum.Environment.dev.toString().equals(environment)) {
            url = "wss://dev.processor.example/";
        } else if (TransactionEnum.Environment.qa.toString().equals(environment)) {
            url = "wss://qa.processor.example/";
        } else if (TransactionEnum.Environment.pit.toString().equals(environment)) {
            url = "wss://pit.processor.example/";
        } else if (TransactionEnum.Environment.cert.toString().equals(environment)) {
            url = "wss://cert.processor.example/";
        }
        return url + "paypage/results";
    }
}
