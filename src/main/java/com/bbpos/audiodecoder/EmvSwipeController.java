/*
 * Exposes the controller as a single shared instance built on BaseController. getInstance creates
 * the instance on the first call, and on later calls it only replaces the static listener. Each
 * call also publishes the instance as sharedInstance; destroy cleans up and drops the instance so
 * the next getInstance builds a new one.
 */
package com.bbpos.audiodecoder;

import android.content.Context;

import java.util.Hashtable;

public final class EmvSwipeController extends BaseController {

    public static interface EmvSwipeControllerListener extends BaseController.ControllerListener {
        public abstract void onTransactionResult(boolean z, Hashtable<String, String> hashtable);

        public abstract void onSwipeStatus(boolean z);

        public abstract void onSwipeResult(boolean z, Hashtable<String, String> hashtable);
    }

    private static EmvSwipeController instance = null;

    public final void destroy() {
        EmvLog.log("[PayfunEmvSwipeController] [deletePayfunEmvSwipeController]");
        cleanup();
        instance = null;
    }

    /**
     * The listener is checked on every call, but the context only when a new instance is created,
     * so later calls may pass a null context.
     */
    public static EmvSwipeController getInstance(Context context, EmvSwipeControllerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("PayfunEmvSwipeControllerListener cannot be null");
        }
        if (instance == null) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }
            instance = new EmvSwipeController(context, listener);
        } else {
            EmvSwipeController.listener = listener;
        }
        sharedInstance = instance;
        return instance;
    }

    private EmvSwipeController(Context context, EmvSwipeControllerListener listener) {
        super(context, listener);
    }
}
