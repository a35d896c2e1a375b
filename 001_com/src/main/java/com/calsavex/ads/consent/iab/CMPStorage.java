/*
 * Reads and writes IAB TCF consent values in the app's default SharedPreferences under the fixed
 * key names declared below. Every getter goes through readPreference, which returns text whatever
 * type the value was stored as. Setters write ints for the numeric keys and strings for the rest,
 * so a getter has to cope with both. Writes use apply(), so the in-memory preferences change at
 * once and the disk write happens in the background. Getters and setters for the same value share
 * one key constant, so nothing else ties a reader to a writer.
 */
package com.calsavex.ads.consent.iab;

import android.content.Context;
import android.preference.PreferenceManager;

public class CMPStorage {

    /**
     * These keys are the preference names for both the getters and the setters, so changing a
     * constant moves where both read and write.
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
    public static final String PUBLISHER_CUSTOM_PURPOSES_LEGITIMATE_INTERESTS= "IABTCF_PublisherCustomPurposesLegitimateInterests";


    /**
     * Gives the stored value as a string, or "" when there is none, trying the string form first
     * and the int form second.
     */
    private static String readPreference(String key, Context context) {
        String preferenceString = null;
        try {
            // The "" default makes a missing key come back as empty text rather than null. If the
            // key holds an int instead, SharedPreferences throws ClassCastException and the catch
            // below takes over.
            preferenceString = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
        } catch (Exception e) {
            // the value may have been stored as an int
            try {
                // 404 is the default for a missing int. For example, a stored int 1 becomes "1".
                // If the value is neither a string nor an int, this throws too, and
                // preferenceString stays null.
                preferenceString = String.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 404));
            } catch (Exception ignored) {
            }
        }

        // Null and "404" both map to "". As a result, a stored int 404 or a stored string "404"
        // reads the same as an absent key.
        return preferenceString != null && !preferenceString.equals("404") ? preferenceString : "";
    }

    /**
     * Each getter below is one readPreference call on its key. Keys that were written as ints come
     * back as decimal digits, and unset keys come back as "".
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

    public static String getGdprApplies(Context context) {
        return readPreference(GDPR_APPLIES, context);
    }

    public static String getPublisherCode(Context context) {
        return readPreference(PUBLISHER_CODE, context);
    }

    public static String getPurposeOneTreatment(Context context) {
        return readPreference(PURPOSE_ONE_TREATMENT, context);
    }

    public static String getUseNonStandardStacks(Context context) {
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

    public static String getPurposeConsent(Context context) {
        return readPreference(PURPOSE_CONSENT, context);
    }

    public static String getPurposeLegitimateInterests(Context context) {
        return readPreference(PURPOSE_LEGITIMATE_INTERESTS, context);
    }

    public static String getSpecialFeaturesOptIns(Context context) {
        return readPreference(SPECIAL_FEATURES_OPT_INS, context);
    }

    public static String getPublisherRestrictions(Context context) {
        return readPreference(PUBLISHER_RESTRICTIONS, context);
    }

    public static String getPublisherConsent(Context context) {
        return readPreference(PUBLISHER_CONSENT, context);
    }

    public static String getPublisherLegitimateInterests(Context context) {
        return readPreference(PUBLISHER_LEGITIMATE_INTERESTS, context);
    }

    public static String getPublisherCustomPurposesConsent(Context context) {
        return readPreference(PUBLISHER_CUSTOM_PURPOSES_CONSENT, context);
    }

    public static String getPublisherCustomPurposesLegitimateInterests(Context context) {
        return readPreference(PUBLISHER_CUSTOM_PURPOSES_LEGITIMATE_INTERESTS, context);
    }

    /**
     * The int setters store numbers, so the matching getters reach readPreference's int fallback.
     * For example, setCmpSdkId(ctx, 10) makes getCmpSdkId return "10".
     */
    public static void setCmpSdkId(Context context, int consentInt) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(CMP_SDK_ID, consentInt).apply();
    }

    public static void setCmpSdkVersion(Context context, int consentInt) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(CMP_SDK_VERSION, consentInt).apply();
    }

    public static void setTcfVersion(Context context, int consentInt) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(TCF_VERSION, consentInt).apply();
    }

    public static void setGdprApplies(Context context, int consentInt) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(GDPR_APPLIES, consentInt).apply();
    }

    /**
     * Unlike its int-valued neighbours, this key is stored as a String, so its getter is answered
     * by the first getString branch.
     */
    public static void setPublisherCode(Context context, String consentString) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PUBLISHER_CODE, consentString).apply();
    }

    public static void setPurposeOneTreatment(Context context, int consentInt) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PURPOSE_ONE_TREATMENT, consentInt).apply();
    }

    public static void setUseNonStandardStacks(Context context, int consentInt) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(USE_NON_STANDARD_STACKS, consentInt).apply();
    }

    /**
     * The TC string and every setter from here down store Strings, so their getters never need the
     * int fallback.
     */
    public static void setTcString(Context context, String consentString) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(TC_STRING, consentString).apply();
    }

    public static void setVendorConsent(Context context, String consentString) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(VENDOR_CONSENT, consentString).apply();
    }

    public static void setVendorLegitimateInterests(Context context, String consentString) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(VENDOR_LEGITIMATE_INTERESTS, consentString).apply();
    }

    public static void setPurposeConsent(Context context, String consentString) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PURPOSE_CONSENT, consentString).apply();
    }

    public static void setPurposeLegitimateInterests(Context context, String consentString) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PURPOSE_LEGITIMATE_INTERESTS, consentString).apply();
    }

    public static void setSpecialFeaturesOptIns(Context context, String consentString) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SPECIAL_FEATURES_OPT_INS, consentString).apply();
    }

    public static void setPublisherRestrictions(Context context, String consentString) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PUBLISHER_RESTRICTIONS, consentString).apply();
    }

    public static void setPublisherConsent(Context context, String consentString) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PUBLISHER_CONSENT, consentString).apply();
    }

    public static void setPublisherLegitimateInterests(Context context, String consentString) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PUBLISHER_LEGITIMATE_INTERESTS, consentString).apply();
    }

    public static void setPublisherCustomPurposesConsent(Context context, String consentString) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PUBLISHER_CUSTOM_PURPOSES_CONSENT, consentString).apply();
    }

    public static void setPublisherCustomPurposesLegitimateInterests(Context context, String consentString) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PUBLISHER_CUSTOM_PURPOSES_LEGITIMATE_INTERESTS, consentString).apply();
    }

}
