/*
 * Stand-in for the card-reader maker's audio-jack reader internals (the maker's SDK can't be had here): only the
 * members the com.bbpos.audiodecoder files use, so that they compile. Nothing in the tree starts the audio reader.
 * The maker's tuning values are not in the tree; these are neutral defaults.
 */
package com.bbpos.audiodecoder;

import android.media.MediaRecorder;

final class Config {

    static int pulseMin;
    static SignalDecoder.DecodeMode decodeMode = SignalDecoder.DecodeMode.NORMAL;
    static int decoderFlags;
    static int audioSource = MediaRecorder.AudioSource.MIC;
    static boolean extendedMode;
    static boolean bufferedPlayback;
    static int volumeOffset;
    static boolean autoRetry = true;

    static void setAutoRetry(boolean retry) {
        autoRetry = retry;
    }
}
