/*
 * Wraps a parsed response: Gson fills header and payload from JSON, while the raw response text
 * and both codes are set through setters.
 */
package com.telvofen.transactions.traci;

import com.google.gson.annotations.SerializedName;
import com.telvofen.settings.ResultCode;

public class TraciResult {

    public ResultCode getResultCode() {
        return resultCode;
    }

    public void setResultCode(ResultCode resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Marked transient, so Gson neither reads nor writes it; resultCode and responseCode come only
     * from their setters.
     */
    private transient ResultCode resultCode;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    private transient int responseCode;

    public String getJsonResponse() {
        return jsonResponse;
    }

    public void setJsonResponse(String jsonResponse) {
        this.jsonResponse = jsonResponse;
    }

    private String jsonResponse;

    @SerializedName("header")
    public TraciHeader header;

    @SerializedName("payload")
    public TraciPayload payload;

}
