package com.telvofen.transactions.websocket;

import com.telvofen.transactions.IResponseHandler;

/**
 * What the hosted pay page websocket needs: the platform token, reference and request ids of the pay page,
 * the environment, and the handler that receives the finished transaction.
 */
public class WebSocketRequest {
    private String token;
    private String referenceID;
    private String requestID;
    private String environment;
    private IResponseHandler responseHandler;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getReferenceID() {
        return referenceID;
    }

    public void setReferenceID(String referenceID) {
        this.referenceID = referenceID;
    }

    public String getRequestID() {
        return requestID;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public IResponseHandler getResponseHandler() {
        return responseHandler;
    }

    public void setResponseHandler(IResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }
}
