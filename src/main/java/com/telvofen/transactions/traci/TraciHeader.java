/*
 * Holds header values from a gateway response; Gson fills each field from the JSON key named in
 * its annotation.
 */
package com.telvofen.transactions.traci;

import com.google.gson.annotations.SerializedName;

public class TraciHeader {
    @SerializedName("X-GP-PlatformToken")
    public String platformToken;

    @SerializedName("X-GP-Request-Id")
    public String requestID;

    @SerializedName("Status-Code")
    public String statusCode;

    @SerializedName("Status-Message")
    public String statusMessage;
}
