/*
 * Converts a request field into a single XML element named after its XWebRequestFields constant.
 * It returns an empty string when there is nothing to send, so callers can concatenate results
 * without checks.
 */
package com.telvofen.transactions.web;

import com.telvofen.transactions.web.TransactionEnum.XWebRequestFields;

public class TransactionHelper {


    public static String getParamValue(XWebRequestFields fieldName, String fieldValue) {
        return toXmlElement(fieldName.toString(), fieldValue);
    }

    private static String toXmlElement(String elementName, String elementValue) {

        // Escaping follows trimming, so " a&b " becomes <Name>a&amp;b</Name>. A value of only
        // spaces passes the empty check and yields an empty element.
        if (elementName != null && elementValue != null && !elementName.isEmpty() && !elementValue.isEmpty()) {
            return String.format("<%1$s>%2$s</%1$s>", elementName, elementValue.trim().replace("&", "&amp;").replace("<", "&lt;")
                    .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;"));
        } else {
            return "";
        }
    }

    public static String getParamValue(XWebRequestFields fieldName, boolean fieldValue) {
        if (fieldName == null) {
            return "";
        }

        return toXmlElement(fieldName.toString(), TransactionUtility.BoolToXWebStr(fieldValue));
    }

}
