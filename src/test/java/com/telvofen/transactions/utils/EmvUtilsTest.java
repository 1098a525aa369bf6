/*
 * Checks how EmvUtils turns gateway answers into ResultCode values, both from a TraciResult parsed
 * out of JSON and from raw APIResponse objects that mapToTraciResult converts using a request ID
 * and a boolean flag. The tests run under Robolectric.
 */
package com.telvofen.transactions.utils;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.telvofen.settings.ResultCode;
import com.telvofen.transactions.gateway.APIResponse;
import com.telvofen.transactions.traci.TraciResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmvUtilsTest {

    /**
     * Builds the JSON by string concatenation, so a status code or signature line that contains a
     * quote or backslash would break the parse. The false argument is passed to getResultCode
     * unchanged for every case.
     */
    private static ResultCode resultOf(String statusCode, String signatureLine) {
        return EmvUtils.getResultCode(new Gson().fromJson("{\"header\":{\"Status-Code\":\"" + statusCode + "\"},\"payload\":"
                + "{\"receipt\":{\"attributes\":{\"signature_line\":\"" + signatureLine + "\"}}}}", TraciResult.class), false);
    }

    @Test
    public void statusCodesMapToResultCodes() {
        assertEquals(ResultCode.APPROVED, resultOf("200", ""));
        // The signature line and the status both decide the result: 201 with "x____" is approved
        // with signature required.
        assertEquals(ResultCode.APPROVED_SIGNATURE_REQUIRED, resultOf("201", "x____"));
        // A signature line of one space gives the plain mismatch code for 473, while "x____" on
        // the next line adds the signature requirement.
        assertEquals(ResultCode.APPROVED_VALIDATION_MISMATCH, resultOf("473", " "));
        assertEquals(ResultCode.APPROVED_VALIDATION_MISMATCH_SIGNATURE_REQUIRED, resultOf("473", "x____"));
        assertEquals(ResultCode.PARTIALLY_APPROVED_VALIDATION_MISMATCH, resultOf("474", ""));
        assertEquals(ResultCode.PARTIALLY_APPROVED, resultOf("471", ""));
        assertEquals(ResultCode.DECLINED, resultOf("470", ""));
        assertEquals(ResultCode.DECLINED, resultOf("472", ""));
        // Only 500 maps to SERVER_UNREACHABLE; 503 is treated as an ordinary decline.
        assertEquals(ResultCode.SERVER_UNREACHABLE, resultOf("500", ""));
        assertEquals(ResultCode.DECLINED, resultOf("503", ""));
    }

    @Test
    public void refusedCallsAndReversalsAreDeclined() {
        APIResponse refused = new APIResponse();
        refused.setResponseCode(401);
        refused.setResponseMessage("Unauthorized");
        // The error body is JSON, so its code reaches payload.error.code while the HTTP status
        // becomes header.statusCode.
        refused.setErrorMessage("{\"error\":{\"code\":\"invalid_credentials\",\"message\":\"bad key\"}}");
        TraciResult result = EmvUtils.mapToTraciResult(refused, "REQ-1", false);
        assertEquals("401", result.header.statusCode);
        assertEquals("REQ-1", result.header.requestID);
        assertEquals("invalid_credentials", result.payload.error.code);
        assertEquals(ResultCode.DECLINED, result.getResultCode());

        APIResponse errorPage = new APIResponse();
        errorPage.setResponseCode(502);
        errorPage.setResponseMessage("Bad Gateway");
        // A body that is not JSON still yields a result carrying the HTTP status, and that result
        // reads as declined.
        errorPage.setErrorMessage("<html><body>Bad Gateway</body></html>");
        TraciResult failed = EmvUtils.mapToTraciResult(errorPage, "REQ-3", false);
        assertEquals("502", failed.header.statusCode);
        assertEquals(ResultCode.DECLINED, failed.getResultCode());

        APIResponse approved = new APIResponse();
        approved.setResponseCode(200);
        approved.setResponseBody("{\"header\":{\"Status-Code\":\"200\"},\"payload\":{\"sale_id\":\"000000100001\"}}");
        // With the third argument true, even an approved 200 body comes back as status 470, which
        // maps to DECLINED.
        TraciResult reversal = EmvUtils.mapToTraciResult(approved, "REQ-2", true);
        assertEquals("470", reversal.header.statusCode);
        assertEquals(ResultCode.DECLINED, reversal.getResultCode());

        APIResponse noBody = new APIResponse();
        noBody.setResponseCode(200);
        noBody.setResponseBody("");
        // An empty body with the flag set also gives 470.
        TraciResult emptyReversal = EmvUtils.mapToTraciResult(noBody, "REQ-4", true);
        assertEquals("470", emptyReversal.header.statusCode);
        assertEquals(ResultCode.DECLINED, emptyReversal.getResultCode());
    }
}
