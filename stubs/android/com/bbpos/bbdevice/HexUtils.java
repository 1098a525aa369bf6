/*
 * Stand-in for the card-reader maker's HexUtils (the maker's SDK can't be had here):
 * hex text to bytes and back, the members the com.bbpos.bbdevice files use.
 */
package com.bbpos.bbdevice;

final class HexUtils {

    static byte[] fromHexString(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
