package com.telvofen.transactions.legacy;

import java.util.Date;

/**
 * Holds the XWeb request XML the handler built last and the timing stamps of the Performance logs.
 */
public class DataHandler {

    public static volatile Date startTime;
    public static volatile Date interMediateTime;
    private static volatile String transactionXml;

    public static void setTransactionXml(String xml) {
        transactionXml = xml;
    }

    public static String getTransactionXml() {
        return transactionXml;
    }
}
