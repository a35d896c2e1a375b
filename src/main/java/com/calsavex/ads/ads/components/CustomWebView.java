/*
 * A WebView that loads ad HTML with JavaScript enabled and reports page start, finish and
 * render-process crashes to registered listeners. Its inner client hands link navigations to an
 * external-click listener, serves a bundled mraid.js for requests whose last path segment matches
 * that name, and asks the MRAID ad to build its environment object on the first matching web or
 * file request. The MRAID ad and its handler are set together in enableMraid; while no ad is set,
 * request interception does no MRAID work and defers entirely to the default client. Start and
 * finish listeners fire only for URLs containing the base URL that loadMarkup uses.
 */
package com.calsavex.ads.ads.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Patterns;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.tools.MessageLogger;

import java.io.InputStream;
import java.util.ArrayList;

public class CustomWebView extends SafeWebView {
    private Handler handler;

    private ExternalUrlClickListener externalUrlClickListener;
    /**
     * Raw lists, so any object can be added; the client casts each element to its listener type
     * only when dispatching.
     */
    private final ArrayList pageStartedListeners;
    private final ArrayList pageFinishedListeners;
    private final ArrayList pageErrorListeners;
    private MraidAdController.MraidAd mraidAd;

    public CustomWebView(Context ctx) {
        super(ctx);

        this.setWebViewClient(new PageClient());
        // The debugging switch is static and process-wide, and it is turned on only when the app
        // is built debuggable.
        if ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        pageStartedListeners = new ArrayList<>();
        pageFinishedListeners = new ArrayList<>();
        pageErrorListeners = new ArrayList<>();
    }

