package com.telvofen.transactions.jsonresponse;

import com.google.gson.annotations.SerializedName;
import com.telvofen.transactions.traci.TraciPayload;

/**
 * Payload of an error response: the error body the server sent, in the shape of a TRACI payload's error.
 */
public class ResponsePayload {

    @SerializedName("error")
    public TraciPayload.Error error;
}
