/*
 * Places a rendered infeed ad view, taken from a placement's ad request, inside a given ViewGroup
 * and removes it again. bindTo fetches the ad by request id, renders it once if needed, wraps its
 * view in the RelativeLayout that InlineContainer.getAdView supplies and adds that to the target.
 * The bound flag turns repeated bindTo calls into no-ops until unbindFrom clears it.
 */
package com.calsavex.ads.containers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calsavex.ads.R;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.supers.InfeedAdInterface;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.placements.Placement;

public class HeadlineContainer extends InlineContainer {
    private final Context context;
    private final String requestId;
    private final Placement placement;
    private AdUnit ad;
    private View view;
    private boolean bound;

    public HeadlineContainer(Context context, Placement headlinePlacement, String requestId) {
        this.context = context;
        this.requestId = requestId;
        this.placement = headlinePlacement;
        this.bound = false;
    }

    /**
     * A null ad leaves the earlier ad and view untouched; a render or view failure is only logged
     * and leaves view null, which bindTo treats as nothing to show.
     */
    private void loadAd(AdUnit ad) throws DioSdkException {
        if (ad != null) {
            if (!(ad instanceof InfeedAdInterface)) {
                throw new DioSdkException("trying to load a non-infeed ad as infeed or headline");
            }
            this.ad = ad;
            this.view = null;
            try {
                // Rendering is skipped for an ad rendered before, so a rebind reuses its existing
                // view.
                if (!ad.hasBeenRendered()) {
                    ad.render(context);
                }
                this.view = ((InfeedAdInterface) ad).getView();
            } catch (DioSdkInternalException e) {
                Log.e("HeadlineContainer", e.getLocalizedMessage());
            } catch (AdViewException e) {
                Log.e("HeadlineContainer", "Cannot get ad view.");
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("ResourceType")
    @Override
    public void bindTo(ViewGroup attachedTo) {
        if(bound){
            return;
        }

        try {
            loadAd(placement.getAdRequestById(requestId).getAd());
        } catch (DioSdkException e) {
            Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage());
        }

        // Nothing is attached and bound stays false, so a later bindTo tries again.
        if(ad == null || view == null) return;

        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        adParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // RelativeLayout params only suit a RelativeLayout parent, so the target's params are
        // replaced only in that case or while it has no parent yet.
        if (attachedTo.getParent() == null || attachedTo.getParent() instanceof RelativeLayout) {
            attachedTo.setLayoutParams(adParams);
        }

        // A View can have only one parent and addView throws if it still has one, so the ad view
        // is detached from any earlier layout first.
        ViewGroup p = (ViewGroup) view.getParent();
        if(p != null){
            p.removeView(view);
        }

        RelativeLayout layout = InlineContainer.getAdView(context);
        layout.setId(R.string.rootHeadlineContainer);
        layout.addView(view);

        attachedTo.addView(layout);
        this.bound = true;
    }

    public void unbindFrom(ViewGroup attachedTo) {
        // Clears every child of the target, not only the layout bindTo added, and resets bound so
        // the next bindTo reloads and reattaches the ad.
        if(attachedTo != null)
            attachedTo.removeAllViews();

        this.bound = false;
    }

    public boolean isBoundToParent() {
        return this.bound;
    }
}
