/*
 * Replaces OpenRTB auction macros in strings with values taken from one bid response. The
 * constructor reads the response id, then the seat and bid fields from the first seatbid's first
 * bid. injectMacros swaps every occurrence of each macro for its captured value.
 */
package com.calsavex.ads.ads.tools;

import org.json.JSONArray;
import org.json.JSONObject;

public class ORTBMacrosHelper {

    private final String auctionIdMacro = "${AUCTION_ID}";
    private final String bidIdMacro = "${AUCTION_BID_ID}";
    private final String seatIdMacro = "${AUCTION_SEAT_ID}";
    private final String adIdMacro = "${AUCTION_AD_ID}";
    private final String priceMacro = "${AUCTION_PRICE}";
    private final String impIdMacro = "${AUCTION_IMP_ID}";
    private final String currencyMacro = "${AUCTION_CURRENCY}";

    private String auctionId = "";
    private String bidId = "";
    private String seatId = "";
    private String adId = "";
    private String impId = "";
    private String price = "";

    /**
     * Parse errors are only printed. Fields read before the failure keep their values, and the
     * rest stay empty strings, e.g. a response id with no seatbid still fills auctionId.
     */
    public ORTBMacrosHelper(String jsonString) {
        JSONObject parsedObject = null;
        JSONObject bid = null;

        try {
            JSONObject json = new JSONObject(jsonString);
            auctionId = json.optString("id", "");

            JSONArray seatBid = (JSONArray) json.get("seatbid");
            parsedObject = (JSONObject) seatBid.get(0);

            JSONArray bids = (JSONArray) parsedObject.get("bid");
            bid = (JSONObject) bids.get(0);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (parsedObject != null) {
            seatId = parsedObject.optString("seat", "");
        }

        if (bid != null) {
            bidId = bid.optString("id", "");
            adId = bid.optString("adid", "");
            impId = bid.optString("impid", "");
            // A missing price becomes "0.0"; a price of 1.5 becomes "1.5".
            price = String.valueOf(bid.optDouble("price", 0));
        }
    }

    /**
     * Null passes through as null. Currency is always replaced with "USD", whatever the response
     * says.
     */
    public String injectMacros(String ortbString) {
        if (ortbString == null) {
            return null;
        }
        return ortbString
                .replace(auctionIdMacro, auctionId)
                .replace(bidIdMacro, bidId)
                .replace(seatIdMacro, seatId)
                .replace(adIdMacro, adId)
                .replace(impIdMacro, impId)
                .replace(priceMacro, price)
                .replace(currencyMacro, "USD");
    }
}
