/*
 * Holds the outcome of one HTTP call: status code and message, header map, body text and an error
 * message, each set separately through setters. isSuccess decides success from the status code
 * alone, without reading the body or the error message.
 */
package com.telvofen.transactions.gateway;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class APIResponse {
    private int responseCode;
    private String responseMessage;
    private Map<String, List<String>> header;
    private String responseBody;
    private String errorMessage;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public Map<String, List<String>> getHeader() {
        return header;
    }

    public void setHeader(Map<String, List<String>> header) {
        this.header = header;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        // Only 200 and 201 count as success. For example, 204 or any 3xx code returns false even
        // when a body is present, and a freshly constructed instance has code 0, so it also
        // returns false.
        return (getResponseCode() == HttpURLConnection.HTTP_OK) || (getResponseCode() == HttpURLConnection.HTTP_CREATED);
    }
}
