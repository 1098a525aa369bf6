package com.telvofen.logger;

import android.Manifest;
import android.content.Context;
import android.util.Log;

import com.telvofen.settings.PermissionsHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The Class Logger.
 * Handles all the functions related to the logging of the SDK
 */
public class Logger
{
    private static final String TAG = Logger.class.getSimpleName();
    
    /**
     * With the default None, a message is written only if its level number is at most None's;
     * setLogLevel changes the threshold.
     */
    private static LogLevel logLevel = LogLevel.None;
    /**
     * Used for the permission check and the log file location; it is set only by setLogLevel.
     */
    private static Context appContext;
    
    /**
     * Sets the log level for the SDK.
     * 
     * @param level the new log level
     * @param context application context
     */
    public static void setLogLevel(LogLevel level, Context context)
    {
        logLevel = level;
        appContext = context;
    }
    
    /**
     * Log event to file and console.
     * 
     * @param tag TAG value for log purposes
     * @param data Data to be logged (if available)
     * @param level Level of the log in relation of the Log Level set
     * <br>(<i>Example</i>: If logLevel is set to None, then no records will be
     * inserted to file and console)
     */
    public static void logEvent(String tag, String data, LogLevel level)
    {
        // Empty messages are dropped. data must not be null.
        if( data.length() < 1 )
        {
            return;
        }
        
        // A message passes when its level number is at most the configured one.
        if( level.getLevel() <= logLevel.getLevel() )
        {
            // Both masks run before the console and file writes, so neither output receives the
            // unmasked text.
            data = maskCardData(data);
            data = maskSensitiveData(data);
            String levelName = level.name();
            Log.i(tag, data);
            
            // Only the file copy depends on WRITE_EXTERNAL_STORAGE; the console line above is
            // written either way.
            if( PermissionsHelper.hasPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
            {
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS", Locale.US);
                Date currentTimeDate = Calendar.getInstance().getTime();
                String time = sdf.format(currentTimeDate);
                // Produces "<time> ::  Info :: Class Name: <tag> - <data>", with two spaces after
                // the first separator.
                String logToWriteToFile = time + " :: " + " " + levelName + " :: " + "Class Name: " + tag + " - " + data;
                writeToLogFile(logToWriteToFile);
            }
        }
        
    }
    
    /**
     * Mask sensitive data into the logs
     * 
     * @param data Data to mask in console and file logs
     * @return String
     */
    static String maskSensitiveData(String data)
    {
        data = Utils.maskValue(data, "DeviceEncryptedData", 0, 0);
        data = Utils.maskValue(data, "EncryptedData", 0, 0);
        data = Utils.maskValue(data, "FrontImage", 8, 0);
        data = Utils.maskValue(data, "RearImage", 8, 0);
        data = Utils.maskValue(data, "SignatureImage", 8, 0);
        // AuthKey and Password are masked twice. Here a tag's content becomes Xs of its own
        // length, then the maskValue calls below overwrite it with a fixed 32 or 8 Xs and also
        // cover the "Name:" form.
        data = Utils.maskXmlElement(data, "XWEBAUTHKEY");
        data = Utils.maskXmlElement(data, "NewPassword");
        data = Utils.maskXmlElement(data, "UserID");
        data = Utils.maskXmlElement(data, "NewSecurityQuestionID");
        data = Utils.maskXmlElement(data, "NewSecurityAnswer");
        data = Utils.maskXmlElement(data, "AuthKey");
        data = Utils.maskXmlElement(data, "Password");
        data = Utils.maskXmlElement(data, "Alias");
        data = Utils.maskXmlElement(data, "AUTHTOKEN");
        data = Utils.maskXmlElement(data, "AuthToken");
        data = Utils.maskValue(data, "AuthKey", 32, 0);
        // With maskLength 4 and clearTrailing 4 no Xs are added, so
        // "<RoutingNumber>123456789</RoutingNumber>" keeps only "6789", and "RoutingNumber:
        // 123456789" becomes "RoutingNumber: ".
        data = Utils.maskValue(data, "RoutingNumber", 4, 4);
        data = Utils.maskValue(data, "AccountNumber", 4, 4);
        data = Utils.maskValue(data, "Password", 8, 0);
        data = Utils.maskValue(data, "PlatformToken", 5, 0);
        
        return data;
    }
    
    /**
     * Clear card data from the logs
     * 
     * @param data Data to mask in console and file logs
     * @return String
     */
    static String maskCardData(String data)
    {
        // The numbers are how many characters after "Key: " are removed; tag content is removed
        // whole.
        data = Utils.clearValue(data, "CardCode", 3);
        data = Utils.clearValue(data, "Track", 20);
        data = Utils.clearValue(data, "AcctNum", 16);
        
        return data;
    }
    
    /**
     * Write log msg to file
     *
     * @param msg  Data to log to file
     */
    static void writeToLogFile(String msg){
        // Every failure is caught and sent to the console, so logging never throws to the caller.
        try {
            File logFile = Utils.getLogFile(appContext);
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    Log.e(TAG, "IOException");
                    Log.e(TAG, e.getMessage() + "");
                }
            } else {
                // Files are named by weekday and reused every week, so a file untouched for more
                // than six days is last week's and is recreated empty.
                Date lastModified = new Date(logFile.lastModified());
                if (Utils.isOlderThanLimit(lastModified)) {
                    try {
                        logFile.delete();
                        logFile.createNewFile();
                    } catch (IOException e) {
                        Log.e(TAG, "IOException");
                        Log.e(TAG, e.getMessage() + "");
                    }
                }
            }

            try {
                // true to set append to file flag
                try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
                    buf.append(msg);
                    buf.newLine();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error in writing to log file");
                Log.e(TAG, e.getMessage() + "");
            }
        }catch (Exception e){
            Log.e(TAG, "Error in writing to log file");
            Log.e(TAG, e.getMessage() + "");
        }


    }
}
