// Stand-in for the MoPub SDK (not served by any registry): only the members the MoPub adapters call.
package com.mopub.mobileads;

import com.mopub.common.MoPubReward;

import java.util.function.Consumer;

// Hands each report, with the ad network id, to the listener MoPub's host has set.
public class MoPubRewardedVideoManager {

    public static Consumer<String> listener = event -> { };

    public static void onRewardedVideoLoadSuccess(Class<? extends CustomEventRewardedAd> customEventClass, String thirdPartyId) {
        listener.accept("loadSuccess " + thirdPartyId);
    }

    public static void onRewardedVideoLoadFailure(Class<? extends CustomEventRewardedAd> customEventClass, String thirdPartyId,
                                                  MoPubErrorCode errorCode) {
        listener.accept("loadFailure " + thirdPartyId + " " + errorCode);
    }

    public static void onRewardedVideoPlaybackError(Class<? extends CustomEventRewardedAd> customEventClass, String thirdPartyId,
                                                    MoPubErrorCode errorCode) {
        listener.accept("playbackError " + thirdPartyId + " " + errorCode);
    }

    public static void onRewardedVideoStarted(Class<? extends CustomEventRewardedAd> customEventClass, String thirdPartyId) {
        listener.accept("started " + thirdPartyId);
    }

    public static void onRewardedVideoClicked(Class<? extends CustomEventRewardedAd> customEventClass, String thirdPartyId) {
        listener.accept("clicked " + thirdPartyId);
    }

    public static void onRewardedVideoClosed(Class<? extends CustomEventRewardedAd> customEventClass, String thirdPartyId) {
        listener.accept("closed " + thirdPartyId);
    }

    public static void onRewardedVideoCompleted(Class<? extends CustomEventRewardedAd> customEventClass, String thirdPartyId,
                                                MoPubReward moPubReward) {
        listener.accept("completed " + thirdPartyId + " " + moPubReward.getLabel() + " " + moPubReward.getAmount());
    }
}
