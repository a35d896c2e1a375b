package com.calsavex.ads.ads.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.Interstitial;

/**
 * Root layout that holds an ad's view. For an HTML interstitial it also draws the close button,
 * which shows once the ad's countdown has run while the ad is on screen.
 */
public class Container {
    private final Context context;
    private final AdUnit adUnit;
    private final RelativeLayout layout;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable openRunnable = this::open;
    private final Runnable enableCloseRunnable = this::enableClose;
    private View containedView;
    private TextView closeButton;
    private long closeDelayLeft;
    private long closeEnabledAt;
    private OnOpenListener onOpenListener;
    private OnCloseListener onCloseListener;
    private OnCloseEnabledListener onCloseEnabledListener;

    public Container(Context context, AdUnit adUnit) {
        this.context = context;
        this.adUnit = adUnit;
        this.layout = new RelativeLayout(context);
    }

    public void setView(View view) {
        this.containedView = view;
    }

    public View getContainedView() {
        return this.containedView;
    }

    public RelativeLayout getLayout() {
        return this.layout;
    }

    /**
     * Attaches the contained view. onOpen fires once the layout is on screen: View.post holds the
     * runnable until the layout is attached to a window.
     */
    public void render() {
        if (this.containedView.getParent() == null) {
            this.layout.addView(this.containedView, 0);
        }
        this.layout.post(this.openRunnable);
    }

    private void open() {
        if (this.adUnit instanceof Interstitial.InterstitialHtml && this.closeButton == null) {
            this.addCloseButton((Interstitial.InterstitialHtml) this.adUnit);
        }
        if (this.onOpenListener != null) {
            this.onOpenListener.onOpen();
        }
    }

    /**
     * The button is the click area in size (dp), in one corner ("top_left", "top_right",
     * "bottom_left", "bottom_right"), with xButtonTransparency in percent. It stays hidden for
     * xButtonCountdown seconds.
     */
    private void addCloseButton(Interstitial.InterstitialHtml ad) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(Color.GRAY);
        if (ad.getXButtonContourHide() != 1) {
            gd.setStroke(AdUnit.dpToPx(1), Color.WHITE);
        }

        this.closeButton = new TextView(this.context);
        this.closeButton.setText("X");
        this.closeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        this.closeButton.setTextColor(Color.WHITE);
        this.closeButton.setGravity(Gravity.CENTER);
        this.closeButton.setBackground(gd);
        this.closeButton.setAlpha(1f - ad.getXButtonTransparency() / 100f);
        this.closeButton.setVisibility(View.GONE);

        int size = AdUnit.dpToPx(ad.getXButtonClickAreaSize());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        String location = ad.getXButtonLocation();
        params.addRule(location.startsWith("bottom") ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(location.endsWith("right") ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
        this.closeButton.setLayoutParams(params);
        this.closeButton.setOnClickListener(v -> {
            if (this.onCloseListener != null) {
                this.onCloseListener.onClose();
            }
        });
        this.layout.addView(this.closeButton);

        this.closeDelayLeft = ad.getXButtonCountdown() * 1000L;
        this.startCountdown();
    }

    private void startCountdown() {
        this.closeEnabledAt = SystemClock.uptimeMillis() + this.closeDelayLeft;
        this.handler.postDelayed(this.enableCloseRunnable, this.closeDelayLeft);
    }

    private void enableClose() {
        this.closeButton.setVisibility(View.VISIBLE);
        if (this.onCloseEnabledListener != null) {
            this.onCloseEnabledListener.onCloseEnabled();
        }
    }

    private boolean isCountingDown() {
        return this.closeButton != null && this.closeButton.getVisibility() != View.VISIBLE;
    }

    public void activityPaused() {
        if (this.isCountingDown()) {
            this.handler.removeCallbacks(this.enableCloseRunnable);
            this.closeDelayLeft = Math.max(0, this.closeEnabledAt - SystemClock.uptimeMillis());
        }
    }

    public void activityResumed() {
        if (this.isCountingDown()) {
            this.handler.removeCallbacks(this.enableCloseRunnable);
            this.startCountdown();
        }
    }

    public void removeDelayedCallbacks() {
        this.handler.removeCallbacks(this.enableCloseRunnable);
        this.layout.removeCallbacks(this.openRunnable);
    }

    /**
     * Detaches the contained view and forgets it. The layout itself stays usable.
     */
    public void removeReferences() {
        this.removeDelayedCallbacks();
        this.layout.removeView(this.containedView);
        this.containedView = null;
    }

    public int getDpFromPx(int px) {
        return (int) (px / this.context.getResources().getDisplayMetrics().density);
    }

    public void setOnOpenListener(OnOpenListener listener) {
        this.onOpenListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        this.onCloseListener = listener;
    }

    public void setOnCloseEnabledListener(OnCloseEnabledListener listener) {
        this.onCloseEnabledListener = listener;
    }

    public static abstract class OnOpenListener {
        public abstract void onOpen();
    }

    public static abstract class OnCloseListener {
        public abstract void onClose();
    }

    public static abstract class OnCloseEnabledListener {
        public abstract void onCloseEnabled();
    }
}
