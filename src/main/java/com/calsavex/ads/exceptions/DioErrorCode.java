package com.calsavex.ads.exceptions;

/**
 * Dio Error Codes
 */
public enum DioErrorCode {

    /**
     * Misc. error
     */
    ErrorMisc(0),

    /**
     * No Data in the response
     */
    ErrorNoDataInResponse(1),

    /**
     * No "placements" section in response
     */
    ErrorNoPlacementsSectionInResponse(2),

    /**
     * Unknown Placement Type
     */
    ErrorUnknownPlacementType(3),

    /**
     * More than once loading the same provider
     */
    ErrorLoadingProviderMoreThanOnce(4),

    /**
     * No Fill
     */
    ErrorNoFill(5),

    /**
     * No Ads
     */
    ErrorNoAds(6),

    /**
     * Error when trying to show an Ad
     */
    ErrorShowAd(7),

    /**
     * Parsing error
     */
    ErrorParsing(9),

    /**
     * Error loading an ad
     */
    ErrorLoading(10),

    /**
     * Error when playing media content (video or image)
     */
    ErrorPlayingMedia(11),

    /**
     * Codes are fixed numbers, not ordinals; 8 is unused, so from ErrorParsing on the value is one
     * above the ordinal.
     */
    ErrorUnsupportedPlatform(12),

    ErrorLoadingMediationAdProvider(13);

    private final int value;

    DioErrorCode(int value) {
        this.value = value;
    }

    /**
     * For example, ErrorParsing returns 9 although its ordinal is 8.
     */
    public int getValue() {
        return this.value;
    }
}
