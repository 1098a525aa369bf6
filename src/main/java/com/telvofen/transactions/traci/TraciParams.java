/*
 * Carries the settings and identifiers for one request in a mutable bean with no logic:
 * environment, credentials, request and source-app identifiers, transaction and reference ids, a
 * transaction type, a result code, a content type, an XML body and an internal-credit-void flag.
 * Each getter returns exactly what its matching setter last stored, and every field stays null
 * until set, with nothing validated, derived or defaulted along the way.
 */
package com.telvofen.transactions.traci;

import com.telvofen.settings.ResultCode;
import com.telvofen.transactions.TransactionType;

public class TraciParams {
    private String environment;
    private String authorization;
    private String apiKey;
    private String requestId;
    private String version;
    private String sourceAppName;
    private String sourceAppVersion;
    private String transactionId;
    private String referenceId;
    /**
     * Uses the shared com.telvofen.transactions.TransactionType, not the value/label class of the
     * same simple name nested in TraciPayload's labeled receipt attributes.
     */
    private TransactionType transactionType;
    /**
     * Same ResultCode type that TraciResult carries, but nothing here links the two objects.
     */
    private ResultCode resultCode;
    private String contentType;
    /**
     * Kept as one raw string; no XML parsing, escaping or checking happens in this class.
     */
    private String xmlString;
    /**
     * Boxed Boolean, so it has three states: null when never set, plus true and false; unboxing it
     * straight into a boolean while it is null throws NullPointerException.
     */
    private Boolean internalCreditVoid;

    public Boolean getInternalCreditVoid() {
        return internalCreditVoid;
    }

    /**
     * The parameter is named internalCredit but it is stored in internalCreditVoid; passing null
     * returns the flag to its unset state.
     */
    public void setInternalCreditVoid(Boolean internalCredit) {
        this.internalCreditVoid = internalCredit;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public void setResultCode(ResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSourceAppName() {
        return sourceAppName;
    }

    public void setSourceAppName(String sourceAppName) {
        this.sourceAppName = sourceAppName;
    }

    public String getSourceAppVersion() {
        return sourceAppVersion;
    }

    public void setSourceAppVersion(String sourceAppVersion) {
        this.sourceAppVersion = sourceAppVersion;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getXmlString() {
        return xmlString;
    }

    public void setXmlString(String xmlString) {
        this.xmlString = xmlString;
    }
}
