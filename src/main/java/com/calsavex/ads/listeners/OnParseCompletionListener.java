/*
 * Receives either the parsed JSON object or a DIOError once parsing ends.
 */
package com.calsavex.ads.listeners;

import com.calsavex.ads.exceptions.DIOError;

import org.json.JSONObject;

public interface OnParseCompletionListener {
    void onParseSuccess(JSONObject response);
    void onParseFailed(DIOError error);
}
