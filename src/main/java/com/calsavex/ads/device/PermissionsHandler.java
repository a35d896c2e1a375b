/*
 * Drives a one-shot location permission request: onCreate shows an empty transparent layout and
 * immediately asks for fine location through the shared Controller singleton. The system result
 * comes back to onRequestPermissionsResult, which starts a location fetch on grant, tells the
 * device descriptor's listener the request ended, and closes the activity.
 */
package com.calsavex.ads.device;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.calsavex.ads.Controller;

/**
 * Transparent full-screen activity that exists only to ask for fine location, then finishes.
 */
public class PermissionsHandler extends Activity {
    /**
     * Set in onCreate before the permission request, so it is ready when the result callback runs.
     */
    private Controller controller;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setBackgroundColor(Color.TRANSPARENT);
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The window is full screen and the layout is empty, so only the system permission dialog
        // is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(relativeLayout);
        controller = Controller.getInstance();
        // Request code 100 must match the check in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Controller.REQUEST_CODE_ASK_GEO_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == Controller.REQUEST_CODE_ASK_GEO_PERMISSIONS) {
            // A cancelled request can deliver an empty grantResults array. That counts as not
            // granted here, so no location fetch starts.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Location is fetched only when granted, but the listener is told either way.
                controller.getLocation();
            }

            // With no descriptor or listener, the notification is skipped but the activity still
            // finishes.
            if (controller.deviceDescriptor != null && controller.deviceDescriptor.listener != null) {
                controller.deviceDescriptor.listener.onGeoPermissionRequestResult();
            }
            finish();
        } else {
            // Other request codes still notify the listener and close the activity.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (controller.deviceDescriptor != null && controller.deviceDescriptor.listener != null) {
                controller.deviceDescriptor.listener.onGeoPermissionRequestResult();
            }
            finish();
        }
    }
}
