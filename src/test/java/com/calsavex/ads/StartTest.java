package com.calsavex.ads;

import static com.calsavex.ads.example.ExampleApp.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.calsavex.ads.device.PermissionsHandler;
import com.calsavex.ads.example.ExampleApp;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.exceptions.ErrorLevel;
import com.calsavex.ads.listeners.SdkInitListener;
import com.calsavex.ads.server.AdServerStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Init, the consent manager at init, the location prompt, error and crash reports. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AdServerStandIn server;
    private final List<String> results = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ExampleApp.resetSdk();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        System.clearProperty(AdServerStandIn.DATA_PROPERTY);
    }

    private Controller init(String uri) {
        Controller.uri = uri;
        Controller controller = Controller.getInstance();
        controller.init(app, "test-app", new SdkInitListener() {
            @Override
            public void onInit() {
                results.add("init");
            }

            @Override
            public void onInitError(DIOError reason) {
                results.add(reason.getErrorCode().name());
            }
        });
        return controller;
    }

    @Test
    public void initLoadsThePlacementsOfTheServer() throws Exception {
        server = AdServerStandIn.start(0);
        Controller controller = init(server.url());
        assertTrue(runUntil(() -> !results.isEmpty(), 10000));
        assertEquals("init", results.get(0));
        assertTrue(controller.isInitialized());
        assertEquals("banner", controller.getPlacement("1001").getType().getValue());
        assertEquals("standin-session-1", controller.getUserSession());
        assertEquals(60, controller.getImpTrackingPercent());
        assertTrue(controller.getConsentManager() != null);
    }

    /** Inits against a new server whose init reply lists no placements, and sees the error. */
    private void initOnAServerWithoutPlacements() throws Exception {
        File data = Files.createTempDirectory("empty").toFile();
        Files.writeString(new File(data, "init.json").toPath(), "{\"placements\":[]}");
        System.setProperty(AdServerStandIn.DATA_PROPERTY, data.getPath());
        server = AdServerStandIn.start(0);
        init(server.url());
        assertTrue(runUntil(() -> !results.isEmpty(), 10000));
        assertEquals(DioErrorCode.ErrorNoPlacementsSectionInResponse.name(), results.get(0));
    }

    @Test
    public void initWithoutPlacementsOrServerReportsTheError() throws Exception {
        initOnAServerWithoutPlacements();
        assertFalse(Controller.getInstance().isInitialized());

        // Nothing listens there any more: the network error ends init too, and a retry is allowed.
        String url = server.url();
        server.stop();
        server = null;
        results.clear();
        ExampleApp.resetSdk();
        init(url);
        assertTrue(runUntil(() -> !results.isEmpty(), 10000));
        assertEquals(DioErrorCode.ErrorMisc.name(), results.get(0));
    }

    @Test
    public void errorsAndSdkCrashesAreReported() throws Exception {
        server = AdServerStandIn.start(0);
        // Before init there is nothing to describe the device with, yet the report is sent.
        Controller.uri = server.url();
        Controller.getInstance().logError("early", ErrorLevel.ErrorLevelWarning);
        Controller controller = init(server.url());
        assertTrue(runUntil(() -> !results.isEmpty(), 10000));
        controller.logError("boom", "trace", new JSONObject().put("key", "value"), ErrorLevel.ErrorLevelError);
        assertTrue(runUntil(() -> server.errorReports().size() >= 2, 10000));
        JSONObject report = server.errorReports().get(1).getJSONObject("data");
        assertEquals("boom", report.getString("error"));
        assertEquals("value", report.getJSONObject("additionalData").getString("key"));
        assertEquals("test-app", report.getString("app"));

        // Only crashes whose trace names the SDK's package are reported, as fatal.
        Throwable foreign = new IllegalStateException("app");
        foreign.setStackTrace(new StackTraceElement[]{new StackTraceElement("org.example.App", "run", "App.java", 1)});
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), foreign);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("sdk"));
        assertTrue(runUntil(() -> server.errorReports().size() >= 3, 10000));
        runUntil(() -> false, 300);
        assertEquals(3, server.errorReports().size());
        JSONObject crash = server.errorReports().get(2).getJSONObject("data");
        assertTrue(crash.getString("error").contains("sdk"));
        assertEquals(ErrorLevel.ErrorLevelFatal.getValue(), crash.get("level"));
    }

    @Test
    public void aCrashAfterARetriedInitIsReportedOnce() throws Exception {
        initOnAServerWithoutPlacements();
        // The app retries init on the same instance, and it fails again.
        init(server.url());
        assertTrue(runUntil(() -> results.size() >= 2, 10000));

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("sdk"));
        assertTrue(runUntil(() -> !server.errorReports().isEmpty(), 10000));
        runUntil(() -> false, 300);
        assertEquals(1, server.errorReports().size());
    }

    @Test
    public void initWaitsForTheLocationPromptWhenEnabled() throws Exception {
        server = AdServerStandIn.start(0);
        Controller.getInstance().setGeoPermRequestEnabled(true);
        init(server.url());
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionsHandler.class.getName(), prompt.getComponent().getClassName());
        assertTrue((prompt.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        runUntil(() -> false, 1000);
        assertTrue(results.isEmpty());

        PermissionsHandler handler = Robolectric.buildActivity(PermissionsHandler.class, prompt).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        handler.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(runUntil(() -> !results.isEmpty(), 10000));
        assertEquals("init", results.get(0));
        assertTrue(handler.isFinishing());
    }
}
