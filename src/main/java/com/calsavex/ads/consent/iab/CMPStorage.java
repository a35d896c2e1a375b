/*
 * Reads and writes IAB TCF consent values as entries in the app's default SharedPreferences, under
 * the IABTCF_ key names declared here. Every getter goes through readPreference, which always
 * yields a non-null String, while the setters write some keys as int and others as String using
 * apply(). Because ints are turned into text on the way out, a value written with
 * setGdprApplies(ctx, 1) is read back as "1". All methods are static and share no state beyond the
 * preference file, so they can be called in any order; a getter for a key never written returns an
 * empty string.
 */
package com.calsavex.ads.consent.iab;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CMPStorage {

    /**
     * Each constant is the preference key used by exactly one getter and one setter below.
     */
    public static final String CMP_SDK_ID = "IABTCF_CmpSdkID";
    public static final String CMP_SDK_VERSION = "IABTCF_CmpSdkVersion";
    public static final String TCF_VERSION = "IABTCF_PolicyVersion";
    public static final String GDPR_APPLIES = "IABTCF_gdprApplies";
    public static final String PUBLISHER_CODE = "IABTCF_PublisherCC";
    public static final String PURPOSE_ONE_TREATMENT = "IABTCF_PurposeOneTreatment";
    public static final String USE_NON_STANDARD_STACKS = "IABTCF_UseNonStandardStacks";
    public static final String TC_STRING = "IABTCF_TCString";
    public static final String VENDOR_CONSENT = "IABTCF_VendorConsents";
    public static final String VENDOR_LEGITIMATE_INTERESTS = "IABTCF_VendorLegitimateInterests";
    public static final String PURPOSE_CONSENT = "IABTCF_PurposeConsents";
    public static final String PURPOSE_LEGITIMATE_INTERESTS = "IABTCF_PurposeLegitimateInterests";
    public static final String SPECIAL_FEATURES_OPT_INS = "IABTCF_SpecialFeaturesOptIns";
    public static final String PUBLISHER_RESTRICTIONS = "IABTCF_PublisherRestrictions";
    public static final String PUBLISHER_CONSENT = "IABTCF_PublisherConsent";
    public static final String PUBLISHER_LEGITIMATE_INTERESTS = "IABTCF_PublisherLegitimateInterests";
    public static final String PUBLISHER_CUSTOM_PURPOSES_CONSENT = "IABTCF_PublisherCustomPurposesConsents";
    public static final String PUBLISHER_CUSTOM_PURPOSES_LEGITIMATE_INTERESTS = "IABTCF_PublisherCustomPurposesLegitimateInterests";

    /**
     * Returns the value for key as text, trying it first as a String and then as an int. Example:
     * a key stored with putInt(key, 1) makes getString throw, the fallback reads 1 and the result
     * is "1".
     */
    private static String readPreference(String key, Context context){
        String retVal = null;
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // An absent key yields the default "", so a missing entry never reaches the int
            // fallback.
            retVal = preferences.getString(key, "");
        } catch (Exception ignored){
            // value stored as an int instead of a string
            try {
                // Reached when getString throws, which SharedPreferences does with a
                // ClassCastException when the entry holds another type such as an int.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // 404 is the default for a missing int and is mapped to an empty string below, so
                // a stored int of 404 looks the same as no value.
                int preferenceValue = preferences.getInt(key, 404);
                retVal = String.valueOf(preferenceValue);
            } catch (Exception ignored1){}
        }
        // retVal is still null only when both reads threw, for example for a boolean or float
        // entry; that case, a stored int 404 and a stored string "404" all come back as an empty
        // string.
        if(retVal == null || retVal.equals("404")){
            return "";
        }
        return retVal;
    }

    /**
     * Each getter returns the stored text or an empty string, never null, so callers test for
     * emptiness rather than null.
     */
    public static String getCmpSdkId(Context context) {
        return readPreference(CMP_SDK_ID, context);
    }
    public static String getCmpSdkVersion(Context context) {
        return readPreference(CMP_SDK_VERSION, context);
    }

    public static String getTcfVersion(Context context) {
        return readPreference(TCF_VERSION, context);
    }

    public static String getGdprApplies(Context context){
        return readPreference(GDPR_APPLIES, context);
    }

    public static String getPublisherCode(Context context){
        return readPreference(PUBLISHER_CODE, context);
    }

    public static String getPurposeOneTreatment(Context context){
        return readPreference(PURPOSE_ONE_TREATMENT, context);
    }

    public static String getUseNonStandardStacks(Context context){
        return readPreference(USE_NON_STANDARD_STACKS, context);
    }

    public static String getTcString(Context context) {
        return readPreference(TC_STRING, context);
    }

    public static String getVendorConsent(Context context) {
        return readPreference(VENDOR_CONSENT, context);
    }

    public static String getVendorLegitimateInterests(Context context) {
        return readPreference(VENDOR_LEGITIMATE_INTERESTS, context);
    }

    public static String getPurposeConsent(Context context){
        return readPreference(PURPOSE_CONSENT, context);
    }

    public static String getPurposeLegitimateInterests(Context context) {
        return readPreference(PURPOSE_LEGITIMATE_INTERESTS, context);
    }

    public static String getSpecialFeaturesOptIns(Context context){
        return readPreference(SPECIAL_FEATURES_OPT_INS, context);
    }

    public static String getPublisherRestrictions(Context context) {
        return readPreference(PUBLISHER_RESTRICTIONS, context);
    }

    public static String getPublisherConsent(Context context) {
        return readPreference(PUBLISHER_CONSENT, context);
    }

    public static String getPublisherLegitimateInterests(Context context){
        return readPreference(PUBLISHER_LEGITIMATE_INTERESTS, context);
    }

    public static String getPublisherCustomPurposesConsent(Context context) {
        return readPreference(PUBLISHER_CUSTOM_PURPOSES_CONSENT, context);
    }
    public static String getPublisherCustomPurposesLegitimateInterests(Context context){
        return readPreference(PUBLISHER_CUSTOM_PURPOSES_LEGITIMATE_INTERESTS, context);
    }

    /**
     * Setters write through apply(), which updates the in-memory preferences at once and saves to
     * disk in the background, so a getter called right after already sees the new value.
     */
    public static void setCmpSdkId(Context context, int consentInt){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putInt(CMP_SDK_ID, consentInt).apply();

    }
    public static void setCmpSdkVersion(Context context, int consentInt){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putInt(CMP_SDK_VERSION, consentInt).apply();
    }
    public static void setTcfVersion(Context context, int consentInt){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putInt(TCF_VERSION, consentInt).apply();
    }
    /**
     * Stored as an int, so getGdprApplies returns its decimal form, for example "1" or "0".
     */
    public static void setGdprApplies(Context context, int consentInt){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putInt(GDPR_APPLIES, consentInt).apply();
    }
    /**
     * Stored as a String, unlike the int setters around it, so getPublisherCode reads it on the
     * first getString attempt.
     */
    public static void setPublisherCode(Context context, String consentString){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(PUBLISHER_CODE, consentString).apply();
    }
    public static void setPurposeOneTreatment(Context context, int consentInt){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putInt(PURPOSE_ONE_TREATMENT, consentInt).apply();
    }
    public static void setUseNonStandardStacks(Context context, int consentInt){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putInt(USE_NON_STANDARD_STACKS, consentInt).apply();
    }
    /**
     * The remaining setters all store Strings; putString with null removes the entry, which
     * readPreference then reports as an empty string.
     */
    public static void setTcString(Context context, String consentString){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(TC_STRING, consentString).apply();
    }
    public static void setVendorConsent(Context context, String consentString){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(VENDOR_CONSENT, consentString).apply();
    }
    public static void setVendorLegitimateInterests(Context context, String consentString){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(VENDOR_LEGITIMATE_INTERESTS, consentString).apply();
    }
    public static void setPurposeConsent(Context context, String consentString){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(PURPOSE_CONSENT, consentString).apply();
    }
    public static void setPurposeLegitimateInterests(Context context, String consentString){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(PURPOSE_LEGITIMATE_INTERESTS, consentString).apply();
    }
    public static void setSpecialFeaturesOptIns(Context context, String consentString){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(SPECIAL_FEATURES_OPT_INS, consentString).apply();
    }
    public static void setPublisherRestrictions(Context context, String consentString){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(PUBLISHER_RESTRICTIONS, consentString).apply();
    }
    public static void setPublisherConsent(Context context, String consentString){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(PUBLISHER_CONSENT, consentString).apply();
    }
    public static void setPublisherLegitimateInterests(Context context, String consentString){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(PUBLISHER_LEGITIMATE_INTERESTS, consentString).apply();
    }
    public static void setPublisherCustomPurposesConsent(Context context, String consentString){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(PUBLISHER_CUSTOM_PURPOSES_CONSENT, consentString).apply();
    }
    public static void setPublisherCustomPurposesLegitimateInterests(Context context, String consentString){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(PUBLISHER_CUSTOM_PURPOSES_LEGITIMATE_INTERESTS, consentString).apply();
    }
}
