/*
 * Reads consent values from the app's default SharedPreferences through the context held by the
 * Controller singleton. Missing, blank or unreadable entries come back as null instead of
 * throwing; getGppSid builds on getStringByKey, while getGdprValue reads an int directly.
 */
package com.calsavex.ads.tools;

import android.preference.PreferenceManager;

import androidx.annotation.Nullable;

import com.calsavex.ads.Controller;

import java.util.ArrayList;
import java.util.List;

public final class CMPUtil {
    /**
     * @return String value by key from SharedPreferences or null if no value exist or smth went wrong while getting it
     */

    @Nullable
    public static String getStringByKey(String key) {
        try {
            // Any failure falls to the catch and yields null, including the ClassCastException
            // raised when the key holds a non-string value. A missing key reads as the empty
            // default.
            String result = PreferenceManager.getDefaultSharedPreferences(Controller.getInstance().getContext())
                    .getString(key, "")
                    .trim();

            if (result.isEmpty()) {
                return null;
            } else {
                return result;
            }
        } catch (Exception ignore) {
            return null;
        }
    }

    @Nullable
    public static List<Integer> getGppSid() {
        // the value holds underscore-separated section ids (ex. 2_6_7_8); ids 3 and 4 are skipped

        String rawValue = CMPUtil.getStringByKey("IABGPP_GppSID");

        if (rawValue == null || rawValue.trim().isEmpty()) {
            return null;
        } else {
            List<Integer> res = new ArrayList<>();
            // For "2_x_6" the piece "x" fails to parse and is skipped, giving [2, 6]. For "3_4"
            // nothing survives, so null is returned rather than an empty list.
            String[] keys = rawValue.split("_");
            for (String key : keys) {
                try {
                    Integer val = Integer.parseInt(key.trim());
                    if (val != 3 && val != 4) {
                        res.add(val);
                    }
                } catch (Exception ignore) {

                }
            }
            return res.isEmpty() ? null : res;
        }
    }

    @Nullable
    public static Integer getGdprValue() {
        try {
            // -1 is the absence marker, so a missing key and a stored -1 both give null. A value
            // of another type makes getInt throw, which also gives null.
            int value = PreferenceManager.getDefaultSharedPreferences(Controller.getInstance().getContext())
                    .getInt("IABTCF_gdprApplies", -1);

            if (value == -1) {
                return null;
            } else {
                return Integer.valueOf(value);
            }
        } catch (Exception ignore) {
            return null;
        }
    }
}
