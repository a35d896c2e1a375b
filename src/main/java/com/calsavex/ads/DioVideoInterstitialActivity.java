/*
 * Full-screen interstitial activity that reapplies system UI flags each time it resumes and each
 * time its configuration changes, so the chrome follows the current orientation.
 */
package com.calsavex.ads;

import android.content.res.Configuration;
import android.view.View;

public class DioVideoInterstitialActivity extends DioInterstitialActivity {

    private void updateSystemUiVisibility(Configuration configuration) {
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape hides the navigation bar with sticky immersive mode; portrait only hides
            // the status bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateSystemUiVisibility(this.getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateSystemUiVisibility(newConfig);
    }
}
