/*
 * Translates transaction enums into wire strings through one overloaded getXWebTypeString per enum
 * type. Transaction types, duplicate modes and partial-approval flags are looked up by ordinal in
 * parallel arrays, so each array must track its enum's order. Track capabilities reuse the
 * constant name, countries and currencies choose between two numeric codes, and void reasons go
 * through a switch. All methods are static and read the arrays without changing them, so calls
 * need no setup or order.
 */
package com.telvofen.transactions.web;

import com.telvofen.transactions.web.TransactionEnum.Countries;
import com.telvofen.transactions.web.TransactionEnum.Currencies;
import com.telvofen.transactions.web.TransactionEnum.XWebDuplicateMode;
import com.telvofen.transactions.web.TransactionEnum.XWebEnablePartialApprovals;
import com.telvofen.transactions.web.TransactionEnum.XWebTrackCapabilities;
import com.telvofen.transactions.web.TransactionEnum.XWebTranType;
import com.telvofen.transactions.web.TransactionEnum.XWebVoidReasonCode;

public class XWebTypeStrings {

    // Indexed by XWebTranType ordinal
    private static String[] transactionTypeNames = {"CreditSaleTransaction", "CreditAuthTransaction",
            "CreditCaptureTransaction", "CreditVoidTransaction", "CreditReturnTransaction",
            "CreditUpdateTransaction", "DebitSaleTransaction", "DebitReturnTransaction", "DebitVoidTransaction",
            "EBTSaleTransaction", "EBTReturnTransaction", "EBTVoucherClearTransaction",
            "BatchRequestTransaction", "AliasCreateTransaction", "AliasUpdateTransaction",
            "AliasLookupTransaction", "AliasDeleteTransaction", "RecurringCreateTransaction",
            "RecurringUpdateTransaction", "RecurringLookupTransaction", "RecurringCancelTransaction",
            "RecurringPaymentsReportTransaction", "PublicKeyRetrievalTransaction", "DebitKeyChangeTransaction", "BatchRequestTransaction",
            "EMVCAKeyRetrievalTransaction","DebitUpdateTransaction","OfflineHealthAuditTransaction",
            "GatewayHealthCheckTransaction","BINLookupTransaction", "TransactionStatusUpdate", "CheckSaleTransaction",
            "CheckCreditTransaction", "CheckVerificationTransaction", "CheckAliasCreateTransaction", "CheckAliasDeleteTransaction",
            "CheckAliasLookupTransaction", "Unknown"};

    private static String[] industryNames = {"RETAIL", "RESTAURANT", "ECOMMERCE", "MOTO", "PETROLEUM"};

    private static String[] duplicateModeNames = {"CHECKING_ON", "CHECKING_OFF"};

    /**
     * Index 0 matches Enable and index 1 matches Disable, so the wire values are booleans rather
     * than the enum names.
     */
    private static String[] partialApprovalNames = {"TRUE", "FALSE"};

    /**
     * A null argument throws NullPointerException from ordinal(). BatchRequestTransaction (ordinal
     * 12) and BatchTransaction (ordinal 24) both resolve to "BatchRequestTransaction".
     */
    public static String getXWebTypeString(XWebTranType transactionType) {
        return transactionTypeNames[transactionType.ordinal()];
    }

    public static String getXWebTypeString(XWebTrackCapabilities trackCapability) {

        // Relies on the default enum toString, which returns the name. toUpperCase() uses the
        // default locale and leaves these names unchanged, e.g. BOTH gives "BOTH".
        return trackCapability.toString().toUpperCase();
    }

    public static String getXWebTypeString(Countries country) //ISO 3166-1 numeric-3

    {
        // A null country is not equal to Canada, so it also gets "840".
        if(country == (Countries.Canada)) {
            return "124";
        }
        else {
            return "840";
        }
    }

    public static String getXWebTypeString(Currencies currency) //ISO 4217 numeric-3

    {
        // Only CAD returns "124", so USD, null and any other constant return "840".
        if(currency == (Currencies.CAD)) {
            return "124";
        }
        else {
            return "840";
        }

    }

    public static String getXWebTypeString(XWebDuplicateMode duplicateMode)
    {
        return duplicateModeNames[duplicateMode.ordinal()];
    }

    public static String getXWebTypeString(XWebEnablePartialApprovals partialApprovals) {

        return partialApprovalNames[partialApprovals.ordinal()];
    }

    public static String getXWebTypeString(XWebVoidReasonCode voidReasonCode) {

        String reasonCodeString;

        // Switching on null throws NullPointerException before any case runs. All three
        // customer-canceled reasons share "4000", and Unknown reaches the default branch.
        switch(voidReasonCode) {

            case CreditPurchaseErrorAtTerminalReversal:
                reasonCodeString = "4002";
                break;

            case CreditPurchaseCustomerCanceled:
                reasonCodeString = "4000";
                break;

            case CreditTimeout:
                reasonCodeString = "4021";
                break;

            case DebitCardErrorAtTerminalReversal:
                reasonCodeString = "4002";
                break;

            case DebitPurchaseCustomerCanceled:
                reasonCodeString = "4000";
                break;

            case DebitTimeout:
                reasonCodeString = "4021";
                break;

            case DebitCardConcentrator:
                reasonCodeString = "4013";
                break;

            case DebitCardMACError:
                reasonCodeString = "4007";
                break;

            case  DebitRefundCustomerCanceled: {
                reasonCodeString = "4000";
                break;
            }

            default:
                // An unmapped reason yields an empty string rather than null, so the result is
                // never null.
                reasonCodeString = "";
        }

        return reasonCodeString;
    }

}
