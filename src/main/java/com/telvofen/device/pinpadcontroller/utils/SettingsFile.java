/*
 * Stores and reads string, boolean and int values in the app's default SharedPreferences under
 * keys the caller supplies. Every method checks the Context first; when it is null, it writes
 * nothing or returns a default of null, false or 0. Each writer opens an Editor, makes one change
 * and calls apply(), which updates the in-memory copy at once and saves to disk in the background,
 * so an immediate read sees the new value. Write failures are logged under the tag SettingsFile
 * and are not thrown.
 */
package com.telvofen.device.pinpadcontroller.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telvofen.logger.LogLevel;
import com.telvofen.logger.Logger;

/*
 * Utility methods to read and write the default Shared Preferences
 * from one class.
 */

public class SettingsFile {

    public static final String PREFERENCE_KEY_DEVICE_TYPE = "Client_DeviceType";
    public static final String PREFERENCE_KEY_MAC_ADDRESS_ANYWHERE_COMMERCE = "Client_MacAddress_ANYWHERE_COMMERCE";

    /**
     * Under SharedPreferences rules a null value removes the key, so a later getStringSetting
     * returns null.
     */
    public static void setSetting(String sPrefKey, String value, Context context) {
        if (context != null) {
            try {
                SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor sPEditor = sPrefs.edit();
                sPEditor.putString(sPrefKey, value);
                sPEditor.apply();
            } catch (Exception e) {
                Logger.logEvent("SettingsFile", e.getMessage(), LogLevel.Error);
            }
        }
    }

    /**
     * putBoolean unboxes the Boolean, so a null value throws a NullPointerException inside the
     * try; it is logged and nothing is written.
     */
    public static void setSetting(String sPrefKey, Boolean value, Context context) {
        if (context != null) {
            try {
                SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor sPEditor = sPrefs.edit();
                sPEditor.putBoolean(sPrefKey, value);
                sPEditor.apply();
            } catch (Exception e) {
                Logger.logEvent("SettingsFile", e.getMessage(), LogLevel.Error);
            }
        }
    }

    public static void setSetting(String sPrefKey, int value, Context context) {
        if (context != null) {
            try {
                SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor sPEditor = sPrefs.edit();
                sPEditor.putInt(sPrefKey, value);
                sPEditor.apply();
            } catch (Exception e) {
                Logger.logEvent("SettingsFile", e.getMessage(), LogLevel.Error);
            }
        }
    }

    public static void removeSetting(String sPrefKey, Context context) {
        if (context != null) {
            try {
                SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor sPEditor = sPrefs.edit();
                sPEditor.remove(sPrefKey);
                sPEditor.apply();
            } catch (Exception e) {
                Logger.logEvent("SettingsFile", e.getMessage(), LogLevel.Error);
            }
        }
    }

    /**
     * Returns null for a missing key and for a null Context; unlike the other readers, an
     * exception from getString, such as one for a key holding a non-string value, is not caught
     * here.
     */
    public static String getStringSetting(String sPrefKey, Context context) {
        if (context != null) {
            SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            return sPrefs.getString(sPrefKey, null);
        }
        return null;
    }

    public static Boolean getBooleanSetting(String sPrefKey, Context context) {
        Boolean output = false;
        if (context != null) {
            SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            try {
                // A key stored as another type makes getBoolean throw ClassCastException; the
                // empty catch keeps output at false, so a caller cannot tell a wrong type from an
                // absent key or a stored false.
                output = sPrefs.getBoolean(sPrefKey, false);
            } catch (Exception e) {
            }
            return output;
        }
        return output;
    }

    public static Integer getIntegerSetting(String sPrefKey, Context context) {
        Integer output = 0;
        if (context != null) {
            SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            try {
                // As with the boolean reader, a missing key, a wrong type or a null Context all
                // give 0.
                output = sPrefs.getInt(sPrefKey, 0);
            } catch (Exception e) {
            }
            return output;
        }
        return output;
    }
}
