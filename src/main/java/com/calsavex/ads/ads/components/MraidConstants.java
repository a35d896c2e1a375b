/*
 * Holds the string constants used by the MRAID bridge: the version reported to JavaScript, the
 * placement type, event names sent to the ad, and container state values. close and fallback both
 * set the hidden state.
 */
package com.calsavex.ads.ads.components;

public class MraidConstants {
    public static final String SDK_NAME = "com.calsavex SDK";
    /**
     * getVersion returns this value to the ad's JavaScript.
     */
    public static final String MRAID_VERSION = "3.0";
    public static final String MRAID_PLACEMENT_TYPE = "interstitial";
    public static final String MRAID_READY_EVENT = "ready";
    /**
     * An event name outside the MRAID set, kept alongside the standard ones.
     */
    public static final String NONMRAID_VIEWABILITY_POSITION_EVENT = "viewabilityPosition";
    public static final String MRAID_ERROR_EVENT = "error";
    public static final String MRAID_SIZE_CHANGE_EVENT = "sizeChange";
    public static final String MRAID_VIEWABLE_CHANGE_EVENT = "viewableChange";
    public static final String MRAID_STATE_CHANGE_EVENT = "stateChange";
    public static final String MRAID_EXPOSURE_CHANGE_EVENT = "exposureChange";
    /**
     * These state strings are what getState returns to JavaScript after setContainerState stores
     * them.
     */
    public static final String MRAID_CONTAINER_DEFAULT_STATE = "default";
    public static final String MRAID_CONTAINER_LOADING_STATE = "loading";
    public static final String MRAID_CONTAINER_EXPANDED_STATE = "expanded";
    public static final String MRAID_CONTAINER_RESIZED_STATE = "resized";
    public static final String MRAID_CONTAINER_HIDDEN_STATE = "hidden";
}
