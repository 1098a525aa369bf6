/*
 * Stand-in for the card-reader maker's audio-jack reader internals (the maker's SDK can't be had here): only the
 * members the com.bbpos.audiodecoder files use, so that they compile. Nothing in the tree starts the audio reader.
 */
package com.bbpos.audiodecoder;

import android.util.Log;

final class EmvLog {

    private static final StringBuilder pending = new StringBuilder();

    static synchronized void log(String message) {
        pending.append(message).append('\n');
    }

    static synchronized void flush() {
        if (pending.length() > 0) {
            Log.d("EmvLog", pending.toString());
            pending.setLength(0);
        }
    }
}
