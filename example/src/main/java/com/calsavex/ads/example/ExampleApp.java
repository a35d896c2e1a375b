package com.calsavex.ads.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.R;
import com.calsavex.ads.ads.components.MraidAdController;
import com.calsavex.ads.ads.supers.HtmlAd;
import com.calsavex.ads.ads.supers.InterscrollerAdInterface;
import com.calsavex.ads.ads.supers.VideoAd;
import com.calsavex.ads.containers.InfeedVideoCoverLayout;
import com.calsavex.ads.server.AdServerStandIn;
import com.calsavex.ads.worker.InRingAdStore;
import com.facebook.ads.InterstitialAdActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the example under Robolectric (the Android host here) against the ad server stand-in:
 * `mvn -q test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false`. It plays the host's
 * part: it runs the loopers and launches the activities the SDK starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        AdServerStandIn server = AdServerStandIn.start(0);
        try {
            ExampleActivity activity = start(server);
            runUntil(() -> Controller.getInstance().isInitialized() && answered(activity) == placementCount(), 20000);
            scrollHeadlineFeed(activity);
            watchInfeedVideo(activity);
            // The user scrolls down past each inline ad, taps the inline ad 1010 (its creative's
            // link calls mraid.open) and closes the HTML interstitial with its X once that shows.
            scrollThrough(activity);
            Ad inline = activity.ads.get("1010");
            if (inline != null) {
                tap(((MraidAdController.MraidAd) inline).getCurrentWebView());
                bridge(inline).open("https://example.com");
            }
            Ad interstitial = activity.ads.get("1007");
            if (interstitial != null && runUntil(() -> closeButton(interstitial) != null && closeButton(interstitial).isShown(), 10000)) {
                tap(closeButton(interstitial));
            }
            runUntil(() -> false, 3000);
            scrollInterscrollers(activity);
            // Then, with the app's full-screen ads done, the user taps its button for a rewarded
            // video (through MoPub) and watches it.
            runUntil(activity::fullScreenAdsDone, 20000);
            activity.watchRewardedVideo();
            runUntil(() -> activity.events.stream().anyMatch(e -> e.startsWith("mopub rewarded completed")
                    || e.startsWith("mopub rewarded loadFailure")), 20000);
            // The consent the app's consent tool stored, as the server saw it in the first ad request.
            if (!server.adRequests().isEmpty()) {
                System.out.println("[example] ad request regs=" + server.adRequests().get(0).optJSONObject("regs")
                        + " user=" + server.adRequests().get(0).optJSONObject("user"));
            }
            System.out.println("[example] " + answered(activity) + " of " + placementCount() + " placements answered");
        } finally {
            server.stop();
        }
    }

    /** A new SDK instance pointed at the server, and the example's activity started. */
    public static ExampleActivity start(AdServerStandIn server) throws Exception {
        resetSdk();
        ExampleActivity.serverUrl = server.url();
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        RUNNING.add(controller);
        return controller.get();
    }

    /**
     * The user scrolls to the app's feed with the headline in-feed video and drags it up a step at
     * a time until the ad's row is the feed's first visible item, where the ad turns into a headline
     * (printed as the first visible row changes); then it moves to the window's top until the video
     * ends, when it slides away and closes.
     */
    static void scrollHeadlineFeed(ExampleActivity activity) throws InterruptedException {
        RecyclerView feed = activity.headlineFeed;
        if (feed == null) {
            return;
        }
        LinearLayoutManager rows = (LinearLayoutManager) feed.getLayoutManager();
        ((ScrollView) activity.list.getParent()).scrollTo(0, feed.getTop());
        runUntil(() -> rows.findViewByPosition(InterscrollerHosts.FEED_AD_POSITION) != null, 1000);
        InfeedVideoCoverLayout cover = (InfeedVideoCoverLayout) ((ViewGroup) rows.findViewByPosition(InterscrollerHosts.FEED_AD_POSITION)).getChildAt(0);
        cover.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (v.getParent() == activity.getWindow().getDecorView()) {
                    activity.print(ExampleActivity.HEADLINE_PLACEMENT + " headline at the window's top, " + v.getLayoutParams().height + " high");
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        int first = -1;
        for (int step = 1; first < InterscrollerHosts.FEED_AD_POSITION && step <= 20; step++) {
            drag(feed, -100);
            if (rows.findFirstVisibleItemPosition() != first) {
                first = rows.findFirstVisibleItemPosition();
                activity.print(ExampleActivity.HEADLINE_PLACEMENT + " feed's first visible row " + first + ": headline mode: " + cover.isInHeadlineState());
            }
            runUntil(() -> false, 100);
        }
        runUntil(() -> activity.events.contains("onClosed " + ExampleActivity.HEADLINE_PLACEMENT), 5000);
    }

    /**
     * The user finds the in-feed video in the list and turns its sound on, leaves the app a moment
     * (the system hides the stopped app's window) and comes back; the video plays on to its end card.
     */
    static void watchInfeedVideo(ExampleActivity activity) throws InterruptedException {
        VideoAd video = (VideoAd) activity.ads.get("1004");
        if (video == null || video.getPlayer().getView() == null) {
            return;
        }
        View item = video.getPlayer().getView();
        while (item.getParent() instanceof View && item.getParent() != activity.list) {
            item = (View) item.getParent();
        }
        ((ScrollView) activity.list.getParent()).scrollTo(0, item.getTop());
        runUntil(() -> activity.events.contains("onShown 1004") && video.getPlayer().isPlaying(), 1000);
        ViewGroup sound = item.findViewById(R.string.soundControll);
        for (int i = 0; sound != null && i < sound.getChildCount(); i++) {
            if (sound.getChildAt(i).isShown()) {
                tap(sound.getChildAt(i));
                break;
            }
        }
        ActivityController<ExampleActivity> app = launched(ExampleActivity.class);
        app.pause().stop();
        activity.getWindow().getDecorView().setVisibility(View.INVISIBLE);
        runUntil(() -> false, 500);
        System.out.println("[example] 1004 playing while the app is away: " + video.getPlayer().isPlaying());
        activity.getWindow().getDecorView().setVisibility(View.VISIBLE);
        app.restart().resume();
        View videoView = video.getPlayer().getView();
        if (runUntil(() -> activity.events.contains("onAdCompleted 1004") && ((ViewGroup) videoView).getChildAt(0) instanceof WebView, 5000)) {
            System.out.println("[example] 1004 shows its end card");
        }
    }

    /**
     * The SDK is a process-wide singleton: each run under Robolectric starts from a new one, as a
     * new process would (with no crash handler of an earlier one).
     */
    public static void resetSdk() throws Exception {
        Field instance = Controller.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Thread.setDefaultUncaughtExceptionHandler(null);
        InRingAdStore.getInstance().clear();
        RUNNING.clear();
        // The device's part: it has a WebView.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        // It has free memory (1 GB).
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    static int placementCount() {
        return Controller.getInstance().placements.size();
    }

    static long answered(ExampleActivity activity) {
        return activity.events.stream().filter(e -> e.startsWith("onAdReceived") || e.startsWith("onNoAds")
                || e.startsWith("onFailedToLoad")).map(e -> e.split(" ")[1]).distinct().count();
    }

    /**
     * Runs the main looper (the network answers on other threads and posts back) and launches
     * each activity the SDK starts, until the condition holds or the time is up. The looper's
     * clock moves with the real one, so delayed tasks (timers, polling) run when they are due.
     */
    public static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long last = System.currentTimeMillis();
        long end = last + millis;
        while (System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            launchStartedActivities();
            destroyFinishedActivities();
            startStartedServices();
            createSurfaces();
            dispatchScrollChanges();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    /** The user scrolls the example's list to each of its items in turn, resting on each a moment. */
    public static void scrollThrough(ExampleActivity activity) throws InterruptedException {
        ScrollView scroll = (ScrollView) activity.list.getParent();
        for (int i = 0; i < activity.list.getChildCount(); i++) {
            scroll.scrollTo(0, activity.list.getChildAt(i).getTop());
            runUntil(() -> false, 300);
        }
    }

    /**
     * The user moves each interscroller's host up through its ad a step at a time (drags the feed;
     * the web page scrolls), and what changes on screen is printed: the ad's slot passing while its
     * content stays pinned at the host's top (the reveal), a dwell ad holding the list with its
     * progress bar, then its footer, which the next scroll hides.
     */
    public static void scrollInterscrollers(ExampleActivity activity) throws InterruptedException {
        ScrollView scroll = (ScrollView) activity.list.getParent();
        for (Map.Entry<String, View> entry : activity.interscrollerHosts.entrySet()) {
            ViewGroup host = (ViewGroup) entry.getValue();
            InterscrollerAdInterface ad = (InterscrollerAdInterface) activity.ads.get(entry.getKey());
            scroll.scrollTo(0, host.getTop());
            String seen = "";
            for (int step = 1; !seen.startsWith("gone") && step <= 40; step++) {
                if (host instanceof WebView) {
                    host.scrollTo(0, host.getScrollY() + 50);
                } else {
                    drag(host, -50);
                }
                runUntil(() -> false, 300);
                View content = host.findViewById(R.string.dioAdContainerLayout);
                View slot = content;
                while (slot != null && slot.getParent() != host) {
                    slot = (View) slot.getParent();
                }
                int top = slot == null ? 0 : slot.getTop() - host.getScrollY();
                String state = (slot == null || top + slot.getHeight() <= 0 ? "gone" : top >= host.getHeight() ? "below" : top > 0 ? "coming in" : "at the top")
                        + (slot != null && shown(slot, ProgressBar.class) ? ", list held, progress bar running" : "")
                        + (host.findViewById(R.string.tapToLearnMoreLayout) != null && host.findViewById(R.string.tapToLearnMoreLayout).isShown() ? ", tap hint shown" : "")
                        + (ad.getFooterLayout() != null && ad.getFooterLayout().isShown() ? ", footer shown" : "");
                if (!state.equals(seen)) {
                    int[] at = new int[2];
                    int[] hostAt = new int[2];
                    if (slot != null) {
                        content.getLocationInWindow(at);
                        host.getLocationInWindow(hostAt);
                    }
                    activity.print(entry.getKey() + " in its " + (host instanceof WebView ? "web page" : "feed") + " after " + step
                            + " moves: slot " + state + (slot == null ? "" : " (at " + top + "), ad content at " + (at[1] - hostAt[1])));
                    seen = state;
                }
            }
        }
    }

    private static boolean shown(View view, Class<? extends View> type) {
        if (type.isInstance(view)) {
            return view.isShown();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shown(((ViewGroup) view).getChildAt(i), type)) {
                return true;
            }
        }
        return false;
    }

    /** The user's finger drags the view by dy, slowly (so it does not fling). */
    public static void drag(View view, int dy) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        int steps = Math.abs(dy) / 5;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= steps; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 200, MotionEvent.ACTION_MOVE, x, y + dy * i / steps, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + steps * 200, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** A short tap of the user's finger on the view. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The MRAID bridge as an HTML ad's creative calls it (window.mraidHostBridge). */
    public static MraidAdController bridge(Ad ad) {
        return (MraidAdController) shadowOf(((MraidAdController.MraidAd) ad).getCurrentWebView()).getJavascriptInterface("mraidHostBridge");
    }

    /** The "X" an HTML interstitial's container shows, or null before it is added. */
    public static View closeButton(Ad ad) {
        ViewGroup layout = ((HtmlAd) ad).container == null ? null : ((HtmlAd) ad).container.getLayout();
        for (int i = 0; layout != null && i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof TextView && "X".contentEquals(((TextView) child).getText())) {
                return child;
            }
        }
        return null;
    }

    /** The host's part: starts each service the SDK starts (e.g. the InRing prefetch). */
    @SuppressWarnings("unchecked")
    public static void startStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                System.out.println("[example] not a service of this app: " + intent);
            }
        }
    }

    /**
     * The device's part: the frame drawn after a view scrolled tells the window's scroll-changed
     * listeners (Robolectric draws no frames).
     */
    public static void dispatchScrollChanges() {
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            Object info = ReflectionHelpers.getField(root, "mAttachInfo");
            if (info != null && (boolean) ReflectionHelpers.getField(info, "mViewScrollChanged")) {
                ReflectionHelpers.setField(info, "mViewScrollChanged", false);
                ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(info, "mTreeObserver"), "dispatchOnScrollChanged");
            }
        }
    }

    /**
     * The device's part: a SurfaceView gets its surface when it is attached to a window and
     * loses it when detached (Robolectric's holder only keeps the callbacks).
     */
    public static void createSurfaces() {
        List<View> roots = ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (View root : roots) {
            forEachSurfaceView(root);
        }
    }

    private static final Set<SurfaceView> SURFACES = Collections.newSetFromMap(new WeakHashMap<>());

    /** The surface goes when its view is detached, also when the view only moves to another parent. */
    private static final View.OnAttachStateChangeListener DESTROY_SURFACE = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            view.removeOnAttachStateChangeListener(this);
            SURFACES.remove(view);
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceDestroyed(holder);
            }
        }
    };

    private static void forEachSurfaceView(View view) {
        if (view instanceof SurfaceView && view.isAttachedToWindow() && SURFACES.add((SurfaceView) view)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
            view.addOnAttachStateChangeListener(DESTROY_SURFACE);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                forEachSurfaceView(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The user looks at a mediated interstitial (the provider's own screen) a moment, taps it, then its X. */
    static void tapAndClose(Activity interstitial) {
        ViewGroup ad = (ViewGroup) ((ViewGroup) interstitial.findViewById(android.R.id.content)).getChildAt(0);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            tap(ad);
            tap(ad.getChildAt(0));
        }, 500);
    }

    /** The activities launched here and not yet destroyed, oldest first. */
    private static final List<ActivityController<? extends Activity>> RUNNING = new ArrayList<>();

    /** The newest running activity of the class that was launched here, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launched(Class<T> cls) {
        for (int i = RUNNING.size() - 1; i >= 0; i--) {
            if (RUNNING.get(i).get().getClass() == cls) {
                return (ActivityController<T>) RUNNING.get(i);
            }
        }
        return null;
    }

    /** The system's part: an activity that finished is paused, stopped and destroyed. */
    public static void destroyFinishedActivities() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(RUNNING)) {
            if (controller.get().isFinishing()) {
                RUNNING.remove(controller);
                controller.pause().stop().destroy();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static void launchStartedActivities() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                continue; // e.g. the system's permission prompt
            }
            try {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
                RUNNING.add(controller);
                Activity started = controller.get();
                if (started instanceof InterstitialAdActivity) {
                    tapAndClose(started);
                }
            } catch (ClassNotFoundException e) {
                System.out.println("[example] not an activity of this app: " + intent);
            }
        }
    }
}
