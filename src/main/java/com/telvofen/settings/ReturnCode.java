/*
 * Gives each immediate return of an SDK method a code and a fixed message. It is kept apart from
 * ResultCode, which describes process outcomes rather than call results.
 */
package com.telvofen.settings;

/**
 * The Enum ReturnCode.
 * <br>Base returns for SDK methods
 */
public enum ReturnCode {
    CALLBACK_NOT_REGISTERED("Callback not Registered."),
    /**
     * The message states the cause, a transaction in progress, rather than the failure itself.
     */
    CANCEL_FAILED("Transaction is in progress."),
    CARDREADER_NOT_SUPPORTED("Missing field: CardReader Not Supported."),
    INVALID_PARAMS("Invalid Parameters."),
    INVALID_REQUEST("Invalid JSON request"),
    NO_TRANSACTION_IS_IN_PROGRESS("No Transaction is in progress."),
    SCANNING_NOT_IN_PROGRESS("Failed: Scanning not in progress."),
    SUCCESS("Success");

    private final String message;
    
    ReturnCode(String message) {
        this.message = message;
    }
    
    public String description() {
        return message;
    }
}
