/*
 * Runs one ad fetch for one placement and reports the result through an AdRequestListener.
 * requestAd first asks InRingAdStore for a ready ad. Otherwise it sends the serialized request
 * data through AdsService and hands the returned ad to internalLoadAd, which wires up preload
 * callbacks and starts preloading on the main thread. The request data object is created once in a
 * constructor and shared with AdRequestBuilder and the setters, so their changes made before
 * requestAd appear in the sent body.
 */
package com.calsavex.ads.request;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.InRing;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.listeners.AdRequestListener;
import com.calsavex.ads.service.AdsService;
import com.calsavex.ads.worker.InRingAdStore;

import java.util.Random;

import org.json.JSONObject;

public class AdRequest {
    static final String TAG = "AdRequest";

    /**
     * Set on the first requestAd call and never cleared, so any later call on the same instance
     * goes straight to the error branch.
     */
    protected boolean wasRequested = false;
    protected String id;
    protected AdUnit ad;

    final private AdRequestData requestData;
    protected AdRequestListener adRequestListener;

    private String placementId;


    public AdRequest(){
        this((String) null);
    }

    public AdRequest(String placementId){
        this.placementId = placementId;
        generateId();

        requestData = new AdRequestData(id, placementId);
    }

    /**
     * Restores a request from a serialized body. When the JSON parses and has an id, that data and
     * id are reused and the placement is written into ext.dio; the impression entry keeps whatever
     * it was parsed or built with. Otherwise it falls back to the same steps as the
     * single-argument constructor.
     */
    public AdRequest(String placementId, String adREquestJsonString) {
        AdRequestData data = AdRequestData.fromJsonString(adREquestJsonString);
        if (data != null) {
            requestData = data;
            this.id = requestData.requestId;

            setPlacementId(placementId);
        } else {
            this.placementId = placementId;
            generateId();

            requestData = new AdRequestData(id, placementId);
        }
    }

    /**
     * Takes a random long, converts it to double, writes that double's bit pattern as hex and
     * appends this object's hash code in decimal.
     */
    private void generateId(){
        id = Long.toHexString(
                Double.doubleToLongBits(
                        new Random().nextLong()
                )
        ) + this.hashCode();
    }

    public AdRequestData getAdRequestData() {
        return requestData;
    }

    public String getPlacementId() {
        return placementId;
    }

    /**
     * Updates both the local field and ext.dio of the request data, so the next body() carries the
     * new placement.
     */
    public void setPlacementId(String placementId) {
        this.placementId = placementId;
        this.requestData.ext.dio.placementId = placementId;
    }

    public void setAdRequestListener(@NonNull AdRequestListener adRequestListener) {
        this.adRequestListener = adRequestListener;
    }

    public void requestAd() {
        // A reused instance gets onNoAds with ErrorLoadingProviderMoreThanOnce and sends nothing.
        if (wasRequested){
            if (this.adRequestListener != null) {
                this.adRequestListener.onNoAds(new DIOError(
                    DioErrorCode.ErrorLoadingProviderMoreThanOnce,
                    new Error("Ad request has been used, create another ad request")));
            }
        } else {
            wasRequested = true;
            this.ad = null;

            // A stored ad is handed over at once, tagged with this request's id, with no network
            // call and no preload. The listener is called synchronously inside requestAd, so it
            // must be set beforehand.
            InRingAdStore store = InRingAdStore.getInstance();
            InRing pullAd = store.getAd(placementId);
            if (pullAd != null) {
                this.ad = pullAd;
                pullAd.setRequestId(id);
                Controller.getInstance().logMessage( "InRingAd provided from store. ", Log.DEBUG, "DIO_SDK");
                if (this.adRequestListener != null) {
                    this.adRequestListener.onAdReceived(this.ad);
                }
            }
            else {
                JSONObject requestBody = new AdRequestBuilder(this).body();
                new AdsService().requestAd(requestBody, placementId, new AdsService.AdsResponseListener() {
                    @Override
                    public void onSuccessResponse(AdUnit ad) {
                        AdRequest.this.ad = ad;
                        internalLoadAd();
                    }

                    @Override
                    public void onError(DIOError error) {
                        // Service errors surface as onNoAds, while failures after an ad arrives
                        // surface as onFailedToLoad.
                        if (AdRequest.this.adRequestListener != null) {
                            AdRequest.this.adRequestListener.onNoAds(error);
                            Controller.getInstance().logMessage( " No ads. ", Log.DEBUG, "DIO_SDK");
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the ad from parsed response data and loads it.
     */
    void createAndLoadAd(JSONObject data) {
        // If createAd yields null, internalLoadAd reports ErrorNoAds.
        ad = AdsService.createAd(data, placementId);
        internalLoadAd();
    }

    /**
     * Maps the preload outcome of the current ad to listener calls: an error becomes ErrorNoAds
     * wrapping the cause, a no-fill becomes ErrorNoFill, and success becomes onAdReceived.
     */
    protected void internalLoadAd() {
        if (ad == null) {
            if (adRequestListener != null)
                adRequestListener.onFailedToLoad(new DIOError(DioErrorCode.ErrorNoAds, new Error("No ads")));
            return;
        }

        // The listener is attached before preload is posted, so callbacks fired during preload are
        // not missed.
        ad.addPreloadListener(new AdUnit.OnPreloadListener() {
            @Override
            public void onError(DIOError error) {
                Controller.getInstance().logMessage( "No ads. ", Log.DEBUG, "DIO_SDK");
                if (adRequestListener != null)
                    adRequestListener.onFailedToLoad(new DIOError(DioErrorCode.ErrorNoAds, error));
            }

            @Override
            public void onNoFill() {
                Controller.getInstance().logMessage( "No fill. ", Log.DEBUG, "DIO_SDK");
                if (adRequestListener != null)
                    adRequestListener.onFailedToLoad(new DIOError(DioErrorCode.ErrorNoFill, new Error("No fill")));
            }

            @Override
            public void onLoaded() {
                Controller.getInstance().logMessage( "Ad loaded. " + ad.getDescription(), Log.DEBUG, "DIO_SDK");
                if (adRequestListener != null) {
                    adRequestListener.onAdReceived(ad);
                }
            }
        });

        // Preload runs on the main looper; any exception it throws there is reported as ErrorMisc
        // rather than reaching the looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Controller.getInstance().logMessage("Loading ad.... " + ad.getDescription(), Log.DEBUG, "DIO_SDK");
                ad.preload();
            } catch (Exception error) {
                error.printStackTrace();
                if (adRequestListener != null) {
                    adRequestListener.onFailedToLoad(new DIOError(DioErrorCode.ErrorMisc, error));
                }
                Controller.getInstance().logMessage("Error loading ad. " + ad.getDescription(), Log.DEBUG, "DIO_SDK");
            }
        });
    }

    public AdUnit getAd() {
        return ad;
    }

    public String getId() {
        return id;
    }

    public boolean wasRequested() {
        return wasRequested;
    }

    /**
     * Set ad's additional information
     * @param label String[] ad's additional information. eg. ["newsfeed", "menu", "vip", "onboarding"]
     */
    public void setLabel(String[] label) {
        // Stored in ext.dio; a null or empty array is left out of the sent body.
        requestData.ext.dio.label = label;
    }
}
