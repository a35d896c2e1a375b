/*
 * Collects device, network, locale and location details into public fields and keeps a string map
 * of a subset for later use. The constructor fills most fields at once, then starts background
 * work for the advertising ID, the user agent and a bidder token; each of these writes its field
 * later, so readers may see defaults at first. As a location listener it swaps in a new geo record
 * on each fix and reverse-geocodes it off the calling thread. A result is applied only if that
 * record is still current. requiresLocationUpdate reports when the last applied geocode is older
 * than ten minutes.
 */
package com.calsavex.ads.device;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.models.GeoData;
import com.calsavex.ads.exceptions.ErrorLevel;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDescriptor implements LocationListener {
    //local device data
    public boolean dnt = true;
    /**
     * Stays null until the advertising-ID task succeeds and its JSON holds an "id" key.
     */
    public String googleAid;
    public String appName = "";
    public String product = "";
    public final String os = "android";
    /**
     * Height in pixels as text, set by readDisplaySize; it stays empty if the default display is
     * null, and getPxHeight then returns 0.
     */
    public String h = "";
    public String locale = "";
    public String ua = "";
    public String osver = "";
    public String carrier = "";
    public String w = "";
    public String model = "";
    /**
     * Diagonal in inches as text; empty when the constructor's context is not an Activity or the
     * metrics lookup fails.
     */
    public String inch = "";
    public String net = "";
    public String make = "";
    public String brand = "";
    public String hardware = "";
    public int ppi;
    /**
     * Starts at 0,0 and is replaced by a new object on every location fix; its identity marks
     * which fix a geocode result belongs to.
     */
    public GeoData geoData = new GeoData(0.0, 0.0);
    /**
     * Written by the shared token executor's thread, so it can change after the constructor
     * returns.
     */
    public String facebookToken = "";
    /**
     * Filled with empty defaults by initParams, then overwritten with the constructor's snapshot;
     * later field changes are not copied here.
     */
    private HashMap params;
    /**
     * Epoch milliseconds of the last applied geocode; 0 at start, so requiresLocationUpdate is
     * true until a geocode succeeds.
     */
    private long lastGeoUpdate;
    DeviceEventsListener listener;
    /**
     * Static and single-threaded, so token lookups from every instance run one at a time in
     * submission order.
     */
    private final static ExecutorService fbTokenExecutor = Executors.newSingleThreadExecutor();

    public DeviceDescriptor(Context context, DeviceEventsListener listener)
    {
        this.listener = listener;
        // Must run before the puts below, which would otherwise hit a null map.
        initParams(context);
        appName = getAppName(context);
        product = Build.PRODUCT;
        locale = getLocaleString(context);
        osver = Build.VERSION.RELEASE;
        carrier = getCarrierName(context);
        model = Build.MODEL;
        inch = computeScreenInches(context);
        net = getNetworkType(context);
        make = Build.MANUFACTURER;
        brand = Build.BRAND;
        hardware = Build.HARDWARE;
        ppi = getPpi(context);
        // Runs asynchronously, so ua can still be empty when the constructor returns.
        loadUserAgent(context);

        // Sets w and h here so the snapshot below copies real sizes rather than empty strings.
        updateDeviceResolution(context);
        //initial model update
        try
        {
            // Adds "ppi", "w" and "h", which initParams does not seed; every value is a snapshot
            // taken at construction.
            params.put("model", model);
            params.put("make", make);
            params.put("os", os);
            params.put("osver", osver);
            params.put("hardware", hardware);
            params.put("brand", brand);
            params.put("ppi", String.valueOf(ppi));
            params.put("product", product);
            params.put("locale", locale);
            params.put("w", w);
            params.put("h", h);
            params.put("inch", inch);
            params.put("carrier", carrier);
            params.put("net", net);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // onPostExecute runs on the main thread. When the lookup failed, the text is "{}":
        // getString throws and googleAid stays null, dnt keeps its default true, and the listener
        // is still notified.
        AdInfoTask adInfoTask = new AdInfoTask() {
            @Override
            public void onPostExecute(String respText)
            {
                JSONObject json = null;
                try
                {
                    json = new JSONObject(respText);
                    try
                    {
                        googleAid = json.getString("id");
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    try
                    {
                        dnt = json.getBoolean("dnt");
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                listener.onDeviceIdRetrieved();
            }
        };
        // Uses the parallel pool rather than the serial default executor; the context becomes
        // params[0]. A background thread is required because getAdInfo throws on the main thread.
        adInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);

        // The returned value is ignored; the field is filled when the task runs.
        retrieveFBToken(context);
    }

    private void initParams(Context context)
    {
        params = new HashMap();
        params.put("model", "");
        params.put("make", "");
        params.put("os", "android");
        params.put("osver", "");
        params.put("hardware", "");
        params.put("brand", "");
        params.put("product", "");
        // Only locale gets a real value up front; the other keys start empty.
        params.put("locale", getLocaleString(context));
        params.put("inch", "");
        params.put("carrier", "");
        params.put("net", "");
    }



    /**
     * doInBackground returns JSON text with "id" and "dnt" keys, or "{}" when getAdInfo throws for
     * any reason, for example a failed bind or a missing package.
     */
    abstract static class AdInfoTask extends AsyncTask<Context, Void, String> //abstract, onPostExecute() defined by each instantiation
    {

        @Override
        protected String doInBackground(Context... params) //See AdvertisingIdClient.java
        {
            JSONObject json = new JSONObject();

            try
            {
                AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdInfo(params[0]);
                json.put("id", adInfo.getId());
                json.put("dnt", adInfo.isLimitAdTrackingEnabled());
            } catch (Exception ex) {
                Log.i("DIO_SDK", "couldn't get advertising ID");
            }

            return json.toString();
        }

    }

    /**
     * Uses only the first address, and does nothing when the list is null or empty.
     */
    private synchronized void applyGeoAddresses(List<Address> addresses) {
        if (addresses == null || addresses.isEmpty()) return;
        Address current = addresses.get(0);
        geoData.setType(1);
        try {
            // Converts the two-letter region code to a three-letter one. A null or unmapped code
            // throws a RuntimeException, which is caught so the city and zip are still applied.
            geoData.setCountry(new Locale("", current.getCountryCode()).getISO3Country());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        String city;
        // Falls back to the sub-admin area when the locality is null, which may itself be null.
        if ((city = current.getLocality()) != null) {
            geoData.setCity(city);
        } else {
            geoData.setCity(current.getSubAdminArea());
        }
        geoData.setZip(current.getPostalCode());
        // Only set when an address was applied, so an empty geocode keeps requiresLocationUpdate
        // returning true.
        lastGeoUpdate = new Date().getTime();
    }

    /**
     * Drops stale results. If fix A and then fix B arrive before A's geocode finishes, geoData
     * already points to B's object, so A's addresses are discarded.
     */
    private synchronized void applyGeoAddressesFor(GeoData target, List<Address> addresses) {
        if (geoData == target) applyGeoAddresses(addresses);
    }

    public void onLocationChanged(@NonNull Location location) {
            double lat = location.getLatitude();
            double lon = location.getLongitude();
        final GeoData target = new GeoData(lat, lon);
        // Coordinates become visible at once; country, city and zip stay unset on the new object
        // until its geocode completes.
        geoData = target;

        try {
            Geocoder geocoder = new Geocoder(Controller.getInstance().getContext(), Locale.getDefault());

            // API 33 adds a callback form of getFromLocation. Older levels only have the blocking
            // call, so it runs on a new thread to keep this callback from stalling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                geocoder.getFromLocation(lat, lon, 1, addresses -> applyGeoAddressesFor(target, addresses));
            } else {
                new Thread(() -> {
                    try {
                        applyGeoAddressesFor(target, geocoder.getFromLocation(lat, lon, 1));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {

    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {

    }

    public void onFlushComplete(int requestCode) {
    }

    /**
     * Public re-read of the window size; it updates w and h but not params.
     */
    public void updateDeviceResolution(Context context) {
        readDisplaySize(context);
    }

    private void readDisplaySize(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (null != display) {
            Point outSize = new Point();
            display.getSize(outSize);
            w = String.valueOf(outSize.x);
            h = String.valueOf(outSize.y);
        }
    }

    /**
     * Diagonal = sqrt((width/dpi)^2 + (height/dpi)^2). For example, 1080x1920 at 480 dpi gives
     * 2.25 and 4.0 inches, so sqrt(5.0625 + 16) ≈ 4.59.
     */
    private String computeScreenInches(Context mContext) {
        try {
            if (!(mContext instanceof Activity))
            {
                return "";
            }

            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) mContext).getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            int dens = dm.densityDpi;
            double wi = (double) width / (double) dens;
            double hi = (double) height / (double) dens;
            double x = Math.pow(wi, 2);
            double y = Math.pow(hi, 2);
            double screenInches = Math.sqrt(x + y);
            return String.valueOf(screenInches);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns "not_connected", "wifi", "2G" to "5G", "mobile", or "" for other transport types.
     * Without READ_PHONE_STATE, any cellular link is reported only as "mobile".
     */
    private String getNetworkType(Context mContext) {
        String connectionType = "";
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();

        if (netInfo == null || !netInfo.isConnected()) {
            return "not_connected";
        }

        int type = 0;

        type = connManager.getActiveNetworkInfo().getType();

        switch (type) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
                TelephonyManager telManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return "mobile";
                }

                int code = telManager.getNetworkType();

                switch (code) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GSM:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        connectionType = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        connectionType = "3G";
                        break;
                    // IWLAN is grouped with LTE as "4G".
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                        connectionType = "4G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_NR:
                        connectionType = "5G";
                        break;
                    default:
                        connectionType = "mobile";
                }
                break;
            case ConnectivityManager.TYPE_WIFI:
                connectionType = "wifi";
                break;
            default:
                connectionType = "";
        }

        return connectionType;
    }

    /**
     * Returns the operator name the telephony service reports, which can be empty with no SIM or
     * signal.
     */
    private String getCarrierName(Context mContext) {
        TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    private String getAppName(Context context) {
        ApplicationInfo applicationInfo;
        String appName = "";
        int stringId;

        applicationInfo = context.getApplicationInfo();
        stringId = applicationInfo.labelRes;

        // A labelRes of 0 means the label is stored as literal text rather than a resource.
        if (stringId == 0) {
            appName = applicationInfo.nonLocalizedLabel.toString();
        } else {
            appName = context.getString(stringId);
        }

        return appName;
    }

    private String getLocaleString(Context context) {
        // API 24 and above keep a locale list, and its first entry is used; older levels have a
        // single locale field. toString gives forms such as "en_US".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0).toString();
        } else {
            return context.getResources().getConfiguration().locale.toString();
        }
    }

    /**
     * The default user agent is fetched on a one-off executor. shutdown lets the queued task
     * finish and then lets the thread end; on failure ua stays empty.
     */
    private void loadUserAgent(Context context) {
        ExecutorService uaExecutor = Executors.newSingleThreadExecutor();
        uaExecutor.execute(() -> {
            try {
                ua = WebSettings.getDefaultUserAgent(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        uaExecutor.shutdown();
    }

    private int getPpi(Context mContext) {
        return mContext.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Returns 0 before any size was read; otherwise it parses the decimal text stored in w.
     */
    public int getPxWidth() {
        if (w.isEmpty()) {
            return 0;
        } else {
            return Integer.parseInt(w);
        }
    }

    public int getPxHeight() {
        if (h.isEmpty()) {
            return 0;
        } else {
            return Integer.parseInt(h);
        }
    }

    /**
     * Loads the class by name so there is no compile-time dependency, and invokes the static
     * method with a null receiver. A missing class is logged through the Controller at error
     * level. The return value is whatever the field holds before the queued task runs.
     */
    public String retrieveFBToken(Context context) {
        fbTokenExecutor.execute(() -> {
            try {
                Class cl = Class.forName("com.facebook.ads.BidderTokenProvider");
                Method method = cl.getMethod("getBidderToken", Context.class);
                facebookToken = (String) method.invoke(null, context);
            } catch (Exception e) {
                Controller.getInstance().logError("Failed to instantiate class com.facebook.ads.BidderTokenProvider  : " + e.getMessage(),
                        Log.getStackTraceString(e), ErrorLevel.ErrorLevelError);
            }
        });
        return facebookToken;
    }

    /**
     * True once more than 600000 ms have passed. For example, with lastGeoUpdate 1,000,000, a time
     * of 1,500,000 gives 900,000, which is false, and 1,700,001 gives 1,100,001, which is true.
     */
    public boolean requiresLocationUpdate() {
        long currentTime = (new Date()).getTime();
        return currentTime - 600000 > lastGeoUpdate;
    }
}
