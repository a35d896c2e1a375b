/*
 * Downscales a captured ad screenshot, encodes it as Base64 JPEG and posts it with the ad and
 * container geometry to a screen-capture endpoint whose base URL is given at construction.
 * encodeScreenCapture does the image work and returns null when there is nothing to send.
 * postScreenCapture then builds the JSON body and hands it to ScreenCaptureApi.
 */
package com.calsavex.ads.service;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Base64;

import com.calsavex.ads.ads.models.ScreenCapture;
import com.calsavex.ads.network.api.ScreenCaptureApi;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenCaptureService {
    private final ScreenCaptureApi screenCaptureApi;

    public ScreenCaptureService(String baseUrl) {
        this.screenCaptureApi = new ScreenCaptureApi(baseUrl);
    }

    /**
     * The capture's own bitmap is recycled once scaled, so it can't be drawn again after this
     * call.
     */
    private String encodeScreenCapture(ScreenCapture sc) {
        String encoded = null;

        if (sc != null) {
            Bitmap bitmap = sc.getBitmap();
            int maxSize = 800;
            float ratio = (float) bitmap.getWidth() / (float) bitmap.getHeight();

            int width, height;

            // scale so the longer side becomes maxSize, keeping the aspect ratio
            if (bitmap.getWidth() > bitmap.getHeight()) {
                width = maxSize;
                // Example: 1600x900 gives ratio 1.78, width 800 and height round(800/1.78)=450. A
                // 600x1200 portrait gives height 800 and width 400. Square images take the else
                // branch, and images smaller than 800 are enlarged.
                height = Math.round(width / ratio);
            } else {
                height = maxSize;
                width = Math.round(height * ratio);
            }

            // A zero-width or zero-height bitmap rounds one side to 0, so encoding is skipped and
            // null is returned.
            if (width > 0 && height > 0) {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                bitmap.recycle();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG quality 80. NO_WRAP later keeps the Base64 text on one line for the JSON
                // field.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                byte[] byteArray = baos.toByteArray();

                scaledBitmap.recycle();

                try {
                    encoded = Base64.encodeToString(byteArray, Base64.NO_WRAP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return encoded;
    }
    public void postScreenCapture(ScreenCapture sc) {
        String encoded = encodeScreenCapture(sc);
        if (encoded == null || encoded.isEmpty()) {
            return;
        }

        JSONObject data = new JSONObject();

        try {

            Rect vr = sc.getVisibleRect();
            data.put("binary", encoded);
            data.put("containerWidth", sc.getContainerWidth());
            data.put("containerHeight", sc.getContainerHeight());
            data.put("adWidth", sc.getAdWidth());
            data.put("adHeight", sc.getAdHeight());

            // Page size is sent only when at least one page dimension is non-zero.
            if (sc.getPageWidth() != 0 || sc.getPageHeight() != 0) {
                data.put("pageWidth", sc.getPageWidth());
                data.put("pageHeight", sc.getPageHeight());
            }

            // visibleRect is sent as a four-element array in the order left, top, right, bottom.
            data.put("visibleRect", new JSONArray()
                .put(vr.left)
                .put(vr.top)
                .put(vr.right)
                .put(vr.bottom)
            );

        } catch (JSONException e) {
            // A JSON error drops the capture without posting anything.
            e.printStackTrace();
            return;
        }

        screenCaptureApi.makeRequest(data);
    }

}
