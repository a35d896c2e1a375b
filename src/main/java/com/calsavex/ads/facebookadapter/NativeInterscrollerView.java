/*
 * Builds a tall native ad layout in code for interscroller placements and binds a loaded NativeAd
 * to it. Inside a RelativeLayout with 10 dp padding, an icon, title and sponsored label sit at the
 * top start, with an AdChoices container at the top end. A 250 dp media view is centered and then
 * drawn 60 dp higher, together with the social context and body text chained below it. A
 * full-width button sits near the bottom. Once the layout is placed in this NativeAdLayout, the
 * ad's texts are filled in and the view is registered with the SDK, with the media and button as
 * clickable views.
 */
package com.calsavex.ads.facebookadapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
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
public class NativeInterscrollerView extends NativeAdLayout {
    public MediaView adIconView;
    public TextView adTitle;
    public TextView sponsoredLabel;
    public LinearLayout adChoicesContainer;
    public MediaView adMedia;
    public TextView adBody;
    public TextView adSocialContext;
    public Button callToActionButton;

    /**
     * Layout and ad binding both happen in the constructor; the ad's texts are read right after
     * the card is attached to this layout.
     */
    public NativeInterscrollerView(Context context, NativeAd ad) {
        super(context);
        RelativeLayout adView = new RelativeLayout(context);
        adView.setBackgroundColor(NativeAdViewAttributes.BODY_COLOR);
        // The container padding adds to each child's margin; the icon's 10 dp margins put it 20 dp
        // from the top and start edges.
        int p = dp(10);
        adView.setPadding(p, p, p, p);

        adIconView = new MediaView(context);
        adIconView.setId(View.generateViewId());

        RelativeLayout.LayoutParams adIconLayoutParams = new RelativeLayout.LayoutParams(dp(35), dp(35));
        adIconLayoutParams.setMargins(dp(10), dp(10), 0, 0);
        adIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        adIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        adView.addView(adIconView, adIconLayoutParams);

        adTitle = new TextView(context);
        adTitle.setId(View.generateViewId());
        adTitle.setTextColor(Color.BLACK);
        adTitle.setTextSize(15);
        adTitle.setMaxLines(1);
        adTitle.setEllipsize(TextUtils.TruncateAt.END);

        RelativeLayout.LayoutParams adTitleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Title and sponsored label stack to the right of the 35 dp icon, with the title aligned
        // to the icon's top edge.
        adTitleLayoutParams.setMargins(dp(8), 0, 0, 0);
        adTitleLayoutParams.addRule(RelativeLayout.RIGHT_OF, adIconView.getId());
        adTitleLayoutParams.addRule(RelativeLayout.ALIGN_TOP, adIconView.getId());

        adView.addView(adTitle, adTitleLayoutParams);

        sponsoredLabel = new TextView(context);
        sponsoredLabel.setId(View.generateViewId());
        sponsoredLabel.setTextColor(Color.DKGRAY);
        sponsoredLabel.setTextSize(12);
        sponsoredLabel.setMaxLines(1);
        sponsoredLabel.setEllipsize(TextUtils.TruncateAt.END);

        RelativeLayout.LayoutParams sponsoredLabelLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        sponsoredLabelLayoutParams.setMargins(dp(8), dp(2), 0, 0);
        sponsoredLabelLayoutParams.addRule(RelativeLayout.BELOW, adTitle.getId());
        sponsoredLabelLayoutParams.addRule(RelativeLayout.RIGHT_OF, adIconView.getId());

        adView.addView(sponsoredLabel, sponsoredLabelLayoutParams);

        adChoicesContainer = new LinearLayout(context);
        adChoicesContainer.setOrientation(LinearLayout.HORIZONTAL);
        adChoicesContainer.setId(View.generateViewId());

        RelativeLayout.LayoutParams adChoicesLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // AdChoices sits in the top end corner, 10 dp inside the padding, matching the icon's
        // inset on the other side.
        adChoicesLayoutParams.setMargins(0, dp(10), dp(10), 0);
        adChoicesLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        adChoicesLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);

        adView.addView(adChoicesContainer, adChoicesLayoutParams);


        adMedia = new MediaView(context);
        adMedia.setId(View.generateViewId());

