/*
 * Builds a full-screen ad layout with a swipeable pager area and a panel holding the app icon,
 * name, a five-star rating bar and an orange call-to-action button. The arrangement depends on the
 * shared fields orientation, layoutInLandscape ("horizontal" or "vertical") and scaleFactor.
 * setupLayout styles each child, assigns its layout params, then nests viewPager in
 * carouselAndVideoLayout and appInfoLayout plus ctaButton in bottomLayout, with both containers
 * inside mainLayout. updateMainLayout runs only the params methods again and swaps in a fresh
 * pager, so an orientation change reuses the existing view tree instead of rebuilding it.
 */
package com.calsavex.ads.ads.components.templates;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager.widget.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calsavex.ads.tools.Utils;

public class InteractiveViewCarousel extends InteractiveView{
    public InteractiveViewCarousel(Context context, String layoutInLandscape, String creativesOrientation) {
        super(context, layoutInLandscape, creativesOrientation);
    }

    protected void setupLayout(){
        setupAppInfoLayout();
        setupCtaButton();

        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Only landscape with "horizontal" puts the pager and panel side by side; portrait and
        // landscape "vertical" stack them. equals is called on layoutInLandscape, so it must be
        // non-null here.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && layoutInLandscape.equals("horizontal")) {
            mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        }else{
            if(mainLayout.getOrientation() != LinearLayout.VERTICAL)  mainLayout.setOrientation(LinearLayout.VERTICAL);
        }

        mainLayout.setBackgroundColor(Color.BLACK);

