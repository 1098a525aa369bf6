/*
 * Stand-in for the card-reader maker's audio-jack reader internals (the maker's SDK can't be had here): only the
 * members the com.bbpos.audiodecoder files use, so that they compile. Nothing in the tree starts the audio reader.
 * The maker's EmvSwipeController2 stores its listener in EmvSwipeController.listener, so this base joins the two.
 */
package com.bbpos.audiodecoder;

import android.content.Context;

public abstract class BaseController extends EmvSwipeController {

    public interface ControllerListener {
    }

    enum ErrorCode { VOLUME_WARNING_NOT_ACCEPTED, CRC_ERROR, TIMEOUT, COMM_ERROR }

    static BaseController sharedInstance;

    BaseController(Context context, ControllerListener listener) {
        EmvSwipeController.listener = listener;
    }

    void cleanup() {
        sharedInstance = null;
        EmvSwipeController.listener = null;
    }
}
