/*
 * Shoppable video ad that reads product fields from the offering's "ext" JSON when constructed,
 * then in preload inflates a product card and styles it with the placement's colors. In render it
 * puts the player view into the card, adds click listeners for the configured clickable objects,
 * and starts viewability tracking that drives playback and the impression. Calls must come in
 * order: preload builds the container, and render and getView throw while it is null. The
 * container, the viewability measurer and the inherited player are shared across these steps, and
 * close stops tracking and suspends the video.
 */
package com.calsavex.ads.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Html;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calsavex.ads.Controller;
import com.calsavex.ads.R;
import com.calsavex.ads.ShoppablePlacement;
import com.calsavex.ads.ads.components.ViewabilityMeasurer;
import com.calsavex.ads.ads.supers.VastAd;
import com.calsavex.ads.ads.tools.FileLoader;
import com.calsavex.ads.ads.tools.Utils;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.exceptions.ErrorLevel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shoppable extends VastAd{

    public static final String TAG = "Shoppable";

    /**
     * One measurer serves the whole ad lifetime: render registers its listener and starts
     * tracking, close stops it, and the getter exposes it to callers.
     */
    private final ViewabilityMeasurer viewabilityMeasurer;
    /**
     * Stays null until bindAdView inflates it and is reset to null when the placement lookup
     * fails, so render and getView throw and leave does nothing in that state.
     */
    private ConstraintLayout container;
    /**
     * Optional; when it is still null at render time, no click listeners are added to any
     * clickable object.
     */
    private ShoppableAction shoppableAction;

    /**
     * Falls back to an empty object, so every later opt read returns its default instead of
     * failing.
     */
    private JSONObject extData;

    private final String customParams;
    private final String productCode;
    private final String retailerTaxonomy;
    private final String globalIdentifier;
    private final String productName;
    private final String productPrice;
    private final String productBrand;

    private final String cid;
    private final String crid;

    private final boolean showVideoProgressBar;

    public static final String CUSTOM_PARAMS = "customParams";
    public static final String CUSTOM_TITLE = "customTitle";
    public static final String PRODUCT_NAME = "productName";
    public static final String PRODUCT_PRICE = "productPrice";
    public static final String PRODUCT_RATE = "productRate";
    public static final String PRODUCT_REVIEWS = "productReviews";
    public static final String PRODUCT_INFO = "productInfo";
    public static final String BUTTON_TEXT = "buttonText";
    public static final String PRODUCT_IMAGE = "productImage";
    public static final String PRODUCT_CODE = "productCode";
    public static final String PRODUCT_BRAND = "productBrand";
    public static final String RETAILER_TAXONOMY = "retailerTaxonomy";
    public static final String GLOBAL_IDENTIFIER = "globalIdentifier";

    public static final String ECPM = "ecpm";
    public static final String CID = "cid";
    public static final String CRID = "crid";
    public static final String CLICKABLE_OBJECTS = "clickableObjects";

    public static final String SHOW_VIDEO_PROGRESS_BAR = "showVideoProgressBar";

    /**
     * Defaults to 0 when "ecpm" is absent or not numeric, because optDouble returns the fallback.
     */
    private final float ecpm;

    /**
     * Holds entries in the JSON array's order; duplicates are kept, and for a duplicate the later
     * setOnClickListener call on the same view replaces the earlier one.
     */
    private final List<ClickableObject> clickableObjects = new ArrayList<>();

    /**
     * Reads the identifying and product fields once into final fields; bindAdView reads the
     * remaining display-only fields from extData later.
     */
    public Shoppable(String id, JSONObject data, JSONObject offering, String pid) {
        super(id, data, offering);
        setFormat(pid);

        viewabilityMeasurer = new ViewabilityMeasurer(50L);

        ecpm = (float)data.optDouble(ECPM, 0);

        try {
            // getJSONObject throws when "ext" is missing or is not an object, for example a
            // string, so the catch substitutes an empty object.
            extData = data.getJSONObject("ext");
        } catch (JSONException e) {
            extData = new JSONObject();
            e.printStackTrace();
        }

        customParams = extData.optString(CUSTOM_PARAMS, "");
        productCode = extData.optString(PRODUCT_CODE, "");
        retailerTaxonomy = extData.optString(RETAILER_TAXONOMY, "");
        globalIdentifier = extData.optString(GLOBAL_IDENTIFIER, "");
        productName = extData.optString(PRODUCT_NAME, "");
        productPrice = extData.optString(PRODUCT_PRICE, "");
        productBrand = extData.optString(PRODUCT_BRAND, "");
        cid = extData.optString(CID, "");
        crid = extData.optString(CRID, "");

        // Defaults to true, so the progress bar is shown unless "ext" explicitly disables it; the
        // value is fed to the "showProgress" player feature.
        showVideoProgressBar = extData.optBoolean(SHOW_VIDEO_PROGRESS_BAR, true);

        // Must run after extData is assigned, including the empty fallback, because it reads the
        // array from it.
        parseClickableObjects(extData);
    }

    /**
     * Turns the "clickableObjects" string array into enum values. A missing array or a non-array
     * value leaves the list empty.
     */
    private void parseClickableObjects(JSONObject ext) {
        JSONArray cObjs = ext.optJSONArray(CLICKABLE_OBJECTS);

        if (cObjs != null) {
            for (int i = 0; i < cObjs.length(); i++) {
                // Locale.US keeps the upper-casing independent of the device locale, so "button"
                // always becomes BUTTON. A missing or unknown entry becomes UNDEFINED and is
                // dropped, so UNDEFINED never reaches the list.
                ClickableObject o;
                try {
                    o = ClickableObject.valueOf(cObjs.optString(i, "undefined").toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    o = ClickableObject.UNDEFINED;
                }
                if (o != ClickableObject.UNDEFINED) clickableObjects.add(o);
            }
        }
    }

    /**
     * Builds the card from extData and the placement. Each optional element is set to GONE when
     * its value is empty, and the text is passed to Utils.trimString with a limit of 15 or 90; for
     * example, an empty customTitle hides the title view.
     */
    private void bindAdView() {
        String customTitle = extData.optString(CUSTOM_TITLE, "");
        // -1 means no rating. An explicit -1 in the JSON is treated the same way and hides both
        // the stars and the review text.
        float rate = (float) extData.optDouble(PRODUCT_RATE, -1);
        String rateText = extData.optString(PRODUCT_REVIEWS, "");
        String productInfo = extData.optString(PRODUCT_INFO,"");
        String buttonText = extData.optString(BUTTON_TEXT, "");
        String productImage = extData.optString(PRODUCT_IMAGE, "");

        Context context = Controller.getInstance().getContext();

        // The layout is inflated with no parent, so its root layout params are not created from
        // the XML; the params below set full width and wrap-content height instead.
        container = (ConstraintLayout)LayoutInflater.from(context).inflate(R.layout.shoppable_ad_layout, null);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        container.setLayoutParams(params);

        TextView title = container.findViewById(R.id.shoppable_title);
        final TextView title1 = container.findViewById(R.id.shoppable_product_name);
        final RatingBar rateStars = container.findViewById(R.id.shoppable_product_rate_stars);
        TextView rateReviews = container.findViewById(R.id.shoppable_product_rate_reviews);
        TextView productPrice = container.findViewById(R.id.shoppable_product_price);
        TextView productInfoText = container.findViewById(R.id.shoppable_product_info);
        TextView button = container.findViewById(R.id.shoppable_button);
        final ImageView image = container.findViewById(R.id.shoppable_image);

        ShoppablePlacement placement;
        // When the placement lookup fails, the partly built container is discarded so later render
        // and getView calls fail instead of showing an unstyled card.
        try {
            placement = (ShoppablePlacement) Controller.getInstance().getPlacement(placementId);
        } catch (DioSdkException e) {
            e.printStackTrace();
            container = null;
            return;
        }

        // Placement colors are nullable Integers; null keeps the color defined in the layout.
        if (placement.getContainerBackground() != null) {
            container.setBackgroundColor(placement.getContainerBackground());
        }

        if (placement.getContainerBorderColor() != null) {
            View contentTopSeparator = container.findViewById(R.id.top_line_separator);
            contentTopSeparator.setBackgroundColor(placement.getContainerBorderColor());

            View contentBottomeSeparator = container.findViewById(R.id.bottom_line_separator);
            contentBottomeSeparator.setBackgroundColor(placement.getContainerBorderColor());
        }

        if (customTitle.isEmpty()) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(Utils.trimString(customTitle, 15));
        }

        if (placement.getTitleColor() != null) {
            title.setTextColor(placement.getTitleColor());
        }

        if (productName.isEmpty()) {
            title1.setVisibility(View.GONE);
        } else {
            // The product name is parsed as HTML; FROM_HTML_MODE_COMPACT requires API 24, so older
            // devices use the single-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                title1.setText(
                    Html.fromHtml(Utils.trimString(productName, 90),
                    Html.FROM_HTML_MODE_COMPACT
                ));
            } else {
                title1.setText(Html.fromHtml(Utils.trimString(productName, 90)));
            }

            if (placement.getProductNameColor() != null) {
                title1.setTextColor(placement.getProductNameColor());
            }
        }

        if (rate == -1) {
            rateStars.setVisibility(View.GONE);
        } else {
            rateStars.setRating(rate);
            if (placement.getRateStarFillColor() != null) {
                rateStars.getProgressDrawable().setColorFilter(
                        placement.getRateStarFillColor(), PorterDuff.Mode.SRC_ATOP
                );
            }
        }

        // The review text needs both a rating and non-empty text, so reviews with no rating stay
        // hidden.
        if (rate == -1 || rateText.isEmpty()) {
            rateReviews.setVisibility(View.GONE);
        } else {
            rateReviews.setText(Utils.trimString(rateText, 15));
            if (placement.getRateTextColor() != null) {
                rateReviews.setTextColor(placement.getRateTextColor());
            }
        }

        // this.productPrice is the string field, while the plain productPrice here is the local
        // TextView that shadows it.
        if (this.productPrice.isEmpty()) {
            productPrice.setVisibility(View.GONE);
        } else {
            productPrice.setText(Utils.trimString(this.productPrice, 15));

            if (placement.getProductPriceColor() != null) {
                productPrice.setTextColor(placement.getProductPriceColor());
            }
        }

        if (productInfo.isEmpty()) {
            productInfoText.setVisibility(View.GONE);
        } else {
            productInfoText.setText(Utils.trimString(productInfo, 90));

            if (placement.getProductInfoColor() != null) {
                productInfoText.setTextColor(placement.getProductInfoColor());
            }
        }

        if (buttonText.isEmpty()) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(Utils.trimString(buttonText, 15));
        }

        // The text color is applied even when the button is hidden.
        if (placement.getButtonTextColor() != null) {
            button.setTextColor(placement.getButtonTextColor());
        }

        Integer color = placement.getButtonColor(),
                borderColor = placement.getButtonBorderColor();

        // A custom background is built only when at least one of the two colors is set, and the
        // missing one falls back to the theme accent. For example, with a button color set and no
        // border color, the stroke uses the accent color.
        if (color != null || borderColor != null) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setCornerRadius(AdUnit.dpToPx(3));
            drawable.setColor(color != null ? color : resolveAccentColor(context));
            drawable.setStroke(AdUnit.dpToPx(2), borderColor != null ? borderColor : resolveAccentColor(context));
            button.setBackgroundDrawable(drawable);
        }
        
        // The image is fetched only when the string passes both URL checks; otherwise the image
        // view is hidden right away. When loading finishes, the file at the loader's URI string is
        // decoded into the view, and on a load error the view is hidden.
        if (URLUtil.isValidUrl(productImage) && Patterns.WEB_URL.matcher(productImage).matches()) {
            final FileLoader imageLoader = new FileLoader(productImage);
            imageLoader.setListener(new FileLoader.OnLoadedListener() {
                @Override
                public void onLoaded() {
                    image.setImageBitmap(BitmapFactory.decodeFile(imageLoader.getUri().toString()));
                    image.requestLayout();
                }
                @Override
                public void onLoadError() {
                    image.setVisibility(View.GONE);
                }
            });
            imageLoader.exec();
        } else {
            image.setVisibility(View.GONE);
        }
    }

    @SuppressLint("ResourceType")
    private static int resolveAccentColor(Context context) {
        int attr =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                android.R.attr.colorAccent :
                context.getResources().getIdentifier("colorAccent", "attr", context.getPackageName());

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    @Override
    public void render(Context context) throws DioSdkInternalException {
        if (container == null) {
            throw new DioSdkInternalException("Ad view wasn't created", ErrorLevel.ErrorLevelError);
        }

        // Listeners are bound only for objects listed in "clickableObjects", and only if an action
        // was set before this call.
        if (shoppableAction != null) {
            for (final ClickableObject o: clickableObjects) {
                View v = container.findViewById(o.getLayoutId());

                // Each click first signals "click" to the player, then passes the clicked object
                // and this ad to the action.
                v.setOnClickListener(view -> {
                    player.signalEvent("click");
                    shoppableAction.onActionPerformed(o, Shoppable.this);
                });
            }
        }

        this.context = new WeakReference<>(context);

        ConstraintLayout videoContainer = container.findViewById(R.id.shoppable_video_container);
        // Index 0 places the player view first among the video container's children, so it is
        // drawn beneath any others.
        videoContainer.addView(player.getView(), 0);

        player.addProgressBar(AdUnit.createProgressBar());
        player.setupLayoutForFrameless();
        beenRendered = true;

        viewabilityMeasurer.addOnViewabilityChangeListener(new ViewabilityMeasurer.OnViewabilityChangeListener() {
            @Override
            public void onViewabilityChange(final int percent, ViewabilityMeasurer.POSITION position) {
                // Playback follows a strict >50% threshold. The impression is recorded once, the
                // first time a visible update also reaches the controller's tracking percent; for
                // example, 60% with a threshold of 50 marks it, while 40% pauses playback.
                boolean visible = percent > 50;
                player.setVisible(visible);
                if (visible) {
                    if (!impressed && percent >= Controller.getInstance().getImpTrackingPercent()) {
                        markImpressed();
                        registerMRCImpression(viewabilityMeasurer, 2000);
                    }
                    if (!player.isPlaying()) {
                        // Resumes only when the measurer's last reading also exceeds 50%, not just
                        // this callback's value.
                        if (viewabilityMeasurer.getLastViewability() > 50) {
                            player.resume();
                        }
                    }
                } else {
                    if (player.isPlaying()) {
                        player.pause();
                    }
                }
            }
        });

        viewabilityMeasurer.track(player.getView());

        // preloadAndCacheVideo chooses between playing a cached file and streaming from the web.
        if (preloadAndCacheVideo) {
            playFromFile();
        } else {
            playFromWeb();
        }
    }

    @Override
    protected void setVideoFeatures() {
        // defaultMute is read from the top-level data and not from "ext", unlike the progress-bar
        // flag.
        player.setFeature("defaultMute", data.optBoolean("defaultMute", false));
        player.setFeature("soundControl", true);
        player.setFeature("soundControlRightSide", true);
        player.setFeature("showTimer", false);
        player.setFeature("showProgress", showVideoProgressBar);
        player.setFeature("continuous", true);
        player.setFeature("viewabilityChange", true);

        // Registers a completion listener that receives this ad.
        player.addOnCompleteListener(new ShoppableCompleteListener(this));
    }

    @Override
    public void preload() {
        // The superclass preload runs first. The player's click listeners are then cleared, so
        // clicks come only from the listeners render adds, and the card is built last.
        super.preload();
        player.clearOnClickListeners();
        bindAdView();
    }

    public String getProductCode() {
        return productCode;
    }

    public String getRetailerTaxonomy() {
        return retailerTaxonomy;
    }

    public String getGlobalIdentifier() {
        return globalIdentifier;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductPrice() {
        return productPrice;
    }

    public String getProductBrand() {
        return productBrand;
    }

    public String getCustomParams() {
        return customParams;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getCid() {
        return cid;
    }

    public String getCrid() {
        return crid;
    }

    public float getEcpm() {
        return ecpm;
    }

    @Override
    public View getView() throws AdViewException {
        // Both the inflated card and the player must exist. The card is returned, and it holds the
        // player view only once render has run.
        if (container == null || player == null) {
            throw new AdViewException();
        }
        return container;
    }

    public ViewabilityMeasurer getViewablityMeasurer() {
        return viewabilityMeasurer;
    }

    @Override
    public void close() {
        // After the superclass close, tracking is stopped so no further viewability callbacks
        // pause or resume the player, and then the video view is suspended.
        super.close();

        if (viewabilityMeasurer != null) {
            viewabilityMeasurer.stopTracking();
        }

        player.getVideoView().suspend();
    }

    @Override
    public void leave() {
        // Delegates only when bindAdView produced a container.
        if (container != null) {
            super.leave();
        }
    }

    /**
     * Maps the names in the "clickableObjects" JSON array to views in the shoppable layout.
     * UNDEFINED never reaches the list, so its -1 ID is never looked up.
     */
    public enum ClickableObject {
        UNDEFINED(-1),
        ADCONTAINER(R.id.shoppable_root),
        ADCONTENT(R.id.shoppable_product_info_root_area),
        PRODUCTIMAGE(R.id.shoppable_image_container),
        PRODUCTVIDEO(R.id.shoppable_video_container),
        BUTTON(R.id.shoppable_button),
        PRODUCTNAME(R.id.shoppable_product_name),
        PRODUCTRATE(R.id.shoppable_product_rate_stars),
        PRODUCTINFO(R.id.shoppable_product_info),
        PRODUCTREVIEWS(R.id.shoppable_product_rate_reviews);

        private final int viewId;
        ClickableObject(int id) {
            this.viewId = id;
        }

        public int getLayoutId() {
            return viewId;
        }

    }

    /**
     * Receives the clicked element and the ad, which exposes the product fields through its
     * getters.
     */
    public interface ShoppableAction {
        void onActionPerformed(ClickableObject object, Shoppable shoppable);
    }

    /**
     * Takes effect only if called before render, because render reads it once while binding the
     * listeners.
     */
    public void setShoppableAction(ShoppableAction action) {
        this.shoppableAction = action;
    }
}
