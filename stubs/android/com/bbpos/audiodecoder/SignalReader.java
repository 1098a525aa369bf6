/*
 * Stand-in for the card-reader maker's audio-jack reader internals (the maker's SDK can't be had here): only the
 * members the com.bbpos.audiodecoder files use, so that they compile. Nothing in the tree starts the audio reader.
 * The maker's timing thresholds are not in the tree: these derive from an assumed bit rate of 2 kHz; bits are
 * gathered into bytes (least significant first) and a packet ends when the decoder drops back to IDLE.
 */
package com.bbpos.audiodecoder;

import java.io.ByteArrayOutputStream;

final class SignalReader {

    enum ReaderState { IDLE, PREAMBLE, DATA }

    private static final double BIT_RATE = 2000;
    private final SignalDecoder.StopReason stopReason;
    private final double bitPeriod;
    private ReaderState state = ReaderState.IDLE;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private int currentByte;
    private int bitCount;
    private boolean complete;

    SignalReader(SignalDecoder.StopReason stopReason, int readerConfig, int sampleRate, ReaderSettings[] settings) {
        this.stopReason = stopReason;
        this.bitPeriod = sampleRate / BIT_RATE;
    }

    void reset() {
        state = ReaderState.IDLE;
        bytes.reset();
        currentByte = 0;
        bitCount = 0;
        complete = false;
    }

    SignalDecoder.StopReason getStopReason() { return stopReason; }
    ReaderState getState() { return state; }
    double getFrequency() { return BIT_RATE; }
    double getBitPeriod() { return bitPeriod; }
    double getMinHalfPeriod() { return bitPeriod * 0.25; }
    double getMinPeriod() { return bitPeriod * 0.35; }
    double getMaxPeriod() { return bitPeriod * 0.65; }
    double getMinDoublePeriod() { return bitPeriod * 0.7; }
    double getMaxDoublePeriod() { return bitPeriod * 1.3; }
    double getMinAverage() { return -2000; }
    double getMaxAverage() { return 2000; }
    int getMaxPointsWithoutEdge() { return (int) (bitPeriod * 4); }

    void setState(ReaderState newState) {
        if (newState == ReaderState.IDLE && state == ReaderState.DATA && bytes.size() > 0) {
            complete = true;
        }
        state = newState;
    }

    void addBit(byte bit) {
        if (state != ReaderState.DATA || bit > 1) {
            return;
        }
        currentByte |= bit << bitCount;
        if (++bitCount == 8) {
            bytes.write(currentByte);
            currentByte = 0;
            bitCount = 0;
        }
    }

    boolean isComplete() { return complete; }

    byte[] getDecodedData() {
        byte[] data = bytes.toByteArray();
        reset();
        return data;
    }
}
