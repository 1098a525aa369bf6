/*
 * Groups the enumerations the pinpad controller uses for currency, card read modes, device kinds,
 * feature flags, permissions, response codes and card entry methods. Only Devices carries data:
 * each constant stores a display name and a connection-type string, and looking a device up by
 * name goes through its overridden toString.
 */
package com.telvofen.device.pinpadcontroller.enums;

public class DeviceEnums {

    public enum Currencies {
        USD, CAD
    }

    public enum CardReadMode {
        NONE, SWIPE, INSERT, TAP, SWIPE_OR_INSERT, SWIPE_OR_INSERT_OR_TAP
    }

    public enum DeviceType {
        WALKER_BT, VIRTUAL_DEVICE, NONE
    }

    public enum Features {
        EMV, CountryUs, CountryCanada, Bluetooth, Swipe, Insert, Tap, Pin, Update, Debit
    }

    public enum Permissions {
        AUDIO, BLUETOOTH, LOCATION, NONE
    }

    public enum Devices {
        NONE("None", "UNKNOWN"),
        BULLET("BULLET", "BLUETOOTH"),
        ANYWHERE_COMMERCE("ANYWHERE_COMMERCE", "BLUETOOTH"),
        VIRTUAL("VIRTUAL", "BLUETOOTH");

        private String deviceString;
        private String deviceTypeString;

        Devices(String s, String t){
            deviceString = s;
            deviceTypeString = t;
        }

        /**
         * Compares deviceName with toString, which is the first constructor argument, not name();
         * the match is exact and case-sensitive. For example "BULLET" returns BULLET, "bullet" and
         * null match nothing, and any unmatched input falls through to NONE.
         */
        public static Devices getDevice(String deviceName) {
            for (Devices d : Devices.values()) {
                if (d.toString().equals(deviceName)) {
                    return d;
                }
            }
            return NONE;
        }

        /**
         * Returns the second constructor string: "UNKNOWN" for NONE and "BLUETOOTH" for the rest;
         * it is a plain string, not a DeviceType value.
         */
        public String getDeviceType(){
            return deviceTypeString;
        }

        /**
         * getDevice depends on this value; for NONE it is "None", which differs from name().
         */
        @Override
        public String toString() {
            return deviceString;
        }
    }

    public enum ResponseCodes {
        BT_DEVICE_CONNECTED, BT_DEVICE_DISCONNECTED, BT_CONNECTION_TIMEOUT,
        NO_CARD, COULDNT_READ_CARD, MAX_TRIES_REACHED, USE_ICC, MSR, EMV_FALLBACK, KEY_FALL_BACK,
        EMV, UNKNOWN, BAD_SWIPE, EMV_FINISH, EMV_DECLINED_BY_CARD,
        SWIPE, INSERT, SWIPE_INSERT, SWIPE_INSERT_TAP, CHECK_CARD_CANCELLED, CARD_READ_CANCELLED_FROM_DEVICE,
        FINAL_CARD_CONFIRM, CARD_REMOVED, CARD_BLOCKED,
        DEVICE_INIT_ERROR, DEVICE_FAILURE, APP_SELECTION_TIMEOUT, LOW_BATTERY,
        CRITICAL_LOW_BATTERY, TEST_SUCCESS, PIN_ENTRY_FAILED,
        DEBITCREDIT_PROMPT, INVALID_FORM, CARDLESS_TRANSACTION, DEVICE_BUSY,
        LOW_BATTERY_SWIPE, LOW_BATTERY_INSERT, LOW_BATTERY_INSERT_SWIPE,
        LOW_BATTERY_INSERT_SWIPE_TAP,
        FAILED_TO_START, BLUETOOTH_OFF, LOCATION_PERMISSION_OFF
    }

    public enum CardEntryMethods {
        Unknown, Swiped, ManuallyEntered, ProximityReader, ProximityReaderMsd, ChipReader, FallbackSwiped, FallbackManuallyEntered
    }
}
