/*
 * Stand-in for the card-reader maker's audio-jack reader internals (the maker's SDK can't be had here): only the
 * members the com.bbpos.audiodecoder files use, so that they compile. Nothing in the tree starts the audio reader.
 * The maker's CRC is not in the tree; this is an XOR of the bytes.
 */
package com.bbpos.audiodecoder;

final class Crc {

    static byte compute(byte[] data) {
        byte crc = 0;
        for (byte b : data) {
            crc ^= b;
        }
        return crc;
    }
}
