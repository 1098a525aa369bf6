/*
 * Maps each outcome of an SDK process to a fixed, human-readable message returned by
 * description(). The codes cover transaction results (approvals, declines, cancellation), card
 * reader prompts and battery warnings, connection and scan progress, and request or server errors.
 * Each constant stores its text once in the final message field, so the wording cannot change at
 * runtime.
 */
package com.telvofen.settings;

/**
 * The Enum ResultCode.
 * Base results for SDK process
 */
public enum ResultCode {
    /**
     * Constants are listed roughly alphabetically at first, but later entries such as
     * SERVER_UNREACHABLE and HOSTED_PAY_PAGE_URL break the order, so ordinal() gives no meaningful
     * ranking.
     */
    AIDSELECTIONTIMEOUT("AID Selection Timeout."),
    /**
     * The four approval variants combine two flags, validation mismatch and signature required.
     * Callers deciding whether money was taken must treat all of them, plus both
     * PARTIALLY_APPROVED variants, as successful.
     */
    APPROVED("Transaction approved."),
    APPROVED_VALIDATION_MISMATCH_SIGNATURE_REQUIRED("Transaction approved. Validation Mismatch. Signature Required"),
    APPROVED_VALIDATION_MISMATCH("Transaction approved. Validation Mismatch."),
    APPROVED_SIGNATURE_REQUIRED("Transaction approved.Signature Required."),
    BAD_SWIPE("Bad Swipe. Card reader is Ready:Please Insert or Swipe a card."),
    BLUETOOTH_OFF("Bluetooth not Enabled:Please enable bluetooth to continue."),
    CALL_ISSUER("A Voice Authorization is requested."),
    CANCELLED("Transaction Cancelled."),
    CARD_BLOCKED("Declined.Card Blocked."),
    CARD_REMOVED("Declined.Card Removed."),
    CARD_INSERT_REQUIRED("Card Insert Required. Card reader is Ready: Please Insert or Swipe a card."),
    CARD_READ_FAILED("Card Read Failed. Card Reader is Ready: Please Insert or Swipe a card."),
    CARDREAD_TIMEOUT("Card Reader Connection Timeout: The connection to the card reader timed out. Please try again."),
    CONNECTING("Attempting to Connect to Card Reader."),
    CONNECTION_TIMEOUT("Card reader Not Found: Please ensure your card reader is turned on and within range, then try Again."),
    CRITICAL_LOW_BATTERY("Battery Critically Low:Card reader must be charged to process transactions."),
    DECLINED("Transaction declined."),
    DEVICE_REQUIRED("Device is required for the transaction."),
    SERVER_UNREACHABLE("Server Unreachable."),
    TIMEOUT("Timeout."),
    /**
     * ReturnCode also has a constant named INVALID_REQUEST, with slightly different capitalization
     * in its text. The name alone does not say which enum a value came from.
     */
    INVALID_REQUEST("Invalid JSON Request"),
    LOCATION_PERMISSION_NEEDED("Location Permission Needed:Location permission needs to be enabled for Bluetooth Low Energy Scanning."),
    /**
     * The low-battery prompts mirror the READY_TO_* prompts below: swipe only; insert or swipe;
     * insert, swipe or tap. Each adds a request to charge the reader.
     */
    LOW_BATTERY_READY_TO_SWIPE("Card reader is Ready: Please charge this card reader. Swipe a card to continue."),
    LOW_BATTERY_READY_TO_INSERT_SWIPE("Card reader is Ready: Please charge this card reader. Insert or Swipe a card to continue."),
    LOW_BATTERY_READY_TO_INSERT_SWIPE_TAP("Card reader is Ready: Please charge this card reader. Insert, Swipe or Tap a card to continue."),
    OFFLINE_DECLINED("Offline Declined. Unable to go online."),
    PARTIALLY_APPROVED("Partially Approved."),
    PARTIALLY_APPROVED_VALIDATION_MISMATCH("Partially Approved. Validation Mismatch"),
    HOSTED_PAY_PAGE_URL("Hosted Pay Page Url."),
    PROCESSING("Processing. Please wait"),
    READY_TO_SWIPE("Device is ready: Please Swipe the a card."),
    READY_TO_INSERT_SWIPE("Device is ready: Please Insert or Swipe a card."),
    READY_TO_INSERT_SWIPE_TAP("Device is ready: Please Insert, Swipe or Tap a card."),
    /**
     * The scan states run from SCANNING to one of SCAN_COMPLETED, SCAN_STOPPED or SCAN_TIMEOUT.
     */
    SCANNING("Please wait:Scanning for card readers."),
    SCAN_COMPLETED("Success:Scan completed."),
    SCAN_STOPPED("Cancelled:Scan for devices is cancelled."),
    SCAN_TIMEOUT("Bluetooth Device Not Found:Please ensure your card reader is turned on and within range, then try again."),
    TEST_SUCCESS("Success."),
    UNKNOWN("Unknown");

    /**
     * The message text is the only data a constant carries. Many messages pair a short heading and
     * an instruction around a colon, with inconsistent spacing, so splitting on ":" must trim.
     */
    private final String message;
    
    ResultCode(String message) {
        this.message = message;
    }
    
    public String description() {
        return message;
    }
}
