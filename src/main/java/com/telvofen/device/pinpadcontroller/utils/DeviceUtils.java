/*
 * Static helpers for the pin-pad controller. They map the saved device preference to a device
 * type, test strings for blankness, convert between text and hex, classify card numbers and
 * service codes by their leading digits, and report whether Bluetooth, location or audio access
 * still has to be granted. No state is kept between calls; only getSavedDeviceType reads stored
 * preferences.
 */
package com.telvofen.device.pinpadcontroller.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telvofen.device.pinpadcontroller.common.PinPadDevice;
import com.telvofen.device.pinpadcontroller.enums.DeviceEnums;
import com.telvofen.settings.PermissionsHelper;

public class DeviceUtils {

    /**
     * Reads the name saved under the device-type key, using an empty string when nothing is saved.
     * ANYWHERE_COMMERCE maps to WALKER_BT, VIRTUAL maps to VIRTUAL_DEVICE, and any other Devices
     * value maps to NONE.
     */
    public static DeviceEnums.DeviceType getSavedDeviceType(Context context) {

        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String deviceTypeValue = sPrefs.getString(SettingsFile.PREFERENCE_KEY_DEVICE_TYPE, "");

        switch (DeviceEnums.Devices.getDevice(deviceTypeValue)) {
            case ANYWHERE_COMMERCE:
                return DeviceEnums.DeviceType.WALKER_BT;
            case VIRTUAL:
                return DeviceEnums.DeviceType.VIRTUAL_DEVICE;
            default:
                return DeviceEnums.DeviceType.NONE;
        }
    }

    /**
     * True for null, for an empty string, and for whitespace only, because trim drops every
     * character at or below U+0020, so "  " counts as empty.
     */
    public static boolean isStringNullOrEmpty(String inputString) {
        return inputString == null || (inputString != null && inputString.isEmpty()) || (inputString != null && inputString.trim().equals(""));
    }

    /**
     * Appends each char's code in hex without zero padding, so "AB" gives "4142" but a tab (0x09)
     * gives the single digit "9". Blank input returns an empty string.
     */
    public static String toHexString(String str) {

        if (isStringNullOrEmpty(str)) {
            return "";
        }

        char[] chars = str.toCharArray();
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < chars.length; i++) {
            hex.append(Integer.toHexString((int) chars[i]));
        }

        return hex.toString();
    }

    /**
     * A first service-code digit of 2 or 6 marks a chip card, so "201" gives true and "101" gives
     * false.
     */
    public static boolean isICC_CardSwiped(String serviceCode) {

        if (serviceCode != null && serviceCode.length() > 0 && (serviceCode.startsWith("2") || serviceCode.startsWith("6"))) {
            return true;
        }
        return false;
    }

    /**
     * Matches by prefix only (6011, 62, 64 or 65); length and check digit are not tested.
     */
    public static boolean isDiscoverCard(String cardNumber) {

        if (isStringNullOrEmpty(cardNumber)) {
            return false;
        } else if (cardNumber.startsWith("6011") || cardNumber.startsWith("62") || cardNumber.startsWith("64") || cardNumber.startsWith("65")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isVisaCard(String cardNumber) {

        if (isStringNullOrEmpty(cardNumber)) {
            return false;
        } else if (cardNumber.startsWith("4")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isAmexCard(String cardNumber) {

        if (isStringNullOrEmpty(cardNumber)) {
            return false;
        } else if (cardNumber.startsWith("34") || cardNumber.startsWith("37")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes two hex digits at a time and turns each pair into one char, so "414243" becomes "ABC".
     * An odd length or a non-hex pair throws inside the loop, and the catch then returns the input
     * unchanged rather than a partial result.
     */
    public static String getPrintableValue(String hexString) {

        if (isStringNullOrEmpty(hexString)) {
            return "";
        }

        String output = hexString;
        try {
            StringBuilder stringBuilder = new StringBuilder();

            for (int i = 0; i < output.length(); i += 2) {
                String str = output.substring(i, i + 2);
                stringBuilder.append((char) Integer.parseInt(str, 16));
            }

            output = stringBuilder.toString();


        } catch (Exception exc) {

        }

        return output;
    }

    /**
     * Returns null when the device has no Bluetooth adapter; getRemoteDevice throws
     * IllegalArgumentException for an address that is not a valid MAC.
     */
    public static BluetoothDevice getBluetoothDevice(String MacID) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null)
            return null;
        return btAdapter.getRemoteDevice(MacID);
    }

    /**
     * True only when an adapter exists, the pin pad supports Bluetooth, and the adapter is off and
     * not already turning on, so no enable request is raised during start-up.
     */
    public static boolean isBluetoothEnablingNeeded(PinPadDevice pinPadDevice) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null && pinPadDevice != null &&
                pinPadDevice.supportsFeature(DeviceEnums.Features.Bluetooth) &&
                !btAdapter.isEnabled() &&
                btAdapter.getState() != BluetoothAdapter.STATE_TURNING_ON)
            return true;

        return false;
    }

    /**
     * Tests only that coarse-location permission is missing, not whether location services are on.
     */
    public static boolean isLocationEnablingNeeded(Context context) {
        if (!PermissionsHelper.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION))
            return true;

        return false;
    }

    public static boolean isAudioEnablingNeeded(Context context) {
        if (!PermissionsHelper.hasPermission(context, Manifest.permission.RECORD_AUDIO))
            return true;

        return false;
    }

    /**
     * Integer division truncates: 2,500,000,000 ns gives 2.
     */
    public static long nanoTimeInSeconds(long nanosecond) {
        return nanosecond/1000000000;
    }
}
