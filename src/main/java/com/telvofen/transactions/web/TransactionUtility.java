/*
 * Converts a Java boolean into upper-case "TRUE" or "FALSE" text.
 */
package com.telvofen.transactions.web;

public class TransactionUtility {

    public static String BoolToXWebStr(boolean value){
        return value ? "TRUE" : "FALSE";
    }

}
