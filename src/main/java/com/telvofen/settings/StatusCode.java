/*
 * Holds status codes as String constants, so comparisons must use equals rather than ==. Most are
 * standard HTTP statuses, for example 200, 401, 404, 429 and 500. Others, such as 470 to 474 and
 * 1000, fall outside the standard HTTP set.
 */
package com.telvofen.settings;

/**
 * The Class StatusCode.
 */
public class StatusCode {
    /**
     * Two constants carry an approval name, so an approval check has to accept both "200" and
     * "201".
     */
    public static final String Approved1 = "200";
    public static final String Approved2 = "201";
    public static final String ApprovedSignatureRequired = "202";
    public static final String AuthenticationError = "401";
    public static final String InvalidReferenceError = "400";
    public static final String InvalidReferenceErrorForbidden = "403";
    public static final String ServiceUnavailable = "503";
    public static final String ResourceNotFound = "404";
    public static final String TooManyRequests = "429";
    public static final String Declined = "470";
    public static final String PartialApproval = "471";
    public static final String CallIssuer = "472";
    public static final String ApprovedValidationMismatch = "473";
    public static final String PartialApprovalValidationMismatch = "474";
    public static final String ApprovedValidationMismatchSignatureRequired = "1000";
    /**
     * This value contains a space and letters, so it cannot be parsed as an integer like the
     * others.
     */
    public static final String UnableToGoOnline = "5A 33";
    public static final String ServerError = "500";
}
