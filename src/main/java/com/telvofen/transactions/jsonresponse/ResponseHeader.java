package com.telvofen.transactions.jsonresponse;

import com.google.gson.annotations.SerializedName;

/**
 * Header of an error response built by the SDK (same JSON names as TraciHeader).
 */
public class ResponseHeader {
    @SerializedName("Status-Code")
    public String statusCode;

    @SerializedName("Status-Message")
    public String statusMessage;

    @SerializedName("X-GP-Request-Id")
    public String requestId;
}
