/*
 * Translates app-level card read modes, transaction types and currencies into BBDeviceController
 * values. When an input is null or unmatched, it falls back to SWIPE, SERVICES and US dollars.
 */
package com.telvofen.device.pinpadcontroller.bbpos;

import com.bbpos.bbdevice.BBDeviceController;
import com.telvofen.device.pinpadcontroller.enums.DeviceEnums;
import com.telvofen.transactions.EGWTransactionType;

public class BbposUtil {

    public static BBDeviceController.CheckCardMode getBbposCardMode(DeviceEnums.CardReadMode cardReadMode) {

        // SWIPE is the fallback for null and for any mode not matched below.
        BBDeviceController.CheckCardMode mode = BBDeviceController.CheckCardMode.SWIPE;

        if (cardReadMode != null) {
            switch (cardReadMode) {
                case INSERT:
                    mode = BBDeviceController.CheckCardMode.INSERT;
                    break;
                case SWIPE_OR_INSERT:
                    mode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
                    break;
                case TAP:
                    mode = BBDeviceController.CheckCardMode.TAP;
                    break;
                case SWIPE_OR_INSERT_OR_TAP:
                    mode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
                    break;
            }
        }

        return mode;
    }

    public static BBDeviceController.TransactionType getBbposTransactionType(EGWTransactionType txnType, String amount) {

        try {
            // Because of &&, the amount is parsed only when the type is CreditAuthTransaction. For
            // example, "0.00" gives 0.0 and returns INQUIRY, while "12.50" falls through to
            // SERVICES.
            if (txnType == EGWTransactionType.CreditAuthTransaction &&
                    Double.valueOf(amount) == 0) {

                return BBDeviceController.TransactionType.INQUIRY;
            }
        } catch (Exception e) {
            return BBDeviceController.TransactionType.SERVICES;
        }

        // Every path past the zero-amount check ends in SERVICES, a null type included.
        BBDeviceController.TransactionType transactionType = BBDeviceController.TransactionType.SERVICES;

        if (txnType != null) {
            switch (txnType) {
                case CreditAuthTransaction:
                    transactionType = BBDeviceController.TransactionType.SERVICES;
                    break;
            }
        }

        return transactionType;
    }

    public static String getBbposCurrencyCode(DeviceEnums.Currencies currency) {

        // Returns CURR_CODE_USD, "840", for every input, null included, since the switch has no
        // cases.
        String bbposCurrencyCode = BbposConstants.CURR_CODE_USD;

        if (currency != null) {
            switch (currency) {
            }
        }

        return bbposCurrencyCode;
    }

    public static BBDeviceController.CurrencyCharacter[] getBbposCurrencyCharacters(
            DeviceEnums.Currencies currency) {

        // A new U, S, D array is built on each call and returned for every input, so a caller that
        // changes it does not affect later calls.
        BBDeviceController.CurrencyCharacter[] currencyCharacters = new BBDeviceController.CurrencyCharacter[]{
                BBDeviceController.CurrencyCharacter.U,
                BBDeviceController.CurrencyCharacter.S,
                BBDeviceController.CurrencyCharacter.D
        };

        if (currency != null) {
            switch (currency) {
            }
        }

        return currencyCharacters;
    }
}
