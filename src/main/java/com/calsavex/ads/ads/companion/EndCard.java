/*
 * Builds the companion end-card view shown after an ad, from a JSON description. createEndCard
 * picks a subclass based on which resource key is present. The base constructor reads the size and
 * the creative-view beacon URLs. Each subclass sets its own fields, then calls createView, which
 * loads the subclass's createMarkup HTML into a SafeWebView. Link navigations inside the page are
 * intercepted: each one fires the click-tracking beacon and passes the URL to the registered
 * listener instead of loading it. Creative-view beacons fire on the first attach to a window, and
 * close destroys the view.
 */
package com.calsavex.ads.ads.companion;

import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.components.SafeWebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class EndCard {

    private SafeWebView webView;
    private EndcardClickListener clickListener;
    protected String clickTrackingUrl;
    private final int width;
    private final int height;
    /**
     * Raw list of creative-view beacon URL strings, cast back to String when they are fired.
     */
    private final List beaconUrls = new ArrayList<>();

    public interface EndcardClickListener {
        void onClicked(String url);
    }

    @Nullable
    public static EndCard createEndCard(@Nullable JSONObject endCard) {
        if (endCard == null) {
            return null;
        }
        String staticResource = endCard.optString("StaticResource");

        if (staticResource.startsWith("https")) {
            return new StaticEndCard(endCard);
        }

        String standardContentHtml = endCard.optString("HTMLResource");
        if (!standardContentHtml.isEmpty()) {
            return new HtmlEndCard(endCard);
        }

        String standardContentIframe = endCard.optString("IFrameResource");
        if (!standardContentIframe.isEmpty()) {
            return new IFrameEndCard(endCard);
        }
        return null;
    }

    protected EndCard(@NonNull JSONObject endCard) {
        // Width and height default to 0 when absent.
        this.width = endCard.optInt("width", 0);
        this.height = endCard.optInt("height", 0);
        JSONArray creativeViewBeacons;

        if ((creativeViewBeacons = endCard.optJSONArray("creativeViewBeacons")) != null && creativeViewBeacons.length() > 0) {
            // If getString fails partway through, the loop stops and the URLs already added are
            // kept.
            try {
                for (int i = 0; i < creativeViewBeacons.length(); i++) {
                    beaconUrls.add(creativeViewBeacons.getString(i));
                }
            } catch (Exception ignored) {}
        }
    }

    public void setEndcardClickListener(EndcardClickListener listener) {
        this.clickListener = listener;
    }

    public View getView() {
        return webView;
    }

    private class EndCardWebViewClient extends WebViewClient {
        final EndCard endCard = EndCard.this;

        /**
         * Returning true stops the WebView from navigating. The beacon fires on every click, even
         * when no listener is set.
         */
        private boolean handleUrl(WebView view, String url) {
            AdUnit.callBeacon(endCard.clickTrackingUrl);
            if (endCard.clickListener != null) {
                endCard.clickListener.onClicked(url);
            }
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancels the load instead of proceeding, and drops the reference so getView returns
            // null afterwards.
            handler.cancel();
            endCard.webView = null;
        }
    }

    /**
     * Does nothing if a view already exists. Subclasses call it after assigning their fields,
     * because createMarkup reads them.
     */
    protected void createView() {
        if (this.webView != null) {
            return;
        }
        SafeWebView webView = new SafeWebView(Controller.getInstance().getContext());

        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setTextZoom(100);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setPadding(0, 0, 0, 0);
        // The client is installed before loading so that navigation from the loaded page is
        // intercepted.
        webView.setWebViewClient(new EndCardWebViewClient());
        // Loads the generated markup as inline HTML under a fixed base URL.
        webView.loadDataWithBaseURL("https://appsrv.example/srv", this.createMarkup(), "text/html", "utf-8", null);
        webView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                for (Object b : beaconUrls) {
                    AdUnit.callBeacon((String) b);
                }
                // The listener removes itself, so the beacons fire only on the first attach even
                // if the view is detached and reattached.
                webView.removeOnAttachStateChangeListener(this);
            }

            @Override
            public void onViewDetachedFromWindow(View view) { }
        });

        // The view fills its parent; width and height are not applied here.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        webView.setLayoutParams(layoutParams);
        this.webView = webView;
    }

    /**
     * Called from createView; it must only read fields the subclass assigned before calling
     * createView.
     */
    protected abstract String createMarkup();

    /**
     * Later calls do nothing until a new view is created.
     */
    public void close() {
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
