/*
 * Keeps a consent state, a gdpr flag, a consent wording and a change timestamp in the private
 * "com.calsavex" preferences, and keeps a JSON copy of the IABTCF_ values that CMPStorage reads
 * from the default preferences. The constructor first copies every IABTCF_ value into that JSON
 * object. It then registers a listener on the default preferences that refreshes one key whenever
 * that key changes, and finally loads the stored consent fields. Writes go through set, setGDPR or
 * resetState, which store the values in memory and in preferences and mark them as changed.
 * getAndFlush reports the current values and clears the changed flag, so the wording and timestamp
 * are reported once per change.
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
 * Holds consent and gdpr state persisted in the "com.calsavex" preferences, and mirrors the IABTCF_
 * keys from the default preferences into a JSON object kept current by a change listener.
 */
public class ConsentIManager {

    /**
     * The consent fields mirror the prefs keys consentState, gdpr, consentWordingChanged,
     * consentLastChangeTs and consentChanged; each writer updates memory and preferences together
     * so the values survive a restart.
     */
    private ConsentState consentState;
    private String wording;

    private ConsentState gdpr;

    private long lastChangeTs;
    /**
     * True from a recorded change until getAndFlush reports it.
     */
    private boolean changed;
    private SharedPreferences prefs;
    private SharedPreferences defaultPrefs;
    /**
     * Created inline so fillIabProps can fill it during construction; the listener updates this
     * same instance afterwards.
     */
    private JSONObject iabConsentProps = new JSONObject();
    /**
     * Held in a field because SharedPreferences keeps only a weak reference to registered
     * listeners; without it the listener could be garbage-collected and updates would stop.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener iabListener;

    public ConsentIManager(Context context) {
        this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The full copy is taken before registering, so the listener only has to patch single keys
        // afterwards.
        fillIabProps(context);
        registerListener(this.defaultPrefs, context);

        this.prefs = context.getSharedPreferences("com.calsavex", Context.MODE_PRIVATE);
        // Missing keys default to UNKNOWN, "", 0 and false, so a fresh install starts with no
        // consent and nothing to report.
        this.consentState = parseState(prefs.getString("consentState", ConsentState.UNKNOWN.name()));
        this.gdpr = parseState(prefs.getString("gdpr", ConsentState.UNKNOWN.name()));
        this.wording = prefs.getString("consentWordingChanged", "");
        this.lastChangeTs = prefs.getLong("consentLastChangeTs", 0);
        this.changed = prefs.getBoolean("consentChanged", false);
    }

    /**
     * Turns a stored enum name back into a ConsentState; a name that is not YES, NO or UNKNOWN,
     * such as "MAYBE", falls back to UNKNOWN instead of throwing.
     */
    private ConsentState parseState(String state) {
        try {
            return ConsentState.valueOf(state);
        } catch (IllegalArgumentException e) {
            return ConsentState.UNKNOWN;
        }
    }

