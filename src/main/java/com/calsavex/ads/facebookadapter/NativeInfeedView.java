/*
 * Builds an in-feed native ad card entirely in code and binds a loaded NativeAd to it. The
 * constructor lays out a RelativeLayout with a wide media area on top and an icon, title and
 * one-line body beneath it. A social-context line and a call-to-action button run along the
 * bottom, and an AdChoices container sits in the top corner. The card is wrapped in this
 * NativeAdLayout, then the texts are filled from the ad and the layout is registered with the SDK,
 * making the media and button clickable. The public fields keep references to each child view.
 */
package com.calsavex.ads.facebookadapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Lint flags custom views that lack the (Context, AttributeSet) constructor used by XML inflation;
 * this view is only created in code with an ad.
 */
@SuppressLint("ViewConstructor")
public class NativeInfeedView extends NativeAdLayout {
    public MediaView adIconView;
    public TextView adTitle;
    public TextView adBody;
    public TextView adSocialContext;
    public MediaView adMedia;
    public Button callToActionButton;
    public LinearLayout adChoicesContainer;

    /**
     * Layout and ad binding both happen here. The card is added to this layout before
     * AdOptionsView receives this as its ad layout and before registerViewForInteraction runs, so
     * the SDK gets views that are already in the hierarchy.
     */
    public NativeInfeedView(Context context, NativeAd ad) {
        super(context);

        RelativeLayout adView = new RelativeLayout(context);
        adView.setBackgroundColor(NativeAdViewAttributes.BODY_COLOR);

        adMedia = new MediaView(context);
        // Each child needs an id because the RelativeLayout rules below position siblings by id;
        // generateViewId avoids clashes with other ids in the hierarchy.
        adMedia.setId(View.generateViewId());
        // Full width minus 10 dp side margins, fixed at 158 dp tall and pinned to the top; the
        // icon row is anchored below it.
        RelativeLayout.LayoutParams adMediaParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dp(158));

        adMediaParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        adMediaParams.setMargins(dp(10), 0, dp(10), 0);

        adView.addView(adMedia, adMediaParams);

        adIconView = new MediaView(context);
        adIconView.setId(View.generateViewId());
        RelativeLayout.LayoutParams adIconViewLayoutParams = new RelativeLayout.LayoutParams(dp(40), dp(40));
        adIconViewLayoutParams.setMargins(dp(5), dp(10), 0, 0);
        adIconViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        adIconViewLayoutParams.addRule(RelativeLayout.BELOW, adMedia.getId());

        adView.addView(adIconView, adIconViewLayoutParams);


        adTitle = new TextView(context);
        adTitle.setId(View.generateViewId());
        adTitle.setTextColor(Color.BLACK);
        adTitle.setTextSize(15);
        adTitle.setMaxLines(1);
        adTitle.setEllipsize(TextUtils.TruncateAt.END);
        adTitle.setTypeface(Typeface.DEFAULT_BOLD);

        RelativeLayout.LayoutParams adTitleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adTitleLayoutParams.setMargins(dp(10), 0, 0, 0);
        // Title and body both sit to the right of the icon; the title aligns with the icon's top
        // edge and the body stacks under the title.
        adTitleLayoutParams.addRule(RelativeLayout.RIGHT_OF, adIconView.getId());
        adTitleLayoutParams.addRule(RelativeLayout.ALIGN_TOP, adIconView.getId());

        adView.addView(adTitle, adTitleLayoutParams);

        adBody = new TextView(context);
        adBody.setId(View.generateViewId());
        adBody.setTextColor(Color.DKGRAY);
        adBody.setTextSize(12);
        adBody.setMaxLines(1);
        adBody.setEllipsize(TextUtils.TruncateAt.END);

        RelativeLayout.LayoutParams adBodyLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adBodyLayoutParams.addRule(RelativeLayout.BELOW, adTitle.getId());
        adBodyLayoutParams.addRule(RelativeLayout.RIGHT_OF, adIconView.getId());
        adBodyLayoutParams.setMargins(dp(10), dp(2), 0, 0);

        adView.addView(adBody, adBodyLayoutParams);

        adSocialContext = new TextView(context);
        adSocialContext.setId(View.generateViewId());
        adSocialContext.setTextColor(Color.DKGRAY);
        adSocialContext.setTextSize(14);
        adSocialContext.setMaxLines(1);
        adSocialContext.setEllipsize(TextUtils.TruncateAt.END);
        adSocialContext.setTypeface(Typeface.DEFAULT_BOLD);

        RelativeLayout.LayoutParams adSocialContextLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pinned to the card's bottom and independent of the icon row, so its vertical position
        // depends on the card's height.
        adSocialContextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adSocialContextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        adSocialContextLayoutParams.setMargins(dp(10), 0, dp(10), dp(10));

        adView.addView(adSocialContext, adSocialContextLayoutParams);

        adChoicesContainer = new LinearLayout(context);
        adChoicesContainer.setOrientation(LinearLayout.HORIZONTAL);
        adChoicesContainer.setId(View.generateViewId());

        RelativeLayout.LayoutParams adChoicesLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adChoicesLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        adChoicesLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);

        adView.addView(adChoicesContainer, adChoicesLayoutParams);

        callToActionButton = new Button(context);
        // Placeholder text only; it is replaced by the ad's call-to-action text when the ad is
        // bound below.
        callToActionButton.setText(NativeAdViewAttributes.DEFAULT_BUTON_TEXT);
        callToActionButton.setTextColor(NativeAdViewAttributes.BUTTON_TEXT_COLOR);
        callToActionButton.setTextSize(16);
        callToActionButton.setPadding(dp(3), 0, dp(3), 0);
        callToActionButton.setMaxLines(1);
        callToActionButton.setEllipsize(TextUtils.TruncateAt.END);

        GradientDrawable btnBackground = new GradientDrawable();
        btnBackground.setColor(NativeAdViewAttributes.BUTTON_COLOR);
        btnBackground.setCornerRadius(dp(2));

        callToActionButton.setBackground(btnBackground);

        // 110 × 30 dp, pinned to the bottom end corner with a 5 dp inset.
        RelativeLayout.LayoutParams adChoicesButtonParams = new RelativeLayout.LayoutParams(dp(110), dp(30));
        adChoicesButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adChoicesButtonParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        adChoicesButtonParams.setMargins(0, 0, dp(5),dp(5));

        adView.addView(callToActionButton, adChoicesButtonParams);

        addView(adView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Created with this layout as its container; the container was built empty above, so it
        // ends up holding just this options view.
        AdOptionsView adOptions = new AdOptionsView(context, ad, this);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptions, 0);

        adTitle.setText(ad.getAdvertiserName());
        adBody.setText(ad.getAdBodyText());
        adSocialContext.setText(ad.getAdSocialContext());
        callToActionButton.setText(ad.getAdCallToAction());
        // Only the media and the button are clickable; the title, body and social context are left
        // out of the list.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(adMedia);
        clickableViews.add(callToActionButton);

        // Registers this layout as the ad view, with adMedia as the media and adIconView as the
        // icon.
        ad.registerViewForInteraction(
                this,
                adMedia,
                adIconView,
                clickableViews
        );
    }

    /**
     * Converts dp to pixels by the display density and truncates toward zero; at density 2.75,
     * dp(158) gives 434.5, which becomes 434, and dp(2) gives 5.
     */
    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
