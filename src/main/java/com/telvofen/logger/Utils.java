package com.telvofen.logger;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The is a general purpose Utility class for the logger
 */
public class Utils
{
    
    /**
     * Checks to see if the string is null, or empty
     *
     * @param text
     * @return boolean
     */
    static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }
    
    /**
     * Mask value within a string that is demarcated using a token.
     * An example of such a token would be AccountNumber:
     *
     * @param data       string that contains a token
     * @param token      label for the token
     * @param maskLength how much of the token is to be masked
     * @param clearTrailing how many trailing characters of the value are to remain clear
     * @return String
     */
    static String maskValue(String data, String token, int maskLength, int clearTrailing) {

        // Null data gives null; a null or absent token leaves data unchanged.
        if (data == null) {
            return null;
        }
        if (token == null) {
            return data;
        } else if (!data.contains((token))) {
            return data;
        }

        try {
            // Negative lengths count as 0, and clearTrailing is capped at maskLength. The X count
            // is maskLength - clearTrailing, e.g. (8,0) gives 8 and (4,4) gives 0.
            if (clearTrailing < 0) {
                clearTrailing = 0;
            }

            if (maskLength < 0) {
                maskLength = 0;
            }

            if (clearTrailing > maskLength) {
                clearTrailing = maskLength;
            }

            String asterisk = "";

            for (int i = 0; i < maskLength - clearTrailing; i++) {
                asterisk += "X";
            }

            if (data.contains(token + ":")) {
                // the value follows the colon and a space, up to the next white space
                data = data.replaceAll(token + ":[ \\t]?\\S*", token + ": " + asterisk);
            }

            // Only the first tag pair is changed. The last clearTrailing characters before the
            // closing tag stay.
            if (data.contains("<" + token + ">") && data.contains("</" + token + ">")) {
                int maskStart = data.indexOf("<" + token + ">");
                int maskEnd = data.indexOf("</" + token + ">");
                data = data.substring(0, maskStart + token.length() + 2) + asterisk + data.substring(maskEnd - clearTrailing);
            }
        } catch (Exception e) {
            // On failure the data is returned masked as far as it got. Only the token is logged.
            Log.e("Utils", "maskSensitiveData: " + token);
            Log.e("Utils", e.getMessage() + "");
        }

        return data;
    }
    
    /**
     * Mask the data found within the XML tag
     *
     * @param xmlData     string that contains the data
     * @param elementName XML tag name
     * @return string
     */
    static String maskXmlElement(String xmlData, String elementName) {
        // Null or empty input is returned unchanged.
        if (!Utils.isNullOrEmpty(xmlData) && !Utils.isNullOrEmpty(elementName)) {

            int startElement = 0;
            int endElement = 0;
            int numOfCharsToSkipToMask, i;
            String stringToReplace;
            StringBuilder asterisks = new StringBuilder("");

            startElement = xmlData.indexOf("<" + elementName + ">"); //get string to find out starting position

            if (startElement != -1) {
                endElement = xmlData.indexOf("</" + elementName + ">"); //get ending position
                // The X count comes from the first element and is reused for all matches.
                // "<UserID>\r\nab\r\n</UserID>" yields 6 Xs, and the line breaks are dropped.
                numOfCharsToSkipToMask = endElement - (startElement + elementName.length() + 2); //2 is to skip the greater and lesser than symbols

                for (i = 0; i < numOfCharsToSkipToMask; i++) {
                    asterisks.append("X");
                }

                // After this step the optional \n in the pattern handles a value on its own line.
                // "." does not cross newlines, so content spanning more lines is not matched.
                xmlData = xmlData.replaceAll("\r\n", "\n");

                stringToReplace = "<" + elementName + ">\n?.*?\n?</" + elementName + ">";
                String valueToReplaceWith = "<" + elementName + ">" + asterisks.toString() + "</" + elementName + ">";
                xmlData = xmlData.replaceAll(stringToReplace, valueToReplaceWith);
            }
        }

        return xmlData;
    }
    
    /**
     * Clear sensitive data from piped string attributes
     *
     * @param data         string that contains key/value pairs, and either XML or Json
     * @param sensitiveKey key for the value that needs to be cleared
     * @param valueLength  length of the value that needs to be cleared
     * @return string
     */
    static String clearValue(String data, String sensitiveKey, int valueLength) {

        try {
            // Null data throws here, goes to the catch and comes back as null.
            if (!data.contains(sensitiveKey)) {
                return data;
            }

            Log.w("Utils", "clearSensitiveData: " + sensitiveKey);
            int keyStart = 0;
            int keyEnd = 0;
            String originalString = "";
            String subString = "";

            if (data.contains(sensitiveKey + ": ")) {
                // If the whole string is shorter than "Key: " plus valueLength, everything is
                // replaced, e.g. "CardCode: 12" (12 < 13) becomes "CardCode: ".
                if (data.length() < (sensitiveKey + ": ").length() + valueLength) {
                    data = sensitiveKey + ": ";
                } else {
                    keyStart = data.indexOf(sensitiveKey + ": "); //get starting point of the value for that particular Key.
                    keyEnd = Math.min(keyStart + (sensitiveKey + ": ").length() + valueLength, data.length()); //end of the value of the given length, or of the data

                    originalString = data.substring(keyStart, keyEnd);

                    // Every copy of that exact text is removed: "AcctNum: 1234567890123456 x"
                    // becomes "AcctNum:  x".
                    data = data.replace(originalString, sensitiveKey + ": ");
                    //replace the XWEBAUTHKEY: 23232rewerwer sensitive string to XWEBAUTHKEY:
                }
            }

            // Tag content between the first pair is removed entirely, whatever valueLength is.
            if (data.contains("<" + sensitiveKey + ">") && data.contains("</" + sensitiveKey + ">")) {
                keyStart = data.indexOf("<" + sensitiveKey + ">");
                keyEnd = data.indexOf("</" + sensitiveKey + ">");
                subString = data.substring(0, keyStart + ("<" + sensitiveKey + ">").length());
                subString += data.substring(keyEnd);
                data = subString;
            }


        } catch (Exception e) {
            Log.e("Utils", "clearSensitiveData: " + sensitiveKey);
            Log.w("Utils", e.getMessage() + "");
        }

        return data;
    }
    
    /**
     * Get the name of the day according to the calendar param
     *
     * @param calendar
     * @return string
     */
    static String getDayName(Calendar calendar) {
        String dayName = null;
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Any other value returns null.
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case 1:
                dayName = "Sunday";
                break;

            case 2:
                dayName = "Monday";
                break;

            case 3:
                dayName = "Tuesday";
                break;

            case 4:
                dayName = "Wednesday";
                break;

            case 5:
                dayName = "Thursday";
                break;

            case 6:
                dayName = "Friday";
                break;

            case 7:
                dayName = "Saturday";
                break;
        }
        return dayName;
    }
    
    /**
     * Returns the file of the current log for specific day, in the app's own files folder
     *
     * @param context application context
     * @return File
     */
    static File getLogFile(Context context) {

        //Get day name
        Calendar c = Calendar.getInstance();
        String dayName = getDayName(c);

        // One file per weekday, e.g. "MobileAndroid_Monday.txt", so at most seven files exist and
        // they rotate weekly.
        return new File(context.getFilesDir().getPath() + "/" + "MobileAndroid_" + dayName + ".txt");
    }
    
    /**
     * Checks whether the date passed as argument is older than six days
     *
     * @param date file date to check
     * @return Boolean
     */
    static Boolean isOlderThanLimit(Date date) {

        Date today = Calendar.getInstance().getTime();
        long difference = today.getTime() - date.getTime();
        long minutes = TimeUnit.MINUTES.convert(difference, TimeUnit.MILLISECONDS);

        // 6 × 24 × 60 = 8640. The check is strictly greater, and a future date gives a negative
        // difference and false.
        return minutes > 8640; // 6 days in minutes
    }
    /**
     * Names match the map keys exactly, case included.
     */
    private static String[] SENSITIVE_HEADERS = new String[] { "X-GP-Api-Key", "Authorization" };

    //Masks SENSITIVE_HEADERS found in JSON file
    public static String maskJson(String json)
    {
        try {
            Gson gson = new Gson();
            Map<String, Map<String, String>> map = gson.fromJson(json, Map.class);
            for( String header : SENSITIVE_HEADERS )
            {
                // JSON without a top-level "header" object, or that fails to parse, returns "".
                if (map.get("header").containsKey(header))
                {
                    map.get("header").put(header, "XXXXX");
                }
            }
            return gson.toJson(map);
        }
        catch (Exception ex)
        {
            return "";
        }
    }
}
