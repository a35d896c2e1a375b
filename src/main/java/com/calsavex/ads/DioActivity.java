/*
 * Hosts a full-screen ad. Before creation it can request content transitions with an explode enter
 * animation, and after creation it hides the title and sets the full-screen window flag. On every
 * resume and configuration change it reapplies system UI flags that depend on the current
 * orientation.
 */
package com.calsavex.ads;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Build;
import android.transition.Explode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

@SuppressWarnings("deprecation")
public class DioActivity extends DioGenericActivity {

    @SuppressLint("NewApi")
    private void applySystemUiForOrientation(Configuration newConfig) {
        // The immersive and hide-navigation flags need API 19, so older devices keep their default
        // system bars.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // Landscape hides both the status and navigation bars in sticky immersive mode, so a
            // swipe shows them only briefly. Portrait hides only the status bar.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
    }
    @SuppressLint("NewApi")
    @Override
    protected void preCreate() {
        // Content transitions and the Explode animation need API 21, so below that the activity
        // opens without an animation.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setEnterTransition(new Explode());
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void postCreate() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        // There is no Configuration argument here, so the current one is read from resources.
        applySystemUiForOrientation(getResources().getConfiguration());
    }

    @SuppressLint("NewApi")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applySystemUiForOrientation(newConfig);
    }
}
