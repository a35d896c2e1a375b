/*
 * Base for a native-style ad template made of a swipeable image carousel, app info (icon, name,
 * rating) and a call-to-action button. The constructor creates all views from the application
 * context, computes an integer scale factor and then calls the subclass's setupLayout to arrange
 * them. setCreatives swaps the image list and rebuilds the pager. The pager's adapter, page
 * scaling and negative page margins depend on the stored orientation, landscape layout and image
 * orientation. onOrientationChange updates orientation and hands re-layout to the subclass through
 * updateMainLayout.
 */
package com.calsavex.ads.ads.components.templates;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.ads.Controller;
import com.calsavex.ads.DioGenericActivity;
import com.calsavex.ads.DioImageView;
import com.calsavex.ads.ads.components.VideoPlayer;

import java.util.ArrayList;

public abstract class InteractiveView implements DioGenericActivity.OnOrientationChangeListener {

    public static final String LAYOUT_VERTICAL = "vertical";
    public static final String LAYOUT_HORIZONTAL = "horizontal";

    protected final int PAGER_HEIGHT_PORTRAIT = 380;
    /**
     * Margins are in units multiplied by scaleFactor and applied negatively, so neighbouring pages
     * overlap the current one. They aren't final: setViewPagerPageMargin overwrites some, and the
     * new value stays for later calls.
     */
    protected int PAGER_ITEM_MARGIN_PORTRAIT_FOR_LANDSCAPE_IMAGES = 125;
    protected int PAGER_ITEM_MARGIN_PORTRAIT_FOR_PORTRAIT_IMAGES = 210;

    protected int PAGER_ITEM_MARGIN_LANDSCAPE_FOR_LANDSCAPE_IMAGES = 235;
    protected int PAGER_ITEM_MARGIN_LANDSCAPE_FOR_PORTRAIT_IMAGES = 450;

    protected String layoutInLandscape, imageOrientation;
    protected LinearLayout mainLayout, bottomLayout;
    protected FrameLayout carouselAndVideoLayout;
    protected ViewPager viewPager;
    protected RelativeLayout appInfoLayout;
    protected ImageView appIcon;
    protected TextView appName;
    protected RatingBar appRatingBar;
    protected Button ctaButton;
    protected ArrayList<Uri> creatives;
    protected Uri videoUri;
    protected VideoPlayer videoPlayer;
    /**
     * Screen density reduced to an int, used for both margins and bitmap decoding.
     */
    protected int scaleFactor;
    protected int backgroundColor;
    protected OnCtaButtonClickListener onCtaButtonClickListener;
    protected int orientation;
    /**
     * -1 means no saved page; setupViewPager then picks the start page itself.
     */
    protected int currentViewPagerItem;

    public void setOnCtaButtonClickListener(OnCtaButtonClickListener onCtaButtonClickListener) {
        this.onCtaButtonClickListener = onCtaButtonClickListener;
    }

    public InteractiveView(Context context, String layoutInLandscape, String imageOrientation) {
        // All views are built from the application context, not the passed one.
        context = context.getApplicationContext();
        mainLayout = new LinearLayout(context);
        if (Build.VERSION.SDK_INT >= 17) {
            mainLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        carouselAndVideoLayout = new FrameLayout(context);
        viewPager = new ViewPager(context);

        appInfoLayout = new RelativeLayout(context);

        appIcon = new ImageView(context);
        appName = new TextView(context);
        appRatingBar = new RatingBar(context, null, android.R.attr.ratingBarStyleSmall);
        ctaButton = new Button(context);
        bottomLayout = new LinearLayout(context);

        creatives = new ArrayList<>();

        orientation = context.getResources().getConfiguration().orientation;
        this.layoutInLandscape = layoutInLandscape;
        this.imageOrientation = imageOrientation;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Densities below 2 are truncated and higher ones rounded: 1.5 gives 1, 0.75 gives 0
        // (making every margin 0), and 2.625 gives 3.
        if (metrics.density < 2) {
            scaleFactor = (int) metrics.density;
        } else {
            scaleFactor = Math.round(metrics.density);
        }

        backgroundColor = Color.BLACK;
        currentViewPagerItem = -1;
        // Runs last, after every view and field here is set. It runs before the subclass
        // constructor body, so subclass fields are not yet initialised.
        setupLayout();
    }

    protected abstract void setupLayout();

    protected void setupViewPager() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        );
        viewPager.setLayoutParams(params);

