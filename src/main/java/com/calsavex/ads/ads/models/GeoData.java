/*
 * Holds a geographic point plus optional place details and turns them into a JSON object through
 * body(). The coordinates are fixed at construction, while country, city, zip and type are set
 * afterwards through setters and only reach the JSON when both coordinates are nonzero.
 */
package com.calsavex.ads.ads.models;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoData {
    private double latitude;
    private double longitude;
    private String country;
    private String city;
    private String zip;
    private int type;

    public GeoData(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @NonNull
    public JSONObject body() {
        JSONObject geoObject = new JSONObject();
        // If either coordinate is exactly 0 the returned object is empty, so a point lying on the
        // equator or the prime meridian sends no location at all.
        if (latitude != 0 && longitude != 0) {
            try {
                geoObject.put("lat", latitude);
                geoObject.put("lon", longitude);
                // A null country, city or zip is left out of the output, because JSONObject.put
                // with a null value removes that key instead of storing it.
                geoObject.put("country", country);
                geoObject.put("city", city);
                geoObject.put("zip", zip);
                geoObject.put("type", type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return geoObject;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setType(int type) {
        this.type = type;
    }

}
