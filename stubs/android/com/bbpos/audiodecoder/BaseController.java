/*
 * Stand-in for the card-reader maker's audio-jack reader internals (the maker's SDK can't be had here): only the
 * members the com.bbpos.audiodecoder files use, so that they compile. Nothing in the tree starts the audio reader.
 */
package com.bbpos.audiodecoder;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

public abstract class BaseController {

    public interface ControllerListener {
    }

    enum ErrorCode { VOLUME_WARNING_NOT_ACCEPTED, CRC_ERROR, TIMEOUT, COMM_ERROR }

    static final Object lock = new Object();
    static boolean waitingForResponse;
    static byte[] modePart = "/ECB/NoPa".getBytes();
    static ControllerListener listener;
    static long lastActivity;
    static BaseController sharedInstance;

    BaseController(Context context, ControllerListener listener) {
        BaseController.listener = listener;
    }

    void cleanup() {
        sharedInstance = null;
        listener = null;
    }

    static void markActivity() {
        lastActivity = SystemClock.elapsedRealtime();
    }

    static void dispatchCommand(Command command) {
        Log.d("EmvSwipeController", "command " + command.getCommandId() + " " + ByteUtil.toHex(command.getData()));
    }

    void reportError(ErrorCode errorCode, String message) {
        Log.e("EmvSwipeController", errorCode + " " + message);
    }

    void reportResult(boolean result) {
        Log.d("EmvSwipeController", "result " + result);
    }

    void handlePacket(EncryptedPacket packet) {
        Log.d("EmvSwipeController", "packet " + packet.getCommandId() + " " + packet.getCommandParam());
    }
}