        // Keeps up to three pages on each side of the current one alive instead of recreating them
        // on swipe.
        viewPager.setOffscreenPageLimit(3); //onwards 3 pages,onBackward 3 pages hold in memory
        //pager adapter
        if (viewPager.getAdapter() == null) {
            viewPager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return creatives.size();
                }

                @Override
                public boolean isViewFromObject(View v, Object o) {
                    return v == o;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    ImageView creativeView = new DioImageView(container.getContext());
                    creativeView.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    ));
                    // For older target SDKs the file is decoded directly. Equal inDensity and
                    // inTargetDensity mean no density scaling; an unreadable file yields a null
                    // bitmap and an empty page.
                    if (Controller.getInstance().getTargetSdkVersion() > 17) {
                        creativeView.setImageURI(creatives.get(position));
                    } else {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inDensity = scaleFactor;
                        options.inTargetDensity = scaleFactor;
                        Bitmap bitmap = BitmapFactory.decodeFile(creatives.get(position).getPath(), options);

                        creativeView.setImageBitmap(bitmap);
                    }
                    container.addView(creativeView);
                    return creativeView;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View) object);
                }
            });
        }

        // Scaling is only applied when there is more than one creative to swipe between.
        if (creatives.size() > 1) {
            viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
                private final float landscapeMinScale = 0.6f;
                private final float portraitMinScale = 0.7f;
                private final float defaultMinScale = 0.7f;
                private final float maxScale = 0.9f;

                @Override
                public void transformPage(View page, float position) {
                    float minScale, scale, maxScaleApplicable;

                    // Reads orientation on each call, so it follows onOrientationChange without
                    // being rebuilt.
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        minScale = landscapeMinScale;
                        maxScaleApplicable = portraitMinScale;
                    } else if (layoutInLandscape.equals(LAYOUT_HORIZONTAL) && imageOrientation.equals("landscape")) {
                        minScale = landscapeMinScale;
                        maxScaleApplicable = portraitMinScale;
                    } else {
                        minScale = portraitMinScale;
                        maxScaleApplicable = maxScale;
                    }

                    // Position is offset from the centre page. Trace in portrait: centre 0 gives
                    // 1, capped to 0.7; 0.35 gives 0.65; 0.5 gives max(0.6, 0.5) = 0.6. Pages
                    // beyond one width away get scale 0.
                    if (position >= -1 && position <= 1) {
                        scale = Math.max(minScale, 1 - Math.abs(position));
                    } else {
                        scale = 0;
                    }
                    if (scale > maxScaleApplicable) {
                        scale = maxScaleApplicable;
                    }
                    if (Build.VERSION.SDK_INT >= 11) {
                        page.setScaleX(scale);
                        page.setScaleY(scale);
                    }
                }
            });
        }

        if (currentViewPagerItem != -1) {
            viewPager.setCurrentItem(currentViewPagerItem);
        } else if (creatives.size() > 2) {
            viewPager.setCurrentItem(1);
        }

        setViewPagerPageMargin();
    }

    protected void setViewPagerPageMargin() {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            //if portrait
            if (imageOrientation.equals("landscape")) {
                // Portrait, landscape images, scaleFactor 3: margin is -3 × 125 = -375 px.
                viewPager.setPageMargin(-scaleFactor * PAGER_ITEM_MARGIN_PORTRAIT_FOR_LANDSCAPE_IMAGES);
            } else {
                if (scaleFactor == 1) {
                    // At scaleFactor 1 the portrait-image overlap grows to 320, giving -320 px.
                    PAGER_ITEM_MARGIN_PORTRAIT_FOR_PORTRAIT_IMAGES = 320;
                }
                viewPager.setPageMargin(-scaleFactor * PAGER_ITEM_MARGIN_PORTRAIT_FOR_PORTRAIT_IMAGES);
            }
        } else {
            //if landscape
            if (imageOrientation.equals("landscape")) {

                if (layoutInLandscape.equals(LAYOUT_HORIZONTAL)) {
                    // Landscape images in a horizontal landscape layout use 135, so scaleFactor 2
                    // gives -270 px.
                    PAGER_ITEM_MARGIN_LANDSCAPE_FOR_LANDSCAPE_IMAGES = 135;
                }

                viewPager.setPageMargin(-scaleFactor * PAGER_ITEM_MARGIN_LANDSCAPE_FOR_LANDSCAPE_IMAGES);
            } else {

                // Landscape, portrait images: 500 for scaleFactor 1 with the vertical layout, 215
                // for the horizontal layout, otherwise the current field value (450 unless
                // changed).
                if (scaleFactor == 1 && layoutInLandscape.equals(LAYOUT_VERTICAL)) {
                    PAGER_ITEM_MARGIN_LANDSCAPE_FOR_PORTRAIT_IMAGES = 500;
                } else if (layoutInLandscape.equals(LAYOUT_HORIZONTAL)) {
                    PAGER_ITEM_MARGIN_LANDSCAPE_FOR_PORTRAIT_IMAGES = 215;
                }

                viewPager.setPageMargin(-scaleFactor * PAGER_ITEM_MARGIN_LANDSCAPE_FOR_PORTRAIT_IMAGES);
            }
        }
    }

    protected abstract void setLayoutParamsForCarouselAndVideoLayout();

    protected void setupVideoPlayer() {

    }

    protected void setLayoutParamsForVideoPlayer() {

    }

    protected abstract void setupAppInfoLayout();

    protected abstract void setLayoutParamsForAppInfoLayout();

    protected abstract void setupCtaButton();

    protected abstract void setLayoutParamsForCtaButton();

    protected abstract void setLayoutParamsForBottomLayout();

    public View getView() {
        return mainLayout;
    }

    public VideoPlayer getVideoPlayer() {
        // The base template has no video; the empty video methods below are hooks for subclasses.
        return null;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int background) {
        this.backgroundColor = background;
    }

    public void startVideo(double offset) {

    }

    public void stopVideo() {

    }

    protected void hideVideoView() {

    }

    public void setAppName(String appName) {
        this.appName.setText(appName);
    }

    public void setAppIconUri(Uri iconUri) {
        this.appIcon.setImageURI(iconUri);
    }

    public void setAppRating(float rating) {
        this.appRatingBar.setRating(rating);
    }

    public void setCtaButtonText(String ctaText) {
        this.ctaButton.setText(ctaText);
    }

    public void setCreatives(ArrayList<Uri> creatives) {
        this.creatives = creatives;
        // Refreshes the adapter's page count before setupViewPager repositions the current item
        // and adds the page transformer.
        if (viewPager.getAdapter() != null) {
            viewPager.getAdapter().notifyDataSetChanged();
        }
        setupViewPager();
    }

    public void setVideoUri(Uri videoUri) {
        this.videoUri = videoUri;
    }

    @Override
    public void onOrientationChange(int newOrientation) {
        // Only stores the value and delegates; margins are not recomputed here.
        orientation = newOrientation;
        updateMainLayout();
    }

    public void removeReferences(){
        // After this getView returns null, and setCreatives or setupViewPager would fail on the
        // null pager.
        viewPager = null;
        carouselAndVideoLayout = null;
        mainLayout = null;
    }

    protected abstract void updateMainLayout();

    //callbacks
    public interface OnCtaButtonClickListener {
        void onClick();
    }
}
