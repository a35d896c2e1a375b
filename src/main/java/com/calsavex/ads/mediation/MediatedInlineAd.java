/*
 * Shared loading for mediated ads shown inline. preload asks the provider for a view; on success
 * it wraps that view in a match-parent FrameLayout (adLayout) inside a Container, which subclasses
 * then size in render. Provider callbacks become the SDK's own events: load success or error, a
 * click beacon plus onClicked, and the impression. getScreenCapture draws the provider view to a
 * bitmap, and close drops the view references.
 */
package com.calsavex.ads.mediation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.calsavex.ads.Controller;
import com.calsavex.ads.R;
import com.calsavex.ads.ads.components.Container;
import com.calsavex.ads.ads.models.ScreenCapture;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.tools.Utils;

import org.json.JSONObject;

public abstract class MediatedInlineAd extends MediatedAd {
    protected View mediatedAdView;
    protected Container container;
    protected FrameLayout adLayout;

    public MediatedInlineAd(JSONObject adData) {
        super(adData);
    }

    /**
     * The inherited context must be set before this call, since the provider is given
     * context.get().
     */
    @Override
    @SuppressLint("ResourceType")
    public void preload() {

        if (mediatedAdProvider == null) {
            broadcastPreloadError(new DIOError(DioErrorCode.ErrorLoadingMediationAdProvider, new Error("No Mediation Ad Provider")));
            return;
        }

        // The load metric is sent only when a provider exists.
        callMetricAdLoad();

        mediatedAdProvider.createAdView(context.get(), adData, new MediatedAdViewListener() {
            @Override
            public void onError(DIOError error) {
                broadcastPreloadError(error);
            }

            @Override
            public void onAdLoaded(View view) {
                mediatedAdView = view;

                // Views are built on the Controller's application context, not on the context
                // handed to preload.
                Context appContext = Controller.getInstance().getContext().getApplicationContext();
                container = new Container(appContext, MediatedInlineAd.this);
                adLayout = new FrameLayout(appContext);
                adLayout.setId(R.string.dioAdContainerLayout);

                // adLayout starts at the ad's width and height; render later replaces these
                // params.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        MediatedInlineAd.this.getWidth(), MediatedInlineAd.this.getHeight()
                );
                adLayout.setLayoutParams(layoutParams);

                FrameLayout.LayoutParams margin = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                );
                margin.setMargins(0, 0, 0, 0);
                // The provider view fills adLayout with no margins; the interscroller's render
                // relies on these being FrameLayout params.
                view.setLayoutParams(margin);

                adLayout.addView(view);
                container.setView(adLayout);
                container.render();

                // Success is broadcast only after the container has rendered, so listeners receive
                // a ready view.
                broadcastPreloadSuccess();
            }

            @Override
            public void onAdClicked() {
                // The DIO click beacon fires before the listener hears of the click.
                callBeacon(dioClickTrackingBeacon());
                if (eventListener != null) {
                    eventListener.onClicked(MediatedInlineAd.this);
                }
            }

            @Override
            public void onAdImpression() {
                // The impression is driven by the provider's callback. markImpressed reports
                // onShown.
                markImpressed();
            }
        });
    }

    /**
     * Returns null when there is no laid-out view or container; otherwise it captures the view at
     * its own size, along with where the container sits on screen.
     */
    @Override
    protected void getScreenCapture(ScreenCaptureListener screenCaptureListener) {
        if (mediatedAdView == null || mediatedAdView.getWidth() <= 0 || mediatedAdView.getHeight() <= 0 || container == null || container.getLayout() == null) {
            screenCaptureListener.onScreenCaptured(null);
            return;
        }

        Bitmap bitmap = Bitmap.createBitmap(mediatedAdView.getWidth(), mediatedAdView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        mediatedAdView.draw(canvas);

        Point p = new Point();
        Rect placementRect = new Rect();
        // Fills the visible rect and the global offset p, which are then passed together to
        // subsRectOffset.
        container.getLayout().getGlobalVisibleRect(placementRect, p);

        ScreenCapture screenCapture = new ScreenCapture(
                bitmap,
                container.getLayout().getWidth(), container.getLayout().getHeight(),
                mediatedAdView.getWidth(), mediatedAdView.getHeight(),
                Utils.subsRectOffset(placementRect, p)
        );
        screenCaptureListener.onScreenCaptured(screenCapture);
    }

    @Override
    public void close(){
        // References are dropped before super.close() so the view and layout can be released.
        mediatedAdView = null;

        if (container != null) {
            container.removeReferences();
        }

        if (adLayout != null) {
            adLayout.destroyDrawingCache();
            adLayout = null;
        }
        super.close();
    }
}
