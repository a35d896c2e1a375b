/*
 * Runs the ad SDK as a process-wide singleton that starts up, loads placements from the ad server
 * and tracks readiness for the app. init hands off to initSdk, which sets up WebView storage, a
 * crash reporter, cache cleanup, the device descriptor and an optional location-permission
 * request. Placements load only once the device id is known and any permission dialog has reported
 * back. The SDK counts as initialized, and the listener is told, once both the placements reply
 * and the device id have arrived, in either order. Placement lookups, error reporting with the
 * buffered message log, consent data and a demo-ad path all share the placements map and the
 * stored context.
 */
package com.calsavex.ads;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.ads.components.OmController;
import com.calsavex.ads.consent.ConsentIManager;
import com.calsavex.ads.demo.DemoOptions;
import com.calsavex.ads.device.DeviceDescriptor;
import com.calsavex.ads.device.DeviceEventsListener;
import com.calsavex.ads.device.PermissionsHandler;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.exceptions.ErrorLevel;
import com.calsavex.ads.listeners.AdRequestListener;
import com.calsavex.ads.listeners.SdkInitListener;
import com.calsavex.ads.placements.InlinePlacement;
import com.calsavex.ads.placements.Placement;
import com.calsavex.ads.request.ORTBRequest;
import com.calsavex.ads.service.ErrorsService;
import com.calsavex.ads.service.PlacementsService;
import com.calsavex.ads.tools.MessageLogger;
import com.calsavex.ads.worker.InRingAdService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Controller {
    /**
     * Request code for the location permission request; it is public so the permission handler can
     * use it.
     */
    public static final int REQUEST_CODE_ASK_GEO_PERMISSIONS = 100;
    /**
     * The ad server's base address. Mutable, so an app or test can point the SDK elsewhere before
     * init.
     */
    public static String uri = BuildConfig.BASE_URL;
    /**
     * Placements keyed by id; filled by the placements reply and by the demo path, and read by
     * getPlacement.
     */
    public HashMap<String, Placement> placements = new HashMap<>();
    public DeviceDescriptor deviceDescriptor;
    public static final String MESSAGE_BAD_GET_PLACEMENTS_RESPONSE_NO_PLACEMENTS = "bad getPlacements() response, no placements";
    public static final String MESSAGE_UNKNOWN_PLACEMENT_TYPE = "Unknown placement type ";
    public static final String DEMO_PLACEMENT = "DemoPlacement";
    public static final String DEMO_REQUEST = "DemoRequest";
    /**
     * Only getInstance creates this; the constructor is private.
     */
    private static Controller instance;
    private String userSession;
    /**
     * Set by obtainInterstitialLock and cleared only by freeInterstitialLock.
     */
    private boolean interstitialLocked = false;
    private String appId;
    private final PlacementsService placementsService = new PlacementsService();
    private final ErrorsService errorsService = new ErrorsService();
    private Context context;
    /**
     * initialized and initializing together gate init: it runs again only when both are false, for
     * example after reportInitError.
     */
    private boolean initialized = false;
    private boolean deviceIdRetrieved = false;
    private boolean initializing = false;
    /**
     * These three flags sequence the device-id callback against the permission dialog's result so
     * placements load once, whichever event comes first.
     */
    private boolean awaitingGeoResult = false;
    private boolean geoRequestDone = false;
    private boolean geoPermissionRequested = false;
    private boolean uncaughtHandlerInstalled = false;
    private SdkInitListener sdkInitListener = null;

    private ConsentIManager consentManager;
    private MessageLogger messageLogger;
    /**
     * Set only through setImpTrackingParams when the placements reply succeeds; both stay 0 before
     * that.
     */
    private int impTrackingPercent, impTrackingDelay;
    private MediationPlatform mediationPlatform = MediationPlatform.NONE;
    /**
     * Must be set before init so initSdk gives this process its own WebView data directory.
     */
    private boolean multipleProcessApp = false;
    private int targetSdkVersion;
    /**
     * Off by default, so no permission dialog is shown unless the app enables it before init.
     */
    private boolean geoPermRequestEnabled = false;
    private boolean openMeasurementEnabled = true;

    private Controller() {
        messageLogger = new MessageLogger();
    }

    /**
     * The first call creates the instance.
     */
    public static Controller getInstance() {
        if (instance == null) {
            instance = new Controller();
        }
        return instance;
    }

    private void initSdk(Context context, String appId) {
        Log.i("com.calsavex.ctrl", "Initializing app " + appId);
        getInstance().logMessage("Initializing SDK...  ", MessageLogger.COLLECT_REPORT, "com.calsavex.ctrl");
        if (multipleProcessApp) {
            configureWebViewDataDirectory(context);
        }
        // Marks init as running so repeat init calls are ignored until onSdkInitialized or
        // reportInitError clears the flag.
        initialized = false;
        initializing = true;

        OmController.getInstance().init(context);
        this.appId = appId;

        if (context instanceof Activity) {
            WeakReference<Context> contextWeakReference = new WeakReference<>(context);
        }
        // Keeps the application context rather than the one passed in, so the long-lived singleton
        // does not hold an Activity.
        this.context = context.getApplicationContext();
        targetSdkVersion = this.context.getApplicationInfo().targetSdkVersion;
        consentManager = new ConsentIManager(this.context);
        // Must follow the context assignment, because clearExpiredCache reads the cache directory
        // through getContext.
        clearExpiredCache();
        // Installs the handler once per process even if init runs again after a failure.
        if (!uncaughtHandlerInstalled) {
        uncaughtHandlerInstalled = true;
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable throwable) {
                try {
                    String stackTraces = Log.getStackTraceString(throwable);
                    // The (?is) flags make the match case-insensitive and let . cross line breaks,
                    // so any frame from the SDK package anywhere in the trace triggers a fatal
                    // report.
                    if (stackTraces.matches("(?is).*com\\.calsavex\\.ads.*")) {
                        logError("uncaught fatal exception : " + throwable.toString(), stackTraces, ErrorLevel.ErrorLevelFatal);
                    }
                    // Always chains to the previous handler, so the app's own crash handling still
                    // runs.
                    if (defaultHandler != null) {
                        defaultHandler.uncaughtException(t, throwable);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        }
        deviceDescriptor = new DeviceDescriptor(context, new DeviceEventsListener() {
            @Override
            public void onDeviceIdRetrieved() {
                onDeviceIdReady();
                // Set after onDeviceIdReady so that a dialog result arriving later triggers
                // loadPlacements.
                awaitingGeoResult = true;
                // With no permission dialog, or with its result already in, placements load right
                // away. Otherwise they wait for PermissionsHandler to report back through
                // onGeoPermissionRequestResult.
                if (geoRequestDone || !geoPermissionRequested) {
                    onGeoPermissionRequestResult();
                    // Reset so a dialog result from a later init is not taken as already received.
                    geoRequestDone = false;
                }
            }

            @Override
            public void onGeoPermissionRequestResult() {
                if (awaitingGeoResult) {
                    loadPlacements();
                    awaitingGeoResult = false;
                }
                // Records a dialog result that came before the device id, so onDeviceIdRetrieved
                // loads placements as soon as it runs.
                geoRequestDone = true;
            }
        });
        // With permission already granted there is no dialog: the last known location is read now
        // and placements load as soon as the device id arrives.
        if (isPermissionForDeviceGeoLocationGranted()) {
            geoPermissionRequested = false;
            getLocation();
        } else {
            // Runtime permissions exist only from API 23 (M), and the dialog is shown only if
            // setGeoPermRequestEnabled(true) was called first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getGeoPermRequestEnabled()) {
                geoPermissionRequested = true;
                // FLAG_ACTIVITY_NEW_TASK is required because the context may not be an Activity.
                context.startActivity(new Intent(context, PermissionsHandler.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }

        // Empties any placements left from an earlier run; entries come back through
        // loadPlacements' putAll.
        placements.clear();
    }

    private void configureWebViewDataDirectory(Context context) {
        // Application.getProcessName exists only from API 28 (P). In the main process the name
        // equals the package name and nothing changes; a process such as "com.app:ads" under
        // package "com.app" gets the suffix "com.app:ads".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = Application.getProcessName();
            String packageName = context.getPackageName();
            if (!packageName.equals(processName)) {
                try {
                    WebView.setDataDirectorySuffix(processName);
                    Log.i("com.calsavex.ctrl", "Data directory suffix for webview changed to: " + processName);
                } catch (IllegalStateException ex) {
                    Log.i("com.calsavex.ctrl", " " + ex.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void clearExpiredCache() {
        // The cache lives in a fixed subfolder of the app's cache directory.
        String dirPath = getInstance().getContext().getCacheDir() + File.separator + "calsavex.ads-cache";
        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        // listFiles returns null when the folder does not exist or cannot be read, so there is
        // nothing to clear.
        if (files == null) {
            return;
        }

        long nowTime = System.currentTimeMillis();
        for (File file : files) {
            // The divisor is 86,400,000 ms, one day. A file last modified 3 days ago gives 3.0 > 2
            // and is deleted; one from 36 hours ago gives 1.5 and stays.
            float days = (nowTime - file.lastModified()) / (1000F * 60F * 60F * 24F);
            // Only names containing a dot are candidates; a failed delete is logged and the loop
            // goes on.
            if (file.getName().contains(".") && (days > 2)) {
                if (file.delete()) {
                    // file deleted ok
                } else {
                    Log.d("com.calsavex.ctrl", "file " + file + " could not be deleted");
                }
            }
        }

    }

    public boolean isPermissionForDeviceGeoLocationGranted() {
        try {
            // Below API 23 permissions are granted at install time, so this reports true.
            if (Build.VERSION.SDK_INT < 23) {
                return true;
            }
            // Either fine or coarse location is enough.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            return ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } catch (NoClassDefFoundError ex) {
            return false;
        }

    }

    private void loadPlacements() {
        placementsService.requestPlacements(new PlacementsService.PlacementsResponseListener() {
            @Override
            public void onSuccessResponse(HashMap<String, Placement> received, String session, int autorequest) {
                // Merges into the map instead of replacing it, so placements already there stay
                // unless the reply reuses their ids.
                placements.putAll(received);
                userSession = session;
                // A nonzero autorequest flag in the reply starts background fetching for InRing
                // placements.
                if (autorequest != 0) {
                    startAutoRequest();
                }
                // This reply carries no imp-tracking fields, so the defaults apply: 60 percent, no
                // delay.
                setImpTrackingParams(60, 0);
            }

            @Override
            public void onError(DIOError error) {
                // Leaves initialized false, so init may be called again.
                reportInitError(error);
            }
        });
    }

    /**
     * Keeps InRingAdStore filled for every InRing placement.
     */
    private void startAutoRequest() {
        ArrayList<String> ids = new ArrayList<>();
        for (Placement p : placements.values()) {
            if (p.getType() == AdUnitType.INRING) {
                ids.add(p.getId());
            }
        }
        // The service starts only if at least one InRing placement exists; the ids travel under
        // the extra key "placementId".
        if (!ids.isEmpty()) {
            context.startService(new Intent(context, InRingAdService.class).putStringArrayListExtra("placementId", ids));
        }
    }

    private String jsonToString(JSONObject obj) {
        if (obj == null) {
            // A null object becomes the four-character text "null", not a null reference.
            return "null";
        }
        return obj.toString();

    }

    /**
     * Marks the placements side as done; the SDK is ready only once the device id is known as
     * well.
     */
    private void setImpTrackingParams(int percent, int delay) {
        impTrackingPercent = percent;
        impTrackingDelay = delay;
        initialized = true;
        if (deviceIdRetrieved) {
            onSdkInitialized();
        }
    }

    /**
     * Mirrors setImpTrackingParams: whichever of the two events comes second calls
     * onSdkInitialized.
     */
    private void onDeviceIdReady() {
        deviceIdRetrieved = true;
        if (initialized) {
            onSdkInitialized();
        }
    }

    private void onSdkInitialized() {
        Log.i("com.calsavex.ctrl", "SDK initialized");
        initializing = false;
        getInstance().logMessage("SDK initialized. ", MessageLogger.COLLECT_REPORT, "com.calsavex.ctrl");

        // A listener set after this point gets no callback for this init.
        if (sdkInitListener != null) {
            sdkInitListener.onInit();
        }


    }

    private void reportInitError(DIOError error) {
        Log.d("com.calsavex.ctrl", "Init Error : " + error.getMessage());
        initializing = false;
        getInstance().logMessage("SDK failed to initialize. ", MessageLogger.COLLECT_REPORT, "com.calsavex.ctrl");
        if (sdkInitListener != null) {
            sdkInitListener.onInitError(error);
        }
    }


    /**
     * The first caller gets true and later callers get false until freeInterstitialLock runs.
     */
    public boolean obtainInterstitialLock() {
        if (!interstitialLocked) {
            interstitialLocked = true;
            return true;
        } else return false;
    }

    public void freeInterstitialLock() {
        interstitialLocked = false;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void init(@NonNull Context context, @NonNull String appId) {

        init(context, appId, null);
    }

    public void init(@NonNull Context context, @NonNull String appId, @Nullable SdkInitListener listener) {
        // Calls while init is running or done are ignored. The listener from such calls is
        // dropped.
        if (initialized || initializing) {
            return;
        }

        // A null listener keeps any listener set earlier through setSdkInitListener.
        if (listener != null) {
            sdkInitListener = listener;
        }

        this.initSdk(context, appId);
    }

    // No-op.
    public void setG(String latitude) {
    }

    // No-op.
    public void setH(String longitude, double ln, double lg) {

    }

    // No-op.
    public void setCourse(String course) {

    }

    public Placement getPlacement(String placementId) throws DioSdkException {
        // Also throws while init is still running, since initialized becomes true only when the
        // placements reply arrives.
        if (!initialized) {
            throw new DioSdkException("calling getPlacement() before calling init()");
        }

        Placement placement = placements.get(placementId);
        // An id mapped to null is treated the same as a missing id.
        if (!placements.containsKey(placementId) || placement == null) {
            throw new DioSdkException("No placement with id " + placementId);
        }
        return placement;

    }

    /**
     * The placement itself, or for an inline placement its sub-placement of the given type.
     */
    public Placement getInlineSubPlacement(String placementId, AdUnitType type) throws DioSdkException {
        Placement placement = getPlacement(placementId);
        if (placement instanceof InlinePlacement) {
            return ((InlinePlacement) placement).getSubPlacement(type);
        }
        return placement;
    }

    public String getPlacementType(String placementId) throws DioSdkException {
        // Returns the type's string value, for example the value of AdUnitType.INRING for an
        // InRing placement.
        return getPlacement(placementId).getType().getValue();
    }

    public Context getContext() {
        return context;
    }

    public String getVer() {
        return BuildConfig.VERSION_NAME;
    }

    public void logError(String errorString, String stackTrace, ErrorLevel level) {
        // Sends the messages buffered since the last report along with the error, then clears the
        // buffer so the next report holds only newer messages. appId is null before init.
        errorsService.reportError(appId, messageLogger.getString(), errorString, stackTrace, null, level);
        messageLogger.clear();
    }

    public void logError(String errorString, String stackTrace, JSONObject error, ErrorLevel level) {
        errorsService.reportError(appId, messageLogger.getString(), errorString, stackTrace, error, level);
        messageLogger.clear();
    }

    public void logError(String errorString, ErrorLevel level) {
        errorsService.reportError(appId, messageLogger.getString(), errorString, null, null, level);
        messageLogger.clear();
    }

    public void logMessage(String message, int level, String tag) {
        // Every message is buffered for error reports; a level matching none of the three cases is
        // only buffered, not written to Logcat.
        messageLogger.log(message);
        switch (level) {
            case MessageLogger.INFO:
                Log.i(tag, message);
                break;
            case MessageLogger.DEBUG:
                Log.d(tag, message);
                break;
            case MessageLogger.ERROR:
                Log.e(tag, message);
        }
    }

    public void setSdkInitListener(SdkInitListener listener) {
        Log.d("com.calsavex.ctrl", "setting event listener");
        sdkInitListener = listener;
    }

    public void setGeoPermRequestEnabled(boolean geoPermRequestEnabled) {
        this.geoPermRequestEnabled = geoPermRequestEnabled;
    }

    public boolean getGeoPermRequestEnabled() {
        return this.geoPermRequestEnabled;
    }

    public SdkInitListener getSdkInitListener() {
        return sdkInitListener;
    }

    public JSONObject getConsentData() {
        // consentManager is created in initSdk, so this and the following consent getters need
        // init to have run first.
        return consentManager.getAndFlush();
    }

    public JSONObject getIABConsentData() {
        return consentManager.getIabConsentProps();
    }

    @SuppressLint("MissingPermission")
    public void getLocation() {
        try {
            // Skips the lookup when the device descriptor says it needs no fresh location.
            if (!deviceDescriptor.requiresLocationUpdate()) {
                return;
            }

            try {
                if (ActivityCompat.checkSelfPermission(getContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(getContext(),
                                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            Criteria locationCriteria = new Criteria();
            // Asks only for providers that are enabled and meet coarse accuracy; a last known
            // location is read, so no new fix is requested.
            locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
            locationCriteria.setPowerRequirement(Criteria.POWER_HIGH);
            ArrayList<String> providers = (ArrayList<String>) lm.getProviders(locationCriteria, true);
            if (providers != null) {
                // The first provider with a stored location wins and the rest are skipped.
                for (String provider : providers) {
                    Location location = lm.getLastKnownLocation(provider);
                    if (location != null) {
                        deviceDescriptor.onLocationChanged(location);
                        break;
                    }
                }
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }

    }

    public String getAppId() {
        return appId;
    }

    public void onDestroy() {
        sdkInitListener = null;
        // Ends the ads of every placement but keeps the map and the initialized state.
        for (Placement p : placements.values()) {
            if (p != null) {
                p.finishAllAds();
            }
        }
    }

    public ConsentIManager getConsentManager() {
        return consentManager;
    }

    public boolean isOnline() {
        // Reports offline before init, since the stored context is not set until then.
        if (!initialized) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public boolean getOpenMeasurementEnabled() {
        return openMeasurementEnabled;
    }

    public void setOpenMeasurementEnabled(boolean openMeasurementEnabled) {
        this.openMeasurementEnabled = openMeasurementEnabled;
    }

    public int getTargetSdkVersion() {
        return targetSdkVersion;
    }

    public MediationPlatform getMediationPlatform() {
        return mediationPlatform;
    }

    public void setMediationPlatform(MediationPlatform platform) {
        this.mediationPlatform = platform;
    }

    public void setMultipleProcessApp(boolean multipleProcessApp) {
        this.multipleProcessApp = multipleProcessApp;
    }

    public String getUserSession() {
        return userSession;
    }

    public int getImpTrackingPercent() {
        return impTrackingPercent;
    }

    public int getImpTrackingDelay() {
        return impTrackingDelay;
    }

    public void getDemoAd(Context context, final DemoOptions demoOptions) {
        // Marks the SDK initialized without contacting the server, so getPlacement works for the
        // demo placement; the context here is stored as given, not as the application context.
        initialized = true;
        this.context = context;
        OmController.getInstance().init(context);
        deviceDescriptor = new DeviceDescriptor(context, new DeviceEventsListener() {
            @Override
            public void onDeviceIdRetrieved() {
            }
        });
        Placement p = null;
        try {
            // Builds a one-placement description whose id and name are both DemoPlacement and
            // whose type comes from the demo options.
            p = Placement.factory(new JSONObject().put("id", DEMO_PLACEMENT).put("name", DEMO_PLACEMENT)
                    .put("type", demoOptions.getAdUnitType().getValue()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (p != null) {
            placements.put(DEMO_PLACEMENT, p);
            // The canned response loads through the ORTB path; a failure gives the callback null.
            ORTBRequest request = new ORTBRequest(DEMO_PLACEMENT);
            final Placement placement = p;
            request.init(demoOptions.getDemoAdResponse().toString(), error -> {
                if (error != null) {
                    demoOptions.onDemoPrepared(null);
                    return;
                }
                // The request is added to the placement before the ad is requested, so the
                // placement can reach it.
                placement.addAdRequest(request);
                request.setAdRequestListener(new AdRequestListener() {
                    @Override
                    public void onAdReceived(Ad ad) {
                        demoOptions.onDemoPrepared(ad);
                    }

                    @Override
                    public void onNoAds(DIOError error) {
                        demoOptions.onDemoPrepared(null);
                    }

                    @Override
                    public void onFailedToLoad(DIOError error) {
                        demoOptions.onDemoPrepared(null);
                    }
                });
                request.requestAd();
            });
        } else {
            demoOptions.onDemoPrepared(null);
        }

    }

    /**
     * Mediation platform the SDK runs under, each with a fixed integer code; NONE is the default.
     */
    public enum MediationPlatform {
        NONE(0), MOPUB(1), ADMOB(2);
        private int value;

        MediationPlatform(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
