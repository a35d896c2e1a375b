package com.calsavex.ads.ads.components;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Capability checks behind the controller's supports() answers.
 */
public class MraidHelper {
    public static boolean isCalendarAvailable(Context context) {
        // Uses the same insert-event intent that createCalendarEvent launches. Supported only if
        // some activity resolves it.
        return canHandleIntent(context, new Intent(Intent.ACTION_INSERT)
                .setType("vnd.android.cursor.item/event"));

    }

    public static boolean isStorePictureSupported(Context context) {
        try {
            // Requires both mounted external storage and a granted write permission. Any exception
            // is logged and reported as unsupported.
            boolean externalStorageAvailable =
                    Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            if (!externalStorageAvailable) {
                return false;
            }
            int externalStorageStoragePermission =
                    ContextCompat.checkSelfPermission(context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return externalStorageStoragePermission == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            Log.e("DIO_SDK", e.getLocalizedMessage(), e);
            return false;
        }
    }

    /**
     * Convenience method for calling PackageManager.queryIntentActivities(Intent, int).
     *
     * @param context the Context.
     * @param intent  the Intent.
     * @return {@code true} if at least one Activity can handle the Intent; false otherwise.
     */
    public static boolean canHandleIntent(@NonNull Context context, @NonNull Intent intent) {
        // Flags 0 apply no extra filtering to the query.
        final List<ResolveInfo> activities = context
                .getPackageManager()
                .queryIntentActivities(intent, 0);
        return !activities.isEmpty();
    }

    public static boolean isGPSLocationAccessAvailable(Context context) {
        try {
            int locationAccessibility =
                    ContextCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_FINE_LOCATION);
            return locationAccessibility == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            Log.e("DIO_SDK", e.getLocalizedMessage(), e);
            return false;
        }
    }

    /**
     * Determines support of the inline video playback for the ad view in the passed activity
     *
     * @param activity  must be an activity instance
     * @param adWebView WebView object were the ad is rendering
     * @return true if the view, all its parent views and the activity window are hardware accelerated
     */
    public static boolean isInlineVideoAvailable(@NonNull Activity activity,  @NonNull View adWebView) {
        // A software layer on the view disables acceleration even when the view itself is
        // accelerated.
        if(adWebView.isHardwareAccelerated() && !bitMaskContainsFlag(adWebView.getLayerType(), View.LAYER_TYPE_SOFTWARE)) {
            View currentView = adWebView;

            // Walk the ancestors until the parent is no longer a View. Any unaccelerated or
            // software-layered ancestor rules out inline video.
            while(currentView.getParent() instanceof View) {
                currentView = (View) currentView.getParent();
                if(!currentView.isHardwareAccelerated() ||
                        bitMaskContainsFlag(currentView.getLayerType(), View.LAYER_TYPE_SOFTWARE)) {
                    return false;
                }
            }

            Window window = activity.getWindow();
            // The window flag decides the final result; a missing window yields false.
            if (window != null) {
                return bitMaskContainsFlag(window.getAttributes().flags, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        }

        return false;
    }

    public static boolean bitMaskContainsFlag(int bitMask, int flag) {
        // True if any bit of flag is set in the mask. For example, mask 0b0110 with flag 0b0010
        // gives true.
        return (bitMask & flag) != 0;
    }
}
