/*
 * Holds the app's consent state (consent, GDPR flag, wording, change time and a pending-change
 * flag), persists every change to the "com.calsavex" preferences, and keeps a JSON mirror of the
 * IABTCF_ values read through CMPStorage. The constructor first takes a full snapshot of the IAB
 * values, then registers a listener on the default preferences that refreshes single keys as they
 * change, and finally restores the stored state. set, setGDPR and resetState mark the state as
 * changed; getAndFlush reports it and clears that flag, so a change is reported once.
 */
package com.calsavex.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.calsavex.ads.consent.iab.CMPStorage;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the consent and GDPR state in the "com.calsavex" preferences, and mirrors the IABTCF_ keys
 * from the default preferences into one JSON object.
 */
public class ConsentIManager {
    /**
     * Restored from the "gdpr" key; setGDPR stores YES or NO here.
     */
    private ConsentState gdpr;
    private ConsentState state;
    private String wording;
    /**
     * Epoch milliseconds of the last recorded change; 0 when nothing was ever stored.
     */
    private long lastChangeTs;
    /**
     * Set by every recorded change and cleared only by getAndFlush, both in memory and in
     * "consentChanged".
     */
    private boolean changed;

    /**
     * Shared, mutable mirror filled once in the constructor and then updated key by key from the
     * preference listener.
     */
    private JSONObject iabConsentProps = new JSONObject();

    private SharedPreferences preferences;
    private SharedPreferences defaultPreferences;
    /**
     * SharedPreferences holds change listeners weakly, so this field keeps the listener reachable
     * for as long as the manager lives.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener iabPreferenceListener;


    public ConsentIManager(Context context) {
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The snapshot is taken before the listener exists; later changes then arrive through the
        // listener one key at a time.
        fillIabConsentProps(context);

        registerPreferenceListener(defaultPreferences, context);
        preferences = context.getSharedPreferences("com.calsavex", Context.MODE_PRIVATE);
        // State init from storage
        this.state = parseState(preferences.getString("consentState", ConsentState.UNKNOWN.name()));
        this.gdpr = parseState(preferences.getString("gdpr", ConsentState.UNKNOWN.name()));
        this.wording = preferences.getString("consentWordingChanged", "");
        this.lastChangeTs = preferences.getLong("consentLastChangeTs", 0);
        this.changed = preferences.getBoolean("consentChanged", false);
    }

    private ConsentState parseState(String consent) {
        // get ConsentState enum value, parse string. return UNKNOWN in case of wrong string.
        try {
            // valueOf matches the exact constant name, so "yes" for YES is rejected and yields
            // UNKNOWN.
            return ConsentState.valueOf(consent);
        } catch (IllegalArgumentException ignored){}
        return ConsentState.UNKNOWN;
    }

    /**
     * Copies all eighteen IABTCF_ values into the JSON mirror under their preference key names.
     */
    private void fillIabConsentProps(Context context) {
        try {

            iabConsentProps.put("IABTCF_CmpSdkID", CMPStorage.getCmpSdkId(context));
            iabConsentProps.put("IABTCF_CmpSdkVersion", CMPStorage.getCmpSdkVersion(context));
            iabConsentProps.put("IABTCF_PolicyVersion", CMPStorage.getTcfVersion(context));
            iabConsentProps.put("IABTCF_gdprApplies", CMPStorage.getGdprApplies(context));
            iabConsentProps.put("IABTCF_PublisherCC", CMPStorage.getPublisherCode(context));
            iabConsentProps.put("IABTCF_PurposeOneTreatment", CMPStorage.getPurposeOneTreatment(context));
            iabConsentProps.put("IABTCF_UseNonStandardStacks", CMPStorage.getUseNonStandardStacks(context));
            iabConsentProps.put("IABTCF_TCString", CMPStorage.getTcString(context));
            iabConsentProps.put("IABTCF_VendorConsents", CMPStorage.getVendorConsent(context));
            iabConsentProps.put("IABTCF_VendorLegitimateInterests", CMPStorage.getVendorLegitimateInterests(context));
            iabConsentProps.put("IABTCF_PurposeConsents", CMPStorage.getPurposeConsent(context));
            iabConsentProps.put("IABTCF_PurposeLegitimateInterests", CMPStorage.getPurposeLegitimateInterests(context));
            iabConsentProps.put("IABTCF_SpecialFeaturesOptIns", CMPStorage.getSpecialFeaturesOptIns(context));
            iabConsentProps.put("IABTCF_PublisherRestrictions", CMPStorage.getPublisherRestrictions(context));
            iabConsentProps.put("IABTCF_PublisherConsent", CMPStorage.getPublisherConsent(context));
            iabConsentProps.put("IABTCF_PublisherLegitimateInterests", CMPStorage.getPublisherLegitimateInterests(context));
            iabConsentProps.put("IABTCF_PublisherCustomPurposesConsents", CMPStorage.getPublisherCustomPurposesConsent(context));
            iabConsentProps.put("IABTCF_PublisherCustomPurposesLegitimateInterests", CMPStorage.getPublisherCustomPurposesLegitimateInterests(context));
        } catch (JSONException e) {
            // A JSONException aborts the remaining puts, so keys after the failing one stay absent
            // from the mirror.
            Log.e("com.calsavex.ads.consent", e.getLocalizedMessage());
        }
    }

