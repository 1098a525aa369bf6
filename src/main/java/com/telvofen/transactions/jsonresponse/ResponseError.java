package com.telvofen.transactions.jsonresponse;

import com.google.gson.annotations.SerializedName;

/**
 * Error response in the TRACI shape: a header with the HTTP status and the server's error as payload.
 */
public class ResponseError {
    @SerializedName("header")
    private ResponseHeader header;

    @SerializedName("payload")
    private ResponsePayload payload;

    public void setHeader(ResponseHeader header) {
        this.header = header;
    }

    public void setPayload(ResponsePayload payload) {
        this.payload = payload;
    }
}
