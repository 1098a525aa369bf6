/*
 * Reports whether the app currently holds one runtime permission by comparing ContextCompat's
 * check against PackageManager.PERMISSION_GRANTED, so any other result reads as false.
 */
package com.telvofen.settings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionsHelper {

    public static boolean hasPermission(Context context, String permission) {
        return (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
    }
}