    private void registerPreferenceListener(final SharedPreferences sharedPreferences, final Context context) {
        iabPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences changedPreferences, String key) {
                // Only reacts to the registered default preferences and skips null keys; keys
                // outside the switch below leave the mirror unchanged.
                if (key != null && changedPreferences.equals(sharedPreferences)) {
                    try {
                        // Each case re-reads only the changed value, keeping the other entries as
                        // they were.
                        switch (key) {
                            case "IABTCF_CmpSdkID":
                                iabConsentProps.put(key, CMPStorage.getCmpSdkId(context));
                                break;
                            case "IABTCF_CmpSdkVersion":
                                iabConsentProps.put(key, CMPStorage.getCmpSdkVersion(context));
                                break;
                            case "IABTCF_PolicyVersion":
                                iabConsentProps.put(key, CMPStorage.getTcfVersion(context));
                                break;
                            case "IABTCF_gdprApplies":
                                iabConsentProps.put(key, CMPStorage.getGdprApplies(context));
                                break;
                            case "IABTCF_PublisherCC":
                                iabConsentProps.put(key, CMPStorage.getPublisherCode(context));
                                break;
                            case "IABTCF_PurposeOneTreatment":
                                iabConsentProps.put(key, CMPStorage.getPurposeOneTreatment(context));
                                break;
                            case "IABTCF_UseNonStandardStacks":
                                iabConsentProps.put(key, CMPStorage.getUseNonStandardStacks(context));
                                break;
                            case "IABTCF_TCString":
                                iabConsentProps.put(key, CMPStorage.getTcString(context));
                                break;
                            case "IABTCF_VendorConsents":
                                iabConsentProps.put(key, CMPStorage.getVendorConsent(context));
                                break;
                            case "IABTCF_VendorLegitimateInterests":
                                iabConsentProps.put(key, CMPStorage.getVendorLegitimateInterests(context));
                                break;
                            case "IABTCF_PurposeConsents":
                                iabConsentProps.put(key, CMPStorage.getPurposeConsent(context));
                                break;
                            case "IABTCF_PurposeLegitimateInterests":
                                iabConsentProps.put(key, CMPStorage.getPurposeLegitimateInterests(context));
                                break;
                            case "IABTCF_SpecialFeaturesOptIns":
                                iabConsentProps.put(key, CMPStorage.getSpecialFeaturesOptIns(context));
                                break;
                            case "IABTCF_PublisherRestrictions":
                                iabConsentProps.put(key, CMPStorage.getPublisherRestrictions(context));
                                break;
                            case "IABTCF_PublisherConsent":
                                iabConsentProps.put(key, CMPStorage.getPublisherConsent(context));
                                break;
                            case "IABTCF_PublisherLegitimateInterests":
                                iabConsentProps.put(key, CMPStorage.getPublisherLegitimateInterests(context));
                                break;
                            case "IABTCF_PublisherCustomPurposesConsents":
                                iabConsentProps.put(key, CMPStorage.getPublisherCustomPurposesConsent(context));
                                break;
                            case "IABTCF_PublisherCustomPurposesLegitimateInterests":
                                iabConsentProps.put(key, CMPStorage.getPublisherCustomPurposesLegitimateInterests(context));
                                break;
                        }
                    } catch (JSONException e) {
                        Log.e("com.calsavex.ads.consent", e.getLocalizedMessage());
                    }
                }
            }
        };
        sharedPreferences.registerOnSharedPreferenceChangeListener(iabPreferenceListener);
    }

    /**
     * Returns the live object, so callers see later updates made by the listener.
     */
    public JSONObject getIabConsentProps() {
        return iabConsentProps;
    }

    public ConsentState getState() {
        return this.state;
    }

    public ConsentState getGdpr() {
        return this.gdpr;
    }

    /**
     * Unlike set, this always records a change, even when the state is already UNKNOWN, and stamps
     * the current time.
     */
    public void resetState() {
        this.state = ConsentState.UNKNOWN;
        this.gdpr = ConsentState.UNKNOWN;

        this.changed = true;
        this.wording = "";
        this.lastChangeTs = new Date().getTime();

        // All five keys are written together so a restart restores the same state the fields hold.
        preferences.edit()
            .putBoolean("consentChanged", changed)
            .putString("consentState", state.name())
            .putString("gdpr", gdpr.name())
            .putString("consentWordingChanged", wording)
            .putLong("consentLastChangeTs", lastChangeTs)
            .apply();
    }

    /**
     * Builds a report of the current state; wording and lastChangedTs are included only while a
     * change is pending. After set(YES, NO, "w", 5), the first call returns changed true with
     * wording "w" and lastChangedTs 5, and a second call returns changed false without those two
     * keys.
     */
    public JSONObject getAndFlush() {
        JSONObject result = new JSONObject();
        try {
            result.put("state", this.state);
            result.put("changed", this.changed);
            result.put("gdpr", this.gdpr);
            if (this.changed) {
                result.put("wording", this.wording);
                result.put("lastChangedTs", this.lastChangeTs);

                // Clearing the flag on disk too keeps a restart from reporting the same change
                // again.
                preferences.edit().putBoolean("consentChanged", false).apply();
                this.changed = false;
            }
            return result;
        } catch (JSONException e) {
            // Callers get null instead of a partial report when building the JSON fails.
            return null;
        }
    }

    public void set(ConsentState state, ConsentState gdpr, String wording, long timestamp) {
        // A call that differs only in timestamp counts as no change: nothing is stored and changed
        // keeps its value.
        if (this.state == state && this.wording.equals(wording) && this.gdpr == gdpr) return;
        this.changed = true;
        this.state = state;
        this.gdpr = gdpr;
        this.wording = wording;
        this.lastChangeTs = timestamp;

        // The caller's timestamp is stored as given, not the current time.
        preferences.edit()
            .putBoolean("consentChanged", changed)
            .putString("consentState", state.name())
            .putString("gdpr", gdpr.name())
            .putString("consentWordingChanged", wording)
            .putLong("consentLastChangeTs", timestamp)
            .apply();
    }
    /**
     * Keeps the current consent state but clears the wording and stamps now. If gdpr already
     * matches, the state is unchanged and the wording is already empty, set returns without
     * recording anything.
     */
    public void setGDPR(boolean isEEA) {
        ConsentState size = isEEA ? ConsentState.YES: ConsentState.NO;
        set(this.state, size, "", new Date().getTime());
    }

}