    @SuppressLint("AddJavascriptInterface")
    public void enableMraid(MraidAdController.MraidAd ad) {
        mraidAd = ad;

        // The Handler binds to the looper of the calling thread, so this must run on a thread with
        // a looper; shouldInterceptRequest later posts MRAID setup through it from the thread that
        // intercepts requests.
        this.handler = new Handler();
        MraidAdController.MraidAd mraidAd = ad;

        // Pages see an injected interface only after their next load, so this should come before
        // loadMarkup.
        this.addJavascriptInterface(new MraidAdController(
                this.handler,
                mraidAd
        ), "mraidHostBridge");
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadMarkup(String markup) {
        this.getSettings().setJavaScriptEnabled(true);

        // Measurement script injection happens only when the controller flag is on; otherwise the
        // markup is loaded unchanged.
        if (Controller.getInstance().getOpenMeasurementEnabled()) {
            markup = OmController
                .getInstance()
                .injectScriptContentIntoHtml(markup);
        }

        // This base URL is also the string that onPageStarted and onPageFinished look for, so the
        // three must change together.
        this.loadDataWithBaseURL(
                "https://adserver.example/srv",
                markup,
                "text/html",
                "utf-8", null);
    }

    public void addPageStartedListener(PageStartedListener listener) {
        this.pageStartedListeners.add(listener);
    }

    public void removePageStartedListener(PageStartedListener listener) {
        this.pageStartedListeners.remove(listener);
    }

    public void addPageFinishedListener(PageFinishedListener listener) {
        this.pageFinishedListeners.add(listener);
    }

    public void removePageFinishedListener(PageFinishedListener listener) {
        this.pageFinishedListeners.remove(listener);
    }
    public void addPageErrorListener(PageErrorListener listener) {
        this.pageErrorListeners.add(listener);
    }
    public void setExternalUrlClickListener(ExternalUrlClickListener listener) {
        externalUrlClickListener = listener;
    }

    /**
     * The scroll ranges give the full rendered content size in pixels, not the view's visible
     * size.
     */
    public int getContentWidth() {
        return this.computeHorizontalScrollRange();
    }

    public int getContentHeight() {
        return this.computeVerticalScrollRange();
    }

    private class PageClient extends WebViewClient {
        final CustomWebView webView;

        private PageClient() {
            this.webView = CustomWebView.this;
        }

        /**
         * Returning true stops the WebView from loading the URL itself and passes it to the
         * external listener. When redirects are disabled it returns false, so loading begins, and
         * then cancels it with a stopLoading call posted to the main thread.
         */
        private boolean handleUrl(WebView view, String url) {
            if (webView.mraidAd != null && webView.mraidAd.isRedirectDisabled()) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(view::stopLoading);
                return false;
            }

            if (webView.externalUrlClickListener != null) {
                webView.externalUrlClickListener.onExternalUrlClick(url);
            }

            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, @NonNull WebResourceRequest request) {
            if (webView.mraidAd == null) return super.shouldInterceptRequest(view, request);

            String url = request.getUrl().toString();

            // The flag is set before posting, so later qualifying requests do not schedule
            // createMraidEnvObject again.
            if (!webView.mraidAd.isMraidEnvObjectCreated() && (url.contains("http") || url.contains("https:") || url.contains("file:"))) {
                webView.mraidAd.setMraidEnvObjectCreated(true);
                webView.handler.post(() -> webView.mraidAd.createMraidEnvObject());
            }

            if (url.contains("fallback.js")) {
                if (!webView.mraidAd.isFallbackTriggered()) {
                    webView.mraidAd.setFallbackTriggered(true);
                }
            }

            // serve the bundled MRAID script instead of fetching it
            String filename = request.getUrl().getLastPathSegment();
            // The inline (?i:) group makes the match case-insensitive, so a segment such as
            // MRAID.JS also gets the bundled script.
            if (filename != null && filename.matches("(?i:mraid.js)")) {
                InputStream in = this.getClass().getResourceAsStream("/scripts/mraid.js");
                return new WebResourceResponse("text/javascript", "UTF-8", in);
            }

            return super.shouldInterceptRequest(view, request);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }

        public boolean shouldOverrideUrlLoading(WebView view, @NonNull WebResourceRequest request) {
            return handleUrl(view, request.getUrl().toString());
        }

        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (webView.mraidAd != null) {
                webView.mraidAd.logSslError(error.toString(), view.getUrl());
            }
            // Cancelling aborts the load on every SSL error; the error is only logged, and only
            // when an MRAID ad is set.
            handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Navigations to URLs without the base URL, or that are not well-formed web URLs,
            // notify no one.
            if (Patterns.WEB_URL.matcher(url).matches()) {
                if (url.contains("https://adserver.example/srv")) {
                    for (int i = 0, size = webView.pageStartedListeners.size(); i < size; i++) {
                        ((PageStartedListener) webView.pageStartedListeners.get(i)).onPageStarted();
                    }
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            if (Patterns.WEB_URL.matcher(url).matches()) {
                if (url.contains("https://adserver.example/srv")) {
                    for (int i = 0, size = webView.pageFinishedListeners.size(); i < size; i++) {
                        ((PageFinishedListener) webView.pageFinishedListeners.get(i)).onPageFinished();
                    }
                }
            }
        }

        /**
         * The crashed view is detached and destroyed before any listener runs. Returning true
         * tells WebView the crash was handled, so the app process is not killed.
         */
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (view != null) {
                ViewGroup webParent = (ViewGroup) view.getParent();
                if (webParent != null) {
                    webParent.removeView(view);
                }
                view.destroy();
            }
            Log.e("DIO_SDK", "The WebView rendering process crashed!");

            try {
                // If mraidAd is null, or the cast to Ad fails, this throws, and the catch logs the
                // message without the ad description.
                Controller.getInstance().logMessage("The WebView rendering process crashed! " + ((Ad) webView.mraidAd).getDescription(), MessageLogger.COLLECT_REPORT, "DIO_SDK");
            } catch (Exception e) {
                Controller.getInstance().logMessage("The WebView rendering process crashed!", MessageLogger.COLLECT_REPORT, "DIO_SDK");
            }
            // Listeners run after the view is destroyed, so they must not use it.
            for (int i = 0, size = webView.pageErrorListeners.size(); i < size; i++) {
                ((PageErrorListener) webView.pageErrorListeners.get(i)).onPageError();
            }

            return true;
        }
    }

    public interface PageFinishedListener {
        void onPageFinished();
    }

    public interface PageStartedListener {
        void onPageStarted();
    }

    public interface PageErrorListener {
        void onPageError();
    }

    public interface ExternalUrlClickListener {
        void onExternalUrlClick(String url);
    }
}
