/*
 * Takes a one-time snapshot of device facts for a request body and serializes it. The constructor
 * gathers everything into final fields from the Controller's DeviceDescriptor, the display
 * metrics, TelephonyManager and the local network interfaces; body() then writes them under short
 * keys. Several values are converted on the way: screen inches to a device-type code, connection
 * name to a number, the dnt flag to 0 or 1, the locale to its first two characters, and the
 * network operator to a dashed form. The constructor needs an initialized Controller with a
 * context.
 */
package com.calsavex.ads.request;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import androidx.annotation.NonNull;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.models.GeoData;
import com.calsavex.ads.device.DeviceDescriptor;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields are final and set once in the constructor, so a change to the device state is only
 * reflected by building a new DeviceData.
 */
public class DeviceData {
    final String userAgent;
    final GeoData geo;
    final int limitAdTracking;
    final String ip;
    final String ipv6;
    final int deviceType;
    final String make;
    final String model;
    final String os;
    final String osVersion;
    final String product;
    final String height;
    final String width;
    final int ppi;
    final float pixelRatio;
    /**
     * Constant 1, written as "js" in every body.
     */
    final int js = 1;
    final int geoFetch;
    final String language;
    final String carrier;
    final String mccmnc;
    final int connectionType;
    final GoogleIdExt ext;

    public DeviceData() {
        Controller controller = Controller.getInstance();
        DeviceDescriptor deviceDescriptor = controller.deviceDescriptor;

        deviceType = classifyScreenSize(deviceDescriptor.inch);
        carrier = deviceDescriptor.carrier;

        connectionType = convertConnectionType(deviceDescriptor.net);
        // The descriptor's dnt flag becomes 1 when true and 0 otherwise.
        limitAdTracking = deviceDescriptor.dnt ? 1 : 0;
        geo = deviceDescriptor.geoData;

        // Wraps the descriptor's googleAid; its body() writes it under "ifv".
        ext = new GoogleIdExt(deviceDescriptor.googleAid);

        // Each is the first non-loopback address of its family found on the device, or null.
        ip = getLocalIpv4();
        ipv6 = getLocalIpv6();

        String locale = deviceDescriptor.locale;
        // Keeps the first two characters, so "en_US" becomes "en"; a one-character or null locale
        // is kept unchanged.
        if (locale != null && locale.length() >= 2) {
            language = locale.substring(0, 2);
        }else {
            language = locale;
        }

        make = deviceDescriptor.make;
        model = deviceDescriptor.model;
        product = deviceDescriptor.product;
        ppi = deviceDescriptor.ppi;
        os = deviceDescriptor.os;
        osVersion = deviceDescriptor.osver;
        userAgent = deviceDescriptor.ua;
        height = deviceDescriptor.h;
        width = deviceDescriptor.w;

        // pixels per density-independent pixel
        int pixelRatioTypedValue = TypedValue.COMPLEX_UNIT_DIP;
        int pixelSize = 1;
        // Converting 1 dip through the display metrics gives the pixels per dip, for example 3.0
        // on a display whose density is 3.0.
        pixelRatio = TypedValue.applyDimension(pixelRatioTypedValue, pixelSize, controller.getContext().getResources().getDisplayMetrics());

        mccmnc = getMccMnc(controller.getContext());
        // 1 when the Controller reports the location permission as granted, 0 otherwise.
        geoFetch = controller.isPermissionForDeviceGeoLocationGranted() ? 1 : 0;
    }

    /**
     * Matching is case-insensitive, so "WIFI" and "wifi" both give 2; any name not listed gives 0.
     * type must be non-null, because toLowerCase is called on it.
     */
    public static int convertConnectionType(String type) {
        switch (type.toLowerCase()) {
            case "wifi":
                return 2;
            case "mobile":
                return 3;
            case "2g":
                return 4;
            case "3g":
                return 5;
            case "4g":
                return 6;
            case "5g":
                return 7;
            default:
                return 0;
        }
    }

    /**
     * An empty or unparsable size gives 1, below 7 inches gives 4, and anything else gives 5:
     * "6.5" gives 4, "7" gives 5, "abc" gives 1. inch must be non-null, since isEmpty runs before
     * the try.
     */
    private int classifyScreenSize(String inch) {
        if (inch.isEmpty()) {
            return 1;
        }

        try {
            double size = Double.parseDouble(inch);

            if (size < 7) {
                return 4;
            }
            return 5;

        }catch (Exception e) {
            return 1;
        }
    }

    private String getMccMnc(Context context) {
        String mccMnc = null;

        //Obtain the network operator
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator string is read from the device's TelephonyManager and reformatted below.
        String networkOperator = tel.getNetworkOperator();

        // Inserts "-" after the three-digit country code, e.g. "26201" becomes "262-01" and
        // "310260" becomes "310-260". A null operator, or one of two characters or fewer, leaves
        // the result null.
        if (networkOperator != null && networkOperator.length() > 2) {

            StringBuilder mccmncBuilder = new StringBuilder(networkOperator);
            mccmncBuilder.insert(3, "-");

            mccMnc = mccmncBuilder.toString();
        }

        return mccMnc;
    }

    /**
     * Walks every interface and address in enumeration order and returns the text form of the
     * first IPv4 address that isn't loopback. Any exception is printed and gives null, as does
     * finding no such address.
     */
    private static String getLocalIpv4() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same walk as getLocalIpv4 but for IPv6. Only loopback is filtered out, so the first match
     * can be a link-local address.
     */
    private static String getLocalIpv6() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet6Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @NonNull
    public JSONObject body() {
        // put drops keys whose value is null, so a missing ip, ipv6, mccmnc, carrier or language
        // is left out, while the int fields are always written.
        JSONObject body = new JSONObject();

        try {
            body.put("ua", userAgent);
            body.put("geo", geo.body());
            body.put("lmt", limitAdTracking);
            body.put("ip", ip);
            body.put("ipv6", ipv6);
            body.put("devicetype", deviceType);
            body.put("make", make);
            body.put("model", model);
            body.put("os", os);
            body.put("osv", osVersion);
            body.put("hwv", product);
            body.put("h", height);
            body.put("w", width);
            body.put("ppi", ppi);
            body.put("pxratio", pixelRatio);
            body.put("js", js);
            body.put("geofetch", geoFetch);
            body.put("language", language);
            body.put("carrier", carrier);
            body.put("mccmnc", mccmnc);
            body.put("connectiontype", connectionType);
            body.put("ext", ext.body());
        }catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * Nested "ext" object that carries the advertising id.
     */
    private static class GoogleIdExt{
        final String advertisingId;

        GoogleIdExt(String advertisingId) {
            this.advertisingId = advertisingId;
        }

        public JSONObject body() {
            JSONObject body = new JSONObject();
            try {
                // A null advertising id is dropped by put, which leaves an empty ext object.
                body.put("ifv", advertisingId);
            }catch (JSONException e) {
                e.printStackTrace();
            }

            return body;
        }
    }
}
