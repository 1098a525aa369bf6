/*
 * Static helpers for a payment flow: string checks, hex and number parsing, time formatting,
 * masking and padding, and turning gateway replies into TraciResult objects with a ResultCode. The
 * main path is mapToTraciResult. It parses or builds a TraciResult from an APIResponse, derives
 * the ResultCode through getResultCode from the header status and the receipt signature line, then
 * lets applyDeclinedStatus overwrite the header when the caller has already declined. No state is
 * kept between calls.
 */
package com.telvofen.transactions.utils;

import com.google.gson.Gson;
import com.telvofen.settings.ResultCode;
import com.telvofen.transactions.gateway.APIResponse;
import com.telvofen.transactions.jsonresponse.ResponseError;
import com.telvofen.transactions.jsonresponse.ResponseHeader;
import com.telvofen.transactions.jsonresponse.ResponsePayload;
import com.telvofen.transactions.traci.TraciHeader;
import com.telvofen.transactions.traci.TraciResult;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class EmvUtils {

    /**
     * Returns true for null, "" or text that trims to nothing, such as " \t".
     */
    public static boolean isStringNullOrEmpty(String data) {
        return !(data != null
                && !data.isEmpty()
                && !data.trim().equals(""));
    }

    /**
     * Turns each pair of hex digits into one char, so "414243" becomes "ABC". An odd length or a
     * non-hex pair makes substring or parseInt throw, and the input is then returned unchanged.
     */
    public static String getPrintableValue(String hex) {
        if (isStringNullOrEmpty(hex))
            return "";

        String result = "";
        try {
            StringBuilder output = new StringBuilder();

            for (int i = 0; i < hex.length(); i += 2) {
                String str = hex.substring(i, i + 2);
                output.append((char) Integer.parseInt(str, 16));
            }

            result = output.toString();
        } catch (Exception e) {
            result = hex;
        }

        return result;
    }

    /**
     * Null, blank or rejected text gives 0.0, so a bad value looks like a real zero: "12.50" gives
     * 12.5 and "abc" gives 0.0.
     */
    public static double parseDouble(String doubleStr) {
        double value = 0.0;
        if (!isStringNullOrEmpty(doubleStr) && isValidDoubleFormat(doubleStr)) {
            value = Double.valueOf(doubleStr);
        }

        return value;
    }

    public static boolean isValidDoubleFormat(String value) {
        String Digits     = "(\\p{Digit}+)";
        String HexDigits  = "(\\p{XDigit}+)";
        // an exponent is 'e' or 'E' followed by an optionally
        // signed decimal integer.
        String Exp        = "[eE][+-]?"+Digits;
        // Pattern.matches needs the whole string to fit, so "NaN", "2.5f" and "0x1p3" pass, as do
        // control or space characters at either end, while "1,5" fails.
        String fpRegex    =
                ("[\\x00-\\x20]*"+  // Optional leading "whitespace"
                        "[+-]?" + // Optional sign character
                        "(NaN|" + // "NaN" string
                        "Infinity|" +   // "Infinity" string

                        // A decimal floating-point string representing a finite positive
                        // number without a leading sign has at most five basic pieces:
                        // Digits . Digits ExponentPart FloatTypeSuffix
                        //
                        // Since this method allows integer-only strings as input
                        // in addition to strings of floating-point literals, the
                        // two sub-patterns below are simplifications of the
                        // floating-point literal grammar.

                        // Digits ._opt Digits_opt ExponentPart_opt FloatTypeSuffix_opt
                        "((("+Digits+"(\\.)?("+Digits+"?)("+Exp+")?)|"+

                        // . Digits ExponentPart_opt FloatTypeSuffix_opt
                        "(\\.("+Digits+")("+Exp+")?)|"+

                        // hexadecimal strings
                        "((" +
                        // 0[xX] HexDigits ._opt BinaryExponent FloatTypeSuffix_opt
                        "(0[xX]" + HexDigits + "(\\.)?)|" +

                        // 0[xX] HexDigits_opt . HexDigits BinaryExponent FloatTypeSuffix_opt
                        "(0[xX]" + HexDigits + "?(\\.)" + HexDigits + ")" +

                        ")[pP][+-]?" + Digits + "))" +
                        "[fFdD]?))" +
                        "[\\x00-\\x20]*");// Optional trailing "whitespace"

        if (Pattern.matches(fpRegex, value))
            return true;
        else {
            // Not anything similar to a floating-point number
            return false;
        }
    }

    public static String getCurrentDateTime(String timeZoneString, String dateTimeFormat){
        // TimeZone.getTimeZone falls back to GMT for an unknown id, while an invalid pattern makes
        // the SimpleDateFormat constructor throw IllegalArgumentException.
        TimeZone tz = TimeZone.getTimeZone(timeZoneString);
        long millis = System.currentTimeMillis();
        java.util.Date date = new java.util.Date(millis);
        SimpleDateFormat formatter;
        formatter = new SimpleDateFormat(dateTimeFormat);
        formatter.setTimeZone(tz);
        return formatter.format(date);
    }

    public static String getMaskedAccNum(String number) {
        String maskedString = null;
        // Each word character with at least four more word characters right after it becomes X, so
        // "4111111111111111" gives "XXXXXXXXXXXX1111". Four or fewer characters stay as they are.
        if(number != null)
            maskedString = number.replaceAll("\\w(?=\\w{4})", "X");
        return  maskedString;
    }

    /**
     * a small method to return a centered string
     */
    public static String centerString(String text, int len){
        // Right-aligns in text length plus half the spare room, then left-justifies to len. "abc"
        // in 10 gives three spaces, "abc", four spaces, so an odd remainder goes right. Longer
        // text is not cut.
        int lentoadd = len - text.length();
        String out = String.format("%" + (text.length() + lentoadd/2) + "s", text);
        out = String.format("%-" +len +"s", out);

        return out;
    }

    public static int getFormatSize(String formatString, int maxLength, String toString) {
        int count = 0;
        // With "abc" and "xy", maxLength 10 gives 10 - 3 + 2 = 9, while maxLength 3 or less gives
        // 3 + 2 = 5. A null string or non-positive maxLength gives 0.
        if (formatString != null && toString != null && maxLength > 0) {
            int length = formatString.length();
            if (maxLength > length)
                count = maxLength - length + toString.length();
            else
                count = length + toString.length();
        }
        return count;
    }

    public static ResultCode getResultCode(TraciResult traciResult, Boolean declined){
        // The declined flag wins before traciResult is read at all.
        if(declined) {
            return ResultCode.DECLINED;
        }
        Boolean hasSignatureRequired = false;
        String statusCode = "-1";
        try {
            // Any null along the receipt path lands in the catch and leaves the flag false. A
            // missing header likewise leaves statusCode at "-1".
            hasSignatureRequired =  ( traciResult.payload.receipt.attributes.signatureLine.length() > 0  &&
                    !traciResult.payload.receipt.attributes.signatureLine.trim().equals("") );
        }catch (Exception exc){
           exc.printStackTrace();
        }
        try {
            statusCode =  traciResult.header.statusCode;
        }catch (Exception exc){}
        // String.valueOf turns a null statusCode into "null", so the switch cannot throw; that and
        // "-1" fall through to DECLINED. For example "473" with a non-blank signature line gives
        // APPROVED_VALIDATION_MISMATCH_SIGNATURE_REQUIRED.
        switch(String.valueOf(statusCode)){
            case "200": case "201":
                return hasSignatureRequired ? ResultCode.APPROVED_SIGNATURE_REQUIRED : ResultCode.APPROVED;
            case "473":
                return hasSignatureRequired ? ResultCode.APPROVED_VALIDATION_MISMATCH_SIGNATURE_REQUIRED : ResultCode.APPROVED_VALIDATION_MISMATCH;
            case "474":
                return ResultCode.PARTIALLY_APPROVED_VALIDATION_MISMATCH;
            case "471":
                return ResultCode.PARTIALLY_APPROVED;
            case "470":
            case "472":
                return ResultCode.DECLINED;
            case "500":
                return ResultCode.SERVER_UNREACHABLE;
        }
        return ResultCode.DECLINED;
    }

    /**
     * Only the first two entries are used. The second is returned, taking the first one's card
     * token when it has none, and this writes into the caller's object. If either lacks a payload
     * or card, the first is returned. An empty list throws from get(0).
     */
    public static String combineResponses(List<TraciResult> resultList){
        String newResponse = "";
        Gson gson = new Gson();
        if (resultList.size() > 1){
            TraciResult firstResult = resultList.get(0);
            TraciResult secondResult = resultList.get(1);
            try {
                if (firstResult.payload.card.token != null
                        && secondResult.payload.card.token == null){
                    secondResult.payload.card.token = firstResult.payload.card.token;
                }
                newResponse = gson.toJson(secondResult);
            } catch (Exception e) {
                e.printStackTrace();
                newResponse = gson.toJson(resultList.get(0));
            }
        }else {
            newResponse = gson.toJson(resultList.get(0));
        }
        return newResponse;
    }

    /**
     * Maps the APIResponse into a TraciResult model
     */
    public static TraciResult mapToTraciResult(APIResponse response, String requestId, Boolean declined){
        TraciResult result = new TraciResult();
        Gson gson = new Gson();
        if (response != null) {
            if (response.isSuccess()) {
                if (!isStringNullOrEmpty(response.getResponseBody())) {
                    result = gson.fromJson(response.getResponseBody(), TraciResult.class);
                }
            } else {
                ResponseError errorResponse = new ResponseError();
                ResponseHeader header = new ResponseHeader();
                // The HTTP code becomes the status, so 500 becomes "500", which getResultCode maps
                // to SERVER_UNREACHABLE.
                header.statusCode = String.valueOf(response.getResponseCode());
                header.statusMessage = response.getResponseMessage();
                header.requestId = requestId;
                errorResponse.setHeader(header);

                try {
                    ResponsePayload payload = gson.fromJson(response.getErrorMessage(), ResponsePayload.class);
                    errorResponse.setPayload(payload);
                } catch (Exception exc) {
                    // an error body that is not JSON (an error page): the status alone goes back
                }

                // The JSON round trip carries over only those fields whose JSON names match
                // between ResponseError and TraciResult.
                String errorResponseString = gson.toJson(errorResponse);
                result = gson.fromJson(errorResponseString, TraciResult.class);
            }
            result.setResponseCode(response.getResponseCode());
        }

        // The code is derived before applyDeclinedStatus runs. A declined call thus gets DECLINED
        // from the flag itself, and its header is then made to match with 470.
        result.setResultCode(getResultCode(result, declined));
        applyDeclinedStatus(result, declined);

        return result;
    }

    // Update response header codes and status description.
    // If the status is "Declined" after validation.
    private static void applyDeclinedStatus(TraciResult traciResult, Boolean declined) {
        if (declined) {
            // A header is created when absent so the 470 status always has a place to go.
            if (traciResult.header == null) {
                traciResult.header = new TraciHeader();
            }
            traciResult.header.statusCode = "470";
            traciResult.header.statusMessage = "Declined";
        }
    }
}
