/*
 * Holds the outcome of a request validation (platform token, reference and request ids, a message
 * and a pay page URL) as plain mutable fields, with success judged from the token alone.
 */
package com.telvofen.transactions.validation;

public class ValidationResult {
    private String platformToken;
    private String referenceId;
    private String requestId;
    private String message;
    private String payPageURL;

    public String getPlatformToken() {
        return platformToken;
    }

    public void setPlatformToken(String platformToken) {
        this.platformToken = platformToken;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Only the platform token counts: a token of "" with a message and reference id set still
     * returns false, and any non-empty token returns true.
     */
    public boolean isSuccess() {
        return this.platformToken != null && !this.platformToken.isEmpty();
    }

    public String getPayPageURL() {
        return payPageURL;
    }

    public void setPayPageURL(String payPageURL) {
        this.payPageURL = payPageURL;
    }
}
