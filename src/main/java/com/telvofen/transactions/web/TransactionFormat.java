/*
 * Normalizes transaction values into fixed shapes: shipping dates become six-character MMddyy, PO
 * and invoice numbers are cut to 17 and 25 characters, and amounts become two-decimal strings.
 */
package com.telvofen.transactions.web;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TransactionFormat {

    public static String formatShippingDate(String shipDate) {
        if (shipDate == null) return "";

        // Values of six characters or fewer are returned unchanged. Longer ones are read as
        // yyyy-MM-dd and reformatted, and they fall back to their first six characters if parsing
        // throws.
        if (shipDate.length() > 6) {
            try {
                SimpleDateFormat dtFormat = new SimpleDateFormat("MMddyy", Locale.US);
                shipDate = dtFormat.format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(shipDate));

            } catch (Exception ex) {
                shipDate = shipDate.substring(0, 6);
            }
        }

        return shipDate;
    }

    public static String formatPoNumber(String poNumber) {
        if (poNumber == null) return "";

        return poNumber.length() > 17 ? poNumber.substring(0, 17) : poNumber;
    }

    public static String formatInvoiceNumber(String invNumber) {
        if (invNumber == null) return "";

        return invNumber.length() > 25 ? invNumber.substring(0, 25) : invNumber;
    }

    public static String formatAmount(String sAmount) {
        String amtStr = "";
        if (sAmount != null) {
            try {
                // Locale.US keeps a dot as the separator, so "7.5" becomes "7.50". Null or
                // unparsable input gives "0.00".
                amtStr = String.format(Locale.US, "%.2f", Double.parseDouble(sAmount));
            } catch (Exception ex) {
                amtStr = "0.00";
            }
        } else {
            amtStr = "0.00";
        }

        return amtStr;
    }
}
