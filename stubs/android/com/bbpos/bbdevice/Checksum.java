/*
 * Stand-in for the card-reader maker's Checksum (the maker's SDK can't be had here). The algorithm is not in the
 * tree; this is the negated byte sum, which the one known frame (the init command 55 07 .. B8) fits.
 */
package com.bbpos.bbdevice;

final class Checksum {

    static byte calculate(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return (byte) -sum;
    }
}
