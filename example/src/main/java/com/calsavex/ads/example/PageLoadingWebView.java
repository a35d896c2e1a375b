// The device's WebView under Robolectric (which has no browser engine): loads the SDK's markup as far as the host sees it.
package com.calsavex.ads.example;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calsavex.ads.ads.components.MraidAdController;

import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * A page given with loadDataWithBaseURL loads on the main looper, as a browser would: the page
 * starts, each {@code <script src>} is requested through the WebViewClient, a served mraid.js runs
 * its load handler (it calls {@code mraidHostBridge.adLoaded()}), and the page finishes. Scripts
 * are not run otherwise; a test or the launcher plays the creative's own calls on the bridge.
 * reload loads the last such page again.
 * Registered for every test in src/test/resources/robolectric.properties.
 */
@Implements(WebView.class)
public class PageLoadingWebView extends ShadowWebView {
    private static final Pattern SCRIPT_SRC = Pattern.compile("<script[^>]*\\ssrc=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    @RealObject
    private WebView webView;

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        new Handler(Looper.getMainLooper()).post(() -> load(baseUrl, data));
    }

    @Implementation
    @Override
    protected void reload() {
        super.reload();
        LoadDataWithBaseURL page = getLastLoadDataWithBaseURL();
        if (page != null) {
            new Handler(Looper.getMainLooper()).post(() -> load(page.baseUrl, page.data));
        }
    }

    /** The view takes the frame its parent lays it out in, as the browser engine's view does. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return webView.new PrivateAccess().super_setFrame(left, top, right, bottom);
    }

    private void load(String baseUrl, String data) {
        WebViewClient client = getWebViewClient();
        if (client == null || wasDestroyCalled()) {
            return;
        }
        client.onPageStarted(webView, baseUrl, null);
        boolean mraidLoaded = false;
        Matcher script = SCRIPT_SRC.matcher(data);
        while (script.find()) {
            Uri url = Uri.parse(URI.create(baseUrl).resolve(script.group(1)).toString());
            WebResourceResponse response = client.shouldInterceptRequest(webView, new Request(url));
            mraidLoaded |= response != null && response.getData() != null && "mraid.js".equalsIgnoreCase(url.getLastPathSegment());
        }
        Object bridge = getJavascriptInterface("mraidHostBridge");
        if (mraidLoaded && bridge instanceof MraidAdController) {
            ((MraidAdController) bridge).adLoaded();
        }
        client.onPageFinished(webView, baseUrl);
    }

    /** A sub-resource GET of the page. */
    private static class Request implements WebResourceRequest {
        private final Uri url;

        Request(Uri url) {
            this.url = url;
        }

        @Override
        public Uri getUrl() {
            return url;
        }

        @Override
        public boolean isForMainFrame() {
            return false;
        }

        @Override
        public boolean isRedirect() {
            return false;
        }

        @Override
        public boolean hasGesture() {
            return false;
        }

        @Override
        public String getMethod() {
            return "GET";
        }

        @Override
        public Map<String, String> getRequestHeaders() {
            return Collections.emptyMap();
        }
    }
}
