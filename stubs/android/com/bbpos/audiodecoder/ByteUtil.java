/*
 * Stand-in for the card-reader maker's audio-jack reader internals (the maker's SDK can't be had here): only the
 * members the com.bbpos.audiodecoder files use, so that they compile. Nothing in the tree starts the audio reader.
 * build() gives the short frame (F1, id, param, CRC) without the maker's audio modulation.
 */
package com.bbpos.audiodecoder;

final class ByteUtil {

    static byte[] build(byte commandId, byte commandParam) {
        byte[] frame = {(byte) 0xF1, commandId, commandParam};
        return new byte[] {frame[0], frame[1], frame[2], Crc.compute(frame)};
    }

    static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                hex.append(String.format("%02x", b & 0xFF));
            }
        }
        return hex.toString();
    }
}
