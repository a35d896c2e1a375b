/*
 * Shows a full-screen interstitial ad or opens a click-through URL, depending on the "cmd" extra
 * of the launching intent. onCreate first checks that Controller is initialized and that an intent
 * exists, then sets up an immersive window in postCreate. After that it either opens the "clk" URL
 * in another app, or looks up the AdUnit by placement and request id and renders it into this
 * activity. Pause, resume and orientation changes are passed to the ad unit or to a listener. On
 * destroy it releases the Controller's interstitial lock, closes an impressed ad and detaches the
 * ad unit from this activity.
 */
package com.calsavex.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.transition.Explode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.components.MraidAdController;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.exceptions.ErrorLevel;
import com.calsavex.ads.tools.MessageLogger;

public class DioInterstitialActivity extends Activity {
    /**
     * Set only after a successful lookup in renderAd and null in the redirect path, so every
     * lifecycle method that uses it checks for null first.
     */
    AdUnit adUnit;
    String placementId;
    String requestId;
    String appId;
    String campaignId;
    public static final String ORIENTATION_PORTRAIT = "portrait";
    public static final String ORIENTATION_LANDSCAPE = "landscape";

    /**
     * Read by onBackPressed, which ignores the back key while this is false; the redirect path
     * sets it back to true.
     */
    private boolean backEnabled = true;
    OnOrientationChangeListener orientationListener;

    /**
     * Called from onConfigurationChanged with the new Configuration orientation value.
     */
    public interface OnOrientationChangeListener{

        public void onOrientationChange(int orientation);
    }

    /**
     * Runs on the UI thread. appId and campaignId are copied from the intent only when both extras
     * are present, and then the "clk" URL is opened.
     */
    private void handleRedirectIntent() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setBackEnabled(true);
                Intent i = getIntent();

                if (i.hasExtra("appId") && i.hasExtra("cpnId")) {
                    DioInterstitialActivity.this.appId = i.getStringExtra("appId");
                    DioInterstitialActivity.this.campaignId = i.getStringExtra("cpnId");
                }

