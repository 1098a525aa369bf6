/*
 * Stand-in for the card-reader maker's audio-jack reader internals (the maker's SDK can't be had here): only the
 * members the com.bbpos.audiodecoder files use, so that they compile. Nothing in the tree starts the audio reader.
 */
package com.bbpos.audiodecoder;

import android.os.SystemClock;
import android.util.Log;

abstract class EmvSwipeController {

    static final Object lock = new Object();
    static boolean waitingForResponse;
    static byte[] modePart = "/ECB/NoPa".getBytes();
    static BaseController.ControllerListener listener;
    static long lastActivity;

    static void markActivity() {
        lastActivity = SystemClock.elapsedRealtime();
    }

    static void dispatchCommand(Command command) {
        Log.d("EmvSwipeController", "command " + command.getCommandId() + " " + ByteUtil.toHex(command.getData()));
    }

    void reportError(BaseController.ErrorCode errorCode, String message) {
        Log.e("EmvSwipeController", errorCode + " " + message);
    }

    void reportResult(boolean result) {
        Log.d("EmvSwipeController", "result " + result);
    }

    void handlePacket(EncryptedPacket packet) {
        Log.d("EmvSwipeController", "packet " + packet.getCommandId() + " " + packet.getCommandParam());
    }
}