        // 250 dp tall and vertically centered. The negative translation then shifts it upward from
        // the center.
        RelativeLayout.LayoutParams adMediaLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dp(250));
        adMediaLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adMediaLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // Translation moves only the drawing, not the layout bounds: in a padded content area 580
        // dp tall, the media is laid out from 165 dp to 415 dp and drawn from 105 dp to 355 dp.
        adMedia.setTranslationY(-dp(60));

        adView.addView(adMedia, adMediaLayoutParams);

        adSocialContext = new TextView(context);
        adSocialContext.setId(View.generateViewId());
        adSocialContext.setTextColor(Color.DKGRAY);
        adSocialContext.setTextSize(14);
        adSocialContext.setTypeface(Typeface.DEFAULT_BOLD);
        adSocialContext.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams adSocialContexLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Social context and body are chained below the media and given the same upward shift,
        // so both follow its shifted position.
        adSocialContexLayoutParams.addRule(RelativeLayout.BELOW, adMedia.getId());
        adSocialContext.setTranslationY(-dp(60));
        // The 16 dp gap is measured from the media's laid-out bottom, so after the shared shift it
        // still appears 16 dp below the drawn media.
        adSocialContexLayoutParams.setMargins(0, dp(16), 0, 0);

        adView.addView(adSocialContext, adSocialContexLayoutParams);

        adBody = new TextView(context);
        adBody.setId(View.generateViewId());
        adBody.setTextColor(Color.DKGRAY);
        adBody.setTextSize(12);
        // The body allows two lines before ellipsizing, unlike the single line in the in-feed
        // layout.
        adBody.setMaxLines(2);
        adBody.setEllipsize(TextUtils.TruncateAt.END);
        adBody.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams adBodyLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adBodyLayoutParams.addRule(RelativeLayout.BELOW, adSocialContext.getId());
        // Uses the same -60 dp shift as the media and social context so the three keep their
        // spacing when drawn.
        adBody.setTranslationY(-dp(60));
        adBodyLayoutParams.setMargins(0, dp(8), 0,0 );

        adView.addView(adBody, adBodyLayoutParams);

        callToActionButton = new Button(context);
        callToActionButton.setText(NativeAdViewAttributes.DEFAULT_BUTON_TEXT);
        callToActionButton.setTextColor(NativeAdViewAttributes.BUTTON_TEXT_COLOR);
        callToActionButton.setTextSize(16);
        callToActionButton.setPadding(dp(3), 0, dp(3), 0);

        GradientDrawable btnBackground = new GradientDrawable();
        btnBackground.setColor(NativeAdViewAttributes.BUTTON_COLOR);
        btnBackground.setCornerRadius(dp(8));

        callToActionButton.setBackground(btnBackground);

        // Spans the full width at 40 dp tall and is laid out 50 dp above the bottom padding; it
        // gets no translation, so it stays in place while the content above is shifted up.
        RelativeLayout.LayoutParams adChoicesButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dp(40));
        adChoicesButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        adChoicesButtonParams.setMargins(0, 0, 0, dp(50));

        adView.addView(callToActionButton, adChoicesButtonParams);

        addView(adView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Attaches the options view with this layout as its ad container; this runs after the card
        // is added, so this already holds the views.
        AdOptionsView adOptionsView = new AdOptionsView(context, ad, this);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        adTitle.setText(ad.getAdvertiserName());
        // The sponsored label's text comes from the ad itself rather than from a fixed string.
        sponsoredLabel.setText(ad.getSponsoredTranslation());
        adBody.setText(ad.getAdBodyText());
        adSocialContext.setText(ad.getAdSocialContext());
        callToActionButton.setText(ad.getAdCallToAction());

        // Only the media and button receive clicks; the text views and the icon are not in the
        // list.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(adMedia);
        clickableViews.add(callToActionButton);

        // Registration comes last, after every text is set and the card is inside this layout.
        ad.registerViewForInteraction(
                this,
                adMedia,
                adIconView,
                clickableViews);

    }

    /**
     * Same dp-to-pixel conversion as the in-feed view; at density 3.0 the 60 dp shift becomes 180
     * px and the 250 dp media height becomes 750 px.
     */
    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
