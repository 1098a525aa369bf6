/*
 * Shared strings for the BBPOS device controller: map keys naming transaction parameters, default
 * values for some of them, and EMV tag identifiers.
 */
package com.telvofen.device.pinpadcontroller.bbpos;

public class BbposConstants {

    public static String CURR_CODE = "currencyCode";
    public static String CURR_CHARACTERS = "currencyCharacters";
    public static String AMOUNT = "amount";

    /**
     * EMV tag identifiers written as hex strings.
     */
    public static String TAG_71 = "71";
    public static String TAG_72 = "72";
    public static String TAG_8A = "8A";
    public static String TAG_91 = "91";
    public static String CHECK_CARD_TIMEOUT = "checkCardTimeout";
    /**
     * Timeout defaults are kept as decimal strings.
     */
    public static String CARD_TIME_OUT = "120";
    public static String ONLINE_TIME_OUT = "60";
    public static String FINAL_TIME_OUT = "25";
    public static String CHECK_CARDMODE = "checkCardMode";
    public static String TRANSACTION_TYPE = "transactionType";
    public static String CASHBACK_AMOUNT = "cashbackAmount";

    public static String TERMINAL_TIME = "terminalTime";
    /**
     * SimpleDateFormat pattern giving a 12-character timestamp with no separators: two-digit year,
     * month, day, 24-hour hour, minute and second.
     */
    public static String DATE_FORMAT = "yyMMddHHmmss";
    /**
     * ISO 4217 numeric code for US dollars, which BbposUtil returns as the currency code.
     */
    public static String CURR_CODE_USD = "840";

    public static String ONLINE_PROCESS_TIMEOUT = "onlineProcessTimeout";
    public static String FINAL_CONFIRM_TIMEOUT = "finalConfirmTimeout";

    public static String EMVRESPONSECODE_UNABLE_TO_GO_ONLINE = "5A33";

    public static String SELECT_APPLICATION_TIMEOUT = "selectApplicationTimeout";
    public static String SELECT_APPLICATION_TIMEOUT_VALUE = "60";

}
