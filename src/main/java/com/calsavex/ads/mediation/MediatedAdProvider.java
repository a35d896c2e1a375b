/*
 * Abstract provider that builds a mediated view or interstitial and reports back through the given
 * listener; the static factory resolves a provider for a display manager.
 */
package com.calsavex.ads.mediation;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.calsavex.ads.Controller;
import com.calsavex.ads.exceptions.ErrorLevel;

import java.lang.reflect.Constructor;

import org.json.JSONObject;

public abstract class MediatedAdProvider {
    public abstract void createAdView(Context context, JSONObject params, MediatedAdViewListener adViewListener);

    public abstract void createInterstitial(Context context, JSONObject params, MediatedInterstitialAdListener adViewListener);

    /**
     * Only FACEBOOK yields a provider, loaded by class name through its Context constructor so
     * there is no compile-time link to the adapter; any failure, such as the class being absent,
     * is logged and gives null, as does every other manager.
     */
    @Nullable
    static public MediatedAdProvider factory(DisplayManager manager) {
        if (manager == DisplayManager.FACEBOOK) {
            try {
                Context ctx = Controller.getInstance().getContext();
                Class<?> clazz = Class.forName("com.calsavex.ads.facebookadapter.FacebookAdProvider");
                Constructor<?> ctor = clazz.getConstructor(Context.class);
                return (MediatedAdProvider) ctor.newInstance(ctx);
            } catch (Exception e) {
                Controller.getInstance().logError("Failed to instantiate Mediation Ad Provider ( " + manager.name() + " ) : " + e.getMessage(),
                        Log.getStackTraceString(e),
                        ErrorLevel.ErrorLevelError);
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }
}