        // LayoutTransition exists from API 11 on; the check keeps older devices from reaching it.
        // It animates the children added or hidden later, such as the pager being replaced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mainLayout.setLayoutTransition(new LayoutTransition());
        }

        setLayoutParamsForCarouselAndVideoLayout();
        carouselAndVideoLayout.addView(viewPager);
        mainLayout.addView(carouselAndVideoLayout);

        setLayoutParamsForBottomLayout();
        bottomLayout.addView(appInfoLayout);
        bottomLayout.addView(ctaButton);
        mainLayout.addView(bottomLayout);
    }

    protected void setLayoutParamsForCarouselAndVideoLayout(){
        LinearLayout.LayoutParams layoutParams = null;

        // In portrait the pager area has a fixed height, for example 380 * 2 = 760 px with a 32 px
        // top margin at scaleFactor 2. In landscape it takes weight 1 and shares leftover space
        // with the panel.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 380 * scaleFactor);
            layoutParams.topMargin = 16 * scaleFactor;
        } else {
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1;
        }

        carouselAndVideoLayout.setLayoutParams(layoutParams);
    }

    protected void setLayoutParamsForBottomLayout(){
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // In landscape "horizontal" the panel fills the height beside the pager with weight 2 and
        // stacks its children. In landscape "vertical" it sits below the pager and lines its
        // children up in a row.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (layoutInLandscape.equals("horizontal")){
                // Replaces the default params built above, because this case needs MATCH_PARENT
                // height as well.
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 2;
                layoutParams.leftMargin = 4 * scaleFactor;
                bottomLayout.setOrientation(LinearLayout.VERTICAL);
            }else{
                bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
                // Here appInfoLayout and ctaButton each get width 0 and weight 1 (see the appInfo
                // and CTA params methods), so they split the row evenly.
                layoutParams.topMargin = 4 * scaleFactor;
            }

            bottomLayout.setGravity(Gravity.CENTER);
        } else {
            bottomLayout.setOrientation(LinearLayout.VERTICAL);
        }

        bottomLayout.setLayoutParams(layoutParams);
    }

    protected void setupAppInfoLayout() {
        // The fresh ids let the RelativeLayout rules in setLayoutParamsForAppInfoLayout point at
        // the icon and the name through getId. They must be assigned before that call.
        appIcon.setId(Utils.generateViewId());
        appName.setId(Utils.generateViewId());
        setLayoutParamsForAppInfoLayout();
        appName.setTextColor(Color.WHITE);
        appName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        appName.setTypeface(Typeface.DEFAULT_BOLD);
        appRatingBar.setNumStars(5);
        // Tints the rating bar's progress drawable so the filled stars show yellow on the black
        // background.
        DrawableCompat.setTint(appRatingBar.getProgressDrawable(), Color.YELLOW);
        appInfoLayout.addView(appIcon);
        appInfoLayout.addView(appName);
        appInfoLayout.addView(appRatingBar);
    }

    protected void setLayoutParamsForAppInfoLayout(){
        LinearLayout.LayoutParams linearLayoutParams1 = null;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            linearLayoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayoutParams1.topMargin = 8 * scaleFactor;
        } else {
            if(layoutInLandscape.equals("vertical")) {
                linearLayoutParams1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                linearLayoutParams1.weight = 1;
                linearLayoutParams1.topMargin = 4 * scaleFactor;
                linearLayoutParams1.bottomMargin = 4 * scaleFactor;
            }else{
                linearLayoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

        appInfoLayout.setLayoutParams(linearLayoutParams1);

        // Default icon size is 50 x 50 scaled units. Landscape "horizontal" swaps in a 100 x 100
        // icon centred across the top of the column.
        RelativeLayout.LayoutParams relativeLayoutParams1 = new RelativeLayout.LayoutParams(50 * scaleFactor, 50 * scaleFactor);

        if (orientation == Configuration.ORIENTATION_LANDSCAPE && layoutInLandscape.equals("horizontal")) {
            relativeLayoutParams1 = new RelativeLayout.LayoutParams(100 * scaleFactor, 100 * scaleFactor);
            relativeLayoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
            relativeLayoutParams1.topMargin = 32 * scaleFactor;
        } else {
            relativeLayoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            relativeLayoutParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
        }

        appIcon.setLayoutParams(relativeLayoutParams1);

        RelativeLayout.LayoutParams relativeLayoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The name goes below the icon in the landscape "horizontal" column and to the right of
        // the icon otherwise.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && layoutInLandscape.equals("horizontal")) {
            relativeLayoutParams2.addRule(RelativeLayout.BELOW, appIcon.getId());
            relativeLayoutParams2.topMargin = 16 * scaleFactor;
            relativeLayoutParams2.leftMargin = 16 * scaleFactor;
        } else {
            relativeLayoutParams2.addRule(RelativeLayout.RIGHT_OF, appIcon.getId());
            relativeLayoutParams2.leftMargin = 8 * scaleFactor;
        }

        appName.setLayoutParams(relativeLayoutParams2);

        RelativeLayout.LayoutParams relativeLayoutParams3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // In every arrangement the rating bar sits under the name and lines up with its left edge.
        relativeLayoutParams3.addRule(RelativeLayout.ALIGN_LEFT, appName.getId());
        relativeLayoutParams3.addRule(RelativeLayout.BELOW, appName.getId());
        appRatingBar.setLayoutParams(relativeLayoutParams3);
    }


    protected void setupCtaButton() {
        setLayoutParamsForCtaButton();
        ctaButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        ctaButton.setTextColor(Color.WHITE);
        ctaButton.setBackgroundColor(Color.argb(255, 244, 122, 66));
        // The listener field is checked at click time, so it can be assigned after setup. Clicks
        // before that do nothing.
        ctaButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(onCtaButtonClickListener != null){
                    onCtaButtonClickListener.onClick();
                }
            }
        });
    }

    protected void setLayoutParamsForCtaButton(){
        LinearLayout.LayoutParams linearLayoutParams2 = null;

        // Portrait leaves a 56-unit gap above a full-width button. Landscape "vertical" gives it
        // half the row with a 2-unit gap. Landscape "horizontal" gives 48 above and 16 on each
        // side.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            linearLayoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayoutParams2.topMargin = 56 * scaleFactor;
        } else {
            if(layoutInLandscape.equals("vertical")) {
                linearLayoutParams2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                linearLayoutParams2.weight = 1;
                linearLayoutParams2.leftMargin = 2 * scaleFactor;
            }else{
                linearLayoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                linearLayoutParams2.topMargin = 48 * scaleFactor;
                linearLayoutParams2.leftMargin = 16 * scaleFactor;
                linearLayoutParams2.rightMargin = 16 * scaleFactor;
            }
        }

        ctaButton.setLayoutParams(linearLayoutParams2);
    }

    /**
     * Called again after orientation or layoutInLandscape changes. It updates mainLayout's
     * direction, then recomputes every child's params for the new case.
     */
    protected void updateMainLayout(){
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && layoutInLandscape.equals("horizontal")) {
            mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            if(mainLayout.getOrientation() != LinearLayout.VERTICAL) mainLayout.setOrientation(LinearLayout.VERTICAL);
        }

        // The current page index is stored before the old pager is dropped, so it survives the
        // swap.
        currentViewPagerItem = viewPager.getCurrentItem();

        carouselAndVideoLayout.removeView(viewPager);
        // A new ViewPager is built from the container's context and set up before being added back
        // at the same place.
        viewPager = new ViewPager(carouselAndVideoLayout.getContext());
        setupViewPager();
        carouselAndVideoLayout.addView(viewPager);

        setLayoutParamsForCarouselAndVideoLayout();
        setLayoutParamsForBottomLayout();
        setLayoutParamsForAppInfoLayout();
        setLayoutParamsForCtaButton();
    }
}