    /**
     * All puts share one try block, so a JSONException on one key skips every key after it, and
     * the error is only logged.
     */
    private void fillIabProps(Context context) {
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
        }
        catch (JSONException e) {
            Log.e("com.calsavex.ads.consent", e.getLocalizedMessage());
        }
    }

    /**
     * The listener re-reads only the key that changed through CMPStorage; keys not listed in the
     * switch are ignored.
     */
    private void registerListener(final SharedPreferences prefs, final Context context) {
        iabListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // A null key, which newer Android versions can deliver when preferences are
                // cleared, is skipped, as are events from any other preferences file.
                if (key != null && sharedPreferences.equals(prefs)) {
                    try {
                        switch (key) {
                            case "IABTCF_CmpSdkID":
                                iabConsentProps.put("IABTCF_CmpSdkID", CMPStorage.getCmpSdkId(context));
                                break;
                            case "IABTCF_CmpSdkVersion":
                                iabConsentProps.put("IABTCF_CmpSdkVersion", CMPStorage.getCmpSdkVersion(context));
                                break;
                            case "IABTCF_PolicyVersion":
                                iabConsentProps.put("IABTCF_PolicyVersion", CMPStorage.getTcfVersion(context));
                                break;
                            case "IABTCF_gdprApplies":
                                iabConsentProps.put("IABTCF_gdprApplies", CMPStorage.getGdprApplies(context));
                                break;
                            case "IABTCF_PublisherCC":
                                iabConsentProps.put("IABTCF_PublisherCC", CMPStorage.getPublisherCode(context));
                                break;
                            case "IABTCF_PurposeOneTreatment":
                                iabConsentProps.put("IABTCF_PurposeOneTreatment", CMPStorage.getPurposeOneTreatment(context));
                                break;
                            case "IABTCF_UseNonStandardStacks":
                                iabConsentProps.put("IABTCF_UseNonStandardStacks", CMPStorage.getUseNonStandardStacks(context));
                                break;
                            case "IABTCF_TCString":
                                iabConsentProps.put("IABTCF_TCString", CMPStorage.getTcString(context));
                                break;
                            case "IABTCF_VendorConsents":
                                iabConsentProps.put("IABTCF_VendorConsents", CMPStorage.getVendorConsent(context));
                                break;
                            case "IABTCF_VendorLegitimateInterests":
                                iabConsentProps.put("IABTCF_VendorLegitimateInterests", CMPStorage.getVendorLegitimateInterests(context));
                                break;
                            case "IABTCF_PurposeConsents":
                                iabConsentProps.put("IABTCF_PurposeConsents", CMPStorage.getPurposeConsent(context));
                                break;
                            case "IABTCF_PurposeLegitimateInterests":
                                iabConsentProps.put("IABTCF_PurposeLegitimateInterests", CMPStorage.getPurposeLegitimateInterests(context));
                                break;
                            case "IABTCF_SpecialFeaturesOptIns":
                                iabConsentProps.put("IABTCF_SpecialFeaturesOptIns", CMPStorage.getSpecialFeaturesOptIns(context));
                                break;
                            case "IABTCF_PublisherRestrictions":
                                iabConsentProps.put("IABTCF_PublisherRestrictions", CMPStorage.getPublisherRestrictions(context));
                                break;
                            case "IABTCF_PublisherConsent":
                                iabConsentProps.put("IABTCF_PublisherConsent", CMPStorage.getPublisherConsent(context));
                                break;
                            case "IABTCF_PublisherLegitimateInterests":
                                iabConsentProps.put("IABTCF_PublisherLegitimateInterests", CMPStorage.getPublisherLegitimateInterests(context));
                                break;
                            case "IABTCF_PublisherCustomPurposesConsents":
                                iabConsentProps.put("IABTCF_PublisherCustomPurposesConsents", CMPStorage.getPublisherCustomPurposesConsent(context));
                                break;
                            case "IABTCF_PublisherCustomPurposesLegitimateInterests":
                                iabConsentProps.put("IABTCF_PublisherCustomPurposesLegitimateInterests", CMPStorage.getPublisherCustomPurposesLegitimateInterests(context));
                                break;
                        }
                    } catch (JSONException e) {
                        Log.e("com.calsavex.ads.consent", e.getLocalizedMessage());
                    }
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(iabListener);
    }

    /**
     * Returns the live object, which the listener keeps mutating, so callers see later updates
     * through it.
     */
    public JSONObject getIabConsentProps() {
        return iabConsentProps;
    }

    public ConsentState getState() {
        return this.consentState;
    }

    public ConsentState getGdpr() {
        return this.gdpr;
    }

    /**
     * Forces a reported change even when the values were already UNKNOWN, and stamps it with the
     * current time in milliseconds.
     */
    public void resetState() {
        this.consentState = ConsentState.UNKNOWN;
        this.gdpr = ConsentState.UNKNOWN;
        this.changed = true;
        this.wording = "";
        this.lastChangeTs = new Date().getTime();
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        this.prefs.edit().
                putBoolean("consentChanged", this.changed).
                putString("consentState", this.consentState.name()).
                putString("gdpr", this.gdpr.name()).
                putString("consentWordingChanged", this.wording).
                putLong("consentLastChangeTs", this.lastChangeTs).
                apply();
    }

    /**
     * Builds a report of the current state; wording and lastChangedTs are added only while changed
     * is true, after which the flag is cleared in memory and in preferences. Example: after
     * set(YES, NO, "v2", 1000), the first call returns changed true with wording "v2" and
     * lastChangedTs 1000, and a second call returns changed false without those two fields.
     */
    public JSONObject getAndFlush() {
        JSONObject data = new JSONObject();
        try {
            data.put("state", this.consentState);
            data.put("changed", this.changed);
            data.put("gdpr", this.gdpr);

            if (this.changed) {
                data.put("wording", this.wording);
                data.put("lastChangedTs", this.lastChangeTs);
                this.prefs.edit().putBoolean("consentChanged", false).apply();
                this.changed = false;
            }

            return data;
        } catch (JSONException e) {
            // Returns null if building the JSON fails, so callers get no report at all in that
            // case.
            return null;
        }
    }

    /**
     * Records a change only when state, gdpr or wording differs; a new lastChange alone is
     * ignored, so repeating the same values with a later timestamp leaves both memory and
     * preferences untouched.
     */
    public void set(ConsentState newState, ConsentState newGdpr, String newWording, long lastChange) {
        if (this.consentState != newState ||
                !this.wording.equals(newWording) || this.gdpr != newGdpr) {
            this.changed = true;
            this.consentState = newState;
            this.gdpr = newGdpr;
            this.wording = newWording;
            this.lastChangeTs = lastChange;
            this.prefs.edit().
                    putBoolean("consentChanged", this.changed).
                    putString("consentState", newState.name()).
                    putString("gdpr", newGdpr.name()).
                    putString("consentWordingChanged", newWording).
                    putLong("consentLastChangeTs", lastChange).
                    apply();
        }
    }

    /**
     * Keeps the consent state, sets gdpr to YES when isEea is true and to NO otherwise, and clears
     * the wording with the current time as timestamp. Example: if gdpr is already NO and the
     * wording is "", setGDPR(false) changes nothing; if the wording was "v2", clearing it alone
     * counts as a change.
     */
    public void setGDPR(boolean isEea) {
        this.set(this.consentState, isEea ? ConsentState.YES: ConsentState.NO, "", new Date().getTime());
    }

}
