// Stand-in for the MoPub SDK (not served by any registry): only the members the MoPub adapters call.
package com.mopub.mobileads;

import com.mopub.common.MoPubReward;

import java.util.ArrayList;
import java.util.List;

// Appends each report, with the ad network id, to EVENTS.
public class MoPubRewardedVideoManager {

    public static final List<String> EVENTS = new ArrayList<>();

    public static void onRewardedVideoLoadSuccess(Class<? extends CustomEventRewardedAd> customEventClass, String thirdPartyId) {
        EVENTS.add("loadSuccess " + thirdPartyId);
    }

    public static void onRewardedVideoLoadFailure(Class<? extends CustomEventRewardedAd> customEventClass, String thirdPartyId,
                                                  MoPubErrorCode errorCode) {
        EVENTS.add("loadFailure " + thirdPartyId + " " + errorCode);
    }

    public static void onRewardedVideoStarted(Class<? extends CustomEventRewardedAd> customEventClass, String thirdPartyId) {
        EVENTS.add("started " + thirdPartyId);
    }

    public static void onRewardedVideoClicked(Class<? extends CustomEventRewardedAd> customEventClass, String thirdPartyId) {
        EVENTS.add("clicked " + thirdPartyId);
    }

    public static void onRewardedVideoClosed(Class<? extends CustomEventRewardedAd> customEventClass, String thirdPartyId) {
        EVENTS.add("closed " + thirdPartyId);
    }

    public static void onRewardedVideoCompleted(Class<? extends CustomEventRewardedAd> customEventClass, String thirdPartyId,
                                                MoPubReward moPubReward) {
        EVENTS.add("completed " + thirdPartyId + " " + moPubReward.getLabel() + " " + moPubReward.getAmount());
    }
}
