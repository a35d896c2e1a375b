/*
 * Subclass of JSONObject whose put overloads catch JSONException and return this object. Callers
 * can chain puts without try blocks, and a rejected put silently leaves the object unchanged.
 */
package com.calsavex.ads.tools;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class NSJSONObject extends JSONObject {

    @NonNull
    @Override
    public JSONObject put(@NonNull String name, boolean value) {
        try {
            return super.put(name, value);
        } catch (JSONException ignore) {
        }

        return this;
    }

    @NonNull
    @Override
    public JSONObject put(@NonNull String name, double value) {
        try {
            return super.put(name, value);
        } catch (JSONException ignore) {
        }

        return this;
    }

    @NonNull
    @Override
    public JSONObject put(@NonNull String name, int value) {
        try {
            return super.put(name, value);
        } catch (JSONException ignore) {
        }

        return this;
    }

    @NonNull
    @Override
    public JSONObject put(@NonNull String name, long value) {
        try {
            return super.put(name, value);
        } catch (JSONException ignore) {
        }

        return this;
    }

    @NonNull
    @Override
    public JSONObject put(@NonNull String name, @Nullable Object value) {
        // Per JSONObject, a null value removes the key instead of storing anything.
        try {
            return super.put(name, value);
        } catch (JSONException ignore) {
        }

        return this;
    }
}
