/*
 * Abstract base for ad placements, holding the placement id, name, unit type, a sound-control flag
 * and the ad requests made for it. A static factory maps a JSON description to the matching
 * subclass. addAdRequest replaces an entry with the same request id instead of adding a second
 * one, and requests are looked up by id. The ORTB path parses a response, registers the resulting
 * request, then asks it for an ad and reports to an OnORTBLoadListener; finishAllAds closes every
 * loaded ad and empties the list.
 */
package com.calsavex.ads.placements;

import android.annotation.SuppressLint;
import android.util.Log;

import androidx.annotation.NonNull;

import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.listeners.AdRequestListener;
import com.calsavex.ads.request.AdRequest;
import com.calsavex.ads.request.AdRequestBuilder;
import com.calsavex.ads.request.ORTBRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public abstract class Placement {

    public static final String DEFAULT_TITLE_TEXT = "Sponsored";

    protected String id;
    protected String name;
    protected AdUnitType type;

    private boolean showSoundControl = true;

    private final List adRequests = new ArrayList();

    public Placement(String id, String name){
        this.id = id;
        this.name = name;
    }

    public static Placement factory(JSONObject data){
        try {
            String type_str = data.optString("type", "notype");
            // The type string is upper-cased with Locale.US, so "banner" becomes BANNER; a string
            // matching no AdUnitType constant makes valueOf throw, which the catch turns into a
            // logged null.
            AdUnitType type = AdUnitType.valueOf(type_str.toUpperCase(Locale.US));

            // A missing id or name makes getString throw a JSONException, which also ends in null.
            String id = data.getString("id");
            String name = data.getString("name");
            switch (type) {
                case INTERSTITIAL:
                    return new InterstitialPlacement(id, name);
                case BANNER:
                    return new BannerPlacement(id, name);
                case INFEED:
                    return new InfeedPlacement(id, name);
                case MEDIUMRECTANGLE:
                    return new MediumRectanglePlacement(id, name);
                case INTERSCROLLER:
                    return new InterscrollerPlacement(id, name);
                case REWARDEDVIDEO:
                    return new RewardedVideoPlacement(id, name);
                case INLINE:
                    return new InlinePlacement(id, name);
                case INRING:
                    return new InRingPlacement(id, name);
                default:
                    return null;
            }
        } catch (Exception e) {
            Log.e("DIO_SDK", e.getLocalizedMessage(), e);
            return null;
        }
    }

    public synchronized AdRequest newAdRequest(){
        AdRequest adRequest = new AdRequest(id);
        addAdRequest(adRequest);

        return adRequest;
    }

    /**
     * The placement id is written onto the request first, then a request with the same id is
     * looked up; a miss is expected and arrives as an exception.
     */
    public synchronized void addAdRequest(@NonNull AdRequest adRequest){
        adRequest.setPlacementId(id);
        AdRequest oldAdRequest = null;
        try {
            oldAdRequest = getAdRequestById(adRequest.getId());
        } catch (DioSdkException ignored) {
        }

        // A match is replaced in place, so its position in the list is kept; otherwise the request
        // is appended.
        if(oldAdRequest != null) {
            int posToAdd = adRequests.indexOf(oldAdRequest);
            adRequests.set(posToAdd, adRequest);
        } else {
            adRequests.add(adRequest);
        }

    }

    public AdRequestBuilder newAdRequestBuilder(){
        AdRequest adRequest = new AdRequest(id);
        addAdRequest(adRequest);
        return new AdRequestBuilder(adRequest);
    }

    /**
     * Linear scan that returns the first request whose non-null id equals the argument; a null or
     * unknown id throws DioSdkException instead of returning null.
     */
    public AdRequest getAdRequestById(String adRequestId) throws DioSdkException {
        if(adRequestId == null) throw new DioSdkException("null passed as a request id" + "Placement id: " + id);
        for (Object ar: adRequests){
            AdRequest adr = (AdRequest) ar;
            if(adr.getId() != null && adr.getId().equals(adRequestId)) return adr;
        }

        throw new DioSdkException("No ad request for id " + adRequestId + "Placement id: " + id);
    }

    @SuppressLint("NewApi")
    public synchronized void destroyAdRequest(String adRequestId){
        // Removes every entry with that id; removeIf needs a newer Android API level, which the
        // lint suppression above accepts.
        adRequests.removeIf(adr -> {
            if(adr != null && ((AdRequest)adr).getId().equals(adRequestId))
                return true;
            return false;
        });
    }

    public String getId(){
        return this.id;
    }
    public String getName(){
        return this.name;
    }
    public AdUnitType getType(){
        return this.type;
    }

    public void clearAdRequests(){
        adRequests.clear();
    }

    protected synchronized void newORTBRequest(String ortbResp, OnORTBLoadListener listener) {
        ORTBRequest ortbRequest = new ORTBRequest(id);
        // The callback reports either a parse error, passed straight to the listener, or success;
        // only on success is the request registered, so that getAdRequestById can find it, and its
        // ad requested.
        ortbRequest.init(ortbResp, (error) -> {
            if(error != null) {
                listener.onFailToLoad(error);
            } else {
                addAdRequest(ortbRequest);
                loadAdFromORTB(ortbRequest, listener);
            }
        });
    }

    protected void loadAdFromORTB(ORTBRequest ortbRequest, OnORTBLoadListener listener) {
        // The listener is attached before requestAd so the result reaches it; no-ads and load
        // failure are both reported as onFailToLoad.
        ortbRequest.setAdRequestListener(new AdRequestListener() {
            @Override
            public void onAdReceived(Ad ad) {
               listener.onLoaded(ad);
            }

            @Override
            public void onNoAds(DIOError error) {
                listener.onFailToLoad(error);
            }

            @Override
            public void onFailedToLoad(DIOError error) {
                listener.onFailToLoad(error);
            }
        });
        ortbRequest.requestAd();
    }

    public boolean isShowSoundControl() {
        return showSoundControl;
    }

    public void setShowSoundControl(boolean showSoundControl) {
        this.showSoundControl = showSoundControl;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null) return false;
        if(obj.getClass() != getClass()) return false;
        Placement compared = (Placement)obj;
        // Two placements are equal when they have the same class, name, id and unit type; name and
        // id must be non-null on this side.
        if(name.equals(compared.name) && id.equals(compared.id) && type == compared.type) return true;
        return false;
    }

    public synchronized void finishAllAds() {
        // Ads are gathered first and then closed; requests without an ad contribute null, which is
        // skipped. Afterwards the request list is emptied.
        List <Ad> currentAds = new ArrayList<>();
        for(Object ar : adRequests) {
            currentAds.add(((AdRequest) ar).getAd());
        }
        for(Ad ad : currentAds) {
            if(ad != null) ad.close();
        }
        currentAds.clear();
        adRequests.clear();
    }

    public interface OnORTBLoadListener {
        void onLoaded(Ad ad);
        void onFailToLoad(DIOError e);
    }
}
