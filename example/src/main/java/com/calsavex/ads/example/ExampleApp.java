package com.calsavex.ads.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.calsavex.ads.Controller;
import com.calsavex.ads.server.AdServerStandIn;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
            runUntil(() -> false, 3000);
            System.out.println("[example] " + answered(activity) + " of " + placementCount() + " placements answered");
        } finally {
            server.stop();
        }
    }

    /** A new SDK instance pointed at the server, and the example's activity started. */
    public static ExampleActivity start(AdServerStandIn server) throws Exception {
        resetSdk();
        ExampleActivity.serverUrl = server.url();
        return Robolectric.buildActivity(ExampleActivity.class).setup().get();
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
    }

    static int placementCount() {
        return Controller.getInstance().placements.size();
    }

    static long answered(ExampleActivity activity) {
        return activity.events.stream().filter(e -> e.startsWith("onAdReceived") || e.startsWith("onNoAds")
                || e.startsWith("onFailedToLoad")).count();
    }

    /**
     * Runs the main looper (the network answers on other threads and posts back) and launches
     * each activity the SDK starts, until the condition holds or the time is up.
     */
    public static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            launchStartedActivities();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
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
                Robolectric.buildActivity(cls, intent).setup();
            } catch (ClassNotFoundException e) {
                System.out.println("[example] not an activity of this app: " + intent);
            }
        }
    }
}
