/*
 * Uploads a screenshot of an ad to the URL given to the constructor. postScreenCapture encodes the
 * bitmap as a rescaled Base64 JPEG, then posts it with the container size, the ad size, the page
 * size when present, and the visible rectangle. Nothing is sent when encoding yields no image.
 */
package com.calsavex.ads.ads.service;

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
    private final ScreenCaptureApi captureApi;
    public ScreenCaptureService(String url){
        this.captureApi = new ScreenCaptureApi(url);
    }
    /**
     * Scales the image so its longer side is 800 pixels and keeps the aspect ratio. For example,
     * 1920x1080 has ratio 1.78 and becomes 800x450, 1080x1920 becomes 450x800, and a square takes
     * the else branch as 800x800. Smaller images are enlarged the same way.
     */
    private String encodeScreenshot(ScreenCapture screenCapture) {
        String encodedImage = null;
        if (screenCapture == null) {
            return encodedImage;
        }

        Bitmap image;
        Bitmap finalImage;
        image = screenCapture.getBitmap();

        int targetSize = 800;
        int targetWidth;
        int targetHeight;
        float originalRatio = (float) image.getWidth() / image.getHeight();

        if (image.getWidth() > image.getHeight()) {
            targetWidth = targetSize;
            targetHeight = Math.round(targetSize / originalRatio);
        } else {
            targetHeight = targetSize;
            targetWidth = Math.round(targetSize * originalRatio);
        }

        // A very thin image can round one side down to 0; 1x2000 gives width round(0.4) = 0.
        // Nothing is then encoded and null is returned.
        if (targetWidth > 0 && targetHeight > 0) {
            finalImage = Bitmap.createScaledBitmap(image, targetWidth, targetHeight, false);
            // createScaledBitmap returns the source itself when no scaling is needed
            if (finalImage != image) {
                image.recycle();
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            finalImage.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // This recycles the scaled bitmap, or the source itself when no scaling was needed.
            // Once encoding proceeds, the bitmap from getBitmap is therefore always recycled by
            // this point and cannot be drawn afterwards.
            finalImage.recycle();

            try {
                // NO_WRAP keeps the Base64 text on one line, so it goes into the JSON as a single
                // string.
                encodedImage = Base64.encodeToString(byteArray, Base64.NO_WRAP);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return encodedImage;
    }
    public void postScreenCapture(ScreenCapture screenCapture) {
        String encodedImage;
        if ((encodedImage = encodeScreenshot(screenCapture)) == null || encodedImage.isEmpty()){
            return;
        }

        Rect rect = screenCapture.getVisibleRect();
        JSONObject screenCaptureBody = new JSONObject();
        try {
            screenCaptureBody.put("binary", encodedImage);
            screenCaptureBody.put("containerWidth", screenCapture.getContainerWidth());
            screenCaptureBody.put("containerHeight", screenCapture.getContainerHeight());
            screenCaptureBody.put("adWidth", screenCapture.getAdWidth());
            screenCaptureBody.put("adHeight", screenCapture.getAdHeight());

            // The page size is sent only when at least one of its dimensions is non-zero.
            if (screenCapture.getPageWidth()!=0 || screenCapture.getPageHeight()!=0) {
                screenCaptureBody.put("pageWidth", screenCapture.getPageWidth());
                screenCaptureBody.put("pageHeight", screenCapture.getPageHeight());
            }

            // visibleRect is sent as an array in the order left, top, right, bottom.
            JSONArray clippingRect = new JSONArray();
            clippingRect
                    .put(rect.left)
                    .put(rect.top)
                    .put(rect.right)
                    .put(rect.bottom);
            screenCaptureBody.put("visibleRect", clippingRect);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        captureApi.makeRequest(screenCaptureBody);
    }
}