                doExtRedirect(i.getStringExtra("clk"));
            }
        });
    }

    /**
     * Resolves the ad from the Controller by placement id and then request id. A DioSdkException
     * from that lookup is rethrown as an error-level DioSdkInternalException, which onCreate logs
     * before finishing. If no ad is found, the activity finishes without rendering anything.
     */
    private void renderAd() throws DioSdkInternalException {
        try {
            Controller controller = Controller.getInstance();
            Intent i = getIntent();

            this.placementId = i.getStringExtra("placementId");
            this.requestId = i.getStringExtra("requestId");

            AdUnit adUnit;

            try {
                adUnit = controller.getPlacement(this.placementId).getAdRequestById(this.requestId).getAd();
            } catch (DioSdkException e) {
                throw new DioSdkInternalException(e.getMessage(), ErrorLevel.ErrorLevelError);
            }
            if (adUnit == null) {
                DioInterstitialActivity.this.finish();
                return;
            }
            // Any error the ad unit reports through this listener closes the activity.
            adUnit.setOnErrorListener(new AdUnit.OnErrorListener() {
                @Override
                public void onError() {
                    DioInterstitialActivity.this.finish();
                }
            });
            // Stored before rendering so that pause, resume, destroy and onActivityResult can
            // reach the ad.
            DioInterstitialActivity.this.adUnit = adUnit;
            adUnit.render(this);

        }catch (Throwable t){
            throw t;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the Controller is not initialized, the activity logs a stack trace of the calling
        // path and closes at once.
        if(!Controller.getInstance().isInitialized()){
            Controller.getInstance().logError(
                    "DioInterstitialActivity onCreate: Controller not initialized",
                    Log.getStackTraceString(new Throwable("Who called me?")),
                    ErrorLevel.ErrorLevelError);

            DioInterstitialActivity.this.finish();
            return;
        }

        Intent i = getIntent();

        if (i == null) {
            Controller.getInstance().logError("DioInterstitialActivity: Intent is null!", null, ErrorLevel.ErrorLevelError);
            DioInterstitialActivity.this.finish();

            return;
        }
        // Window features are requested here, before any content is added, because
        // requestWindowFeature must come before content is set.
        postCreate();

        Log.d("DIO_SDK", "Intent: " + i);

        String cmd = i.getStringExtra("cmd");
        // Only "redirect" and "renderAdComponents" do any work; any other command leaves the
        // activity open with nothing rendered.
        switch (cmd) {
            case "redirect":
                try {
                    handleRedirectIntent();
                } catch (Exception e) {
                    Log.e("DIO_SDK", "Click redirect failed due to an exception : " + e.getLocalizedMessage(), e);
                    DioInterstitialActivity.this.finish();
                }
                break;
            case "renderAdComponents":
                try {
                    renderAd();
                } catch (DioSdkInternalException e) {
                    Log.e("DIO_SDK", e.getLocalizedMessage(), e);
                    DioInterstitialActivity.this.finish();
                }
                break;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.adUnit != null) {
            Controller.getInstance().logMessage("Pausing Interstitial activity. " + this.adUnit.getDescription(), MessageLogger.DEBUG, "DIO_SDK");
            this.adUnit.activityPaused();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.adUnit != null) {
            Controller.getInstance().logMessage("Resuming Interstitial activity. " + this.adUnit.getDescription(), MessageLogger.DEBUG, "DIO_SDK");

            this.adUnit.activityResumed();

        }
    }

    /**
     * Removes the title and hides the status and navigation bars, and uses explode transitions for
     * enter and exit. On API 30 and above it also hides the system bars through the insets
     * controller, lets a swipe show them briefly, and lays content into short-edge display
     * cutouts.
     */
    protected void postCreate() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window w = getWindow();
        w.setEnterTransition(new Explode());
        w.setExitTransition(new Explode());

        w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        w.getDecorView().setSystemUiVisibility(uiOptions);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.systemBars());
                insetsController.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }

            w.setNavigationBarContrastEnforced(false);

            WindowManager.LayoutParams lp = w.getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            w.setAttributes(lp);
        }
    }

    /**
     * When an app can handle the VIEW intent, the activity finishes right after starting it. If
     * none can, the error is logged and the activity finishes only when no ad is set, so an ad
     * that was rendered stays on screen.
     */
    public void doExtRedirect(String clkUrl) {
        try {
            DioInterstitialActivity.this.startActivity(new Intent("android.intent.action.VIEW").setData(Uri.parse(clkUrl)));
            DioInterstitialActivity.this.finish();
            return;
        } catch (ActivityNotFoundException exception) {
            Log.e("DIO_SDK", exception.getLocalizedMessage());
        }

        if (adUnit == null) {
            DioInterstitialActivity.this.finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The lock is released first, whatever state the ad is in.
        Controller.getInstance().freeInterstitialLock();

        if (this.adUnit != null) {
            // Only an ad that recorded an impression is closed. An exception from close is printed
            // and does not stop the detach below.
            if (this.adUnit.isImpressed()) {
                try {
                    this.adUnit.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Drops the ad unit's references to this activity.
            this.adUnit.detachActivityRefs();
            Controller.getInstance().logMessage("Ending Interstitial activity. " + this.adUnit.getDescription(), MessageLogger.DEBUG, "DIO_SDK");
        }
    }

    /**
     * Any value other than "portrait" maps to user landscape. A failure from
     * setRequestedOrientation is printed, not rethrown.
     */
    public void requestOrientation(String orientation) {
        int o = getActivityOrientation(orientation);

        try {
            setRequestedOrientation(o);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getOrientation() {

        return this.getResources().getConfiguration().orientation;
    }

    /**
     * Requests the orientation, then reports whether the current configuration already matches it;
     * any value other than "landscape" is compared with portrait. Example: "landscape" on a phone
     * held upright requests landscape but returns false while the configuration still reads
     * portrait.
     */
    public boolean ensureOrientation(String orientation){
        int checkOri = Configuration.ORIENTATION_LANDSCAPE;
        if(!ORIENTATION_LANDSCAPE.equals(orientation)){
            checkOri = Configuration.ORIENTATION_PORTRAIT;
        }

        requestOrientation(orientation);

        if(getOrientation() == checkOri){
            return true;
        }

        return false;
    }

    /**
     * The USER_ variants keep the chosen axis and follow the user's rotation settings within it.
     */
    protected int getActivityOrientation(String orientation) {
        switch (orientation) {
            case ORIENTATION_PORTRAIT:
                return ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
            case ORIENTATION_LANDSCAPE:
            default:
                return ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
        }

    }

    @Override
    public void onBackPressed() {
        if (backEnabled) {
            super.onBackPressed();
        }
    }

    /**
     * Only the orientation field of the new configuration is passed on.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(orientationListener != null){
            orientationListener.onOrientationChange(newConfig.orientation);
        }
    }

    public void setBackEnabled(boolean isEnabled) {
        this.backEnabled = isEnabled;
    }

    public void setOnOrientationChangeListener(OnOrientationChangeListener onOrientationChangeListener) {
        this.orientationListener = onOrientationChangeListener;
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 999 with a canceled result is reported to the MRAID ad as a failed
        // createCalendarEvent. All other results are ignored, and the superclass is not called.
        if (requestCode == 999 && resultCode == Activity.RESULT_CANCELED) {
            ((MraidAdController.MraidAd) adUnit).triggerError("Unable to create calendar event: action canceled", "createCalendarEvent");
        }

    }
}
