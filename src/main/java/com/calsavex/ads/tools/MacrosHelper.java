package com.calsavex.ads.tools;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills OpenRTB auction macros from the first seatbid and the first bid of a response only.
 */
public class MacrosHelper {

    /**
     * OpenRTB macros:
     * id — id in root,
     * adId — adid in bid,
     * impId — impid in bid,
     * bidId — id in bid,
     * seatId — seat in seatbid,
     * price — price in bid,
     * currency USD
     */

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
     * A missing level stops parsing. Fields not reached stay "", so their macros are replaced by
     * empty text. auctionId is read first, so it survives a missing seatbid.
     */
    public MacrosHelper(String jsonResponse) {
        JSONObject root = null;
        JSONObject bid = null;
        JSONObject seat = null;
        try {
            root = new JSONObject(jsonResponse);
            auctionId = root.optString("id", "");
            JSONArray seatbid_ar = (JSONArray) root.get("seatbid");
            seat = (JSONObject) seatbid_ar.get(0);
            JSONArray bid_ar = (JSONArray) seat.get("bid");
            bid = (JSONObject) bid_ar.get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (seat != null) {
            seatId = seat.optString("seat", "");
        }

        if (bid != null) {
            bidId = bid.optString("id", "");
            adId = bid.optString("adid", "");
            impId = bid.optString("impid", "");
            // A missing price becomes "0.0"; a numeric 2 becomes "2.0".
            price = String.valueOf(bid.optDouble("price", 0.0d));
        }
    }

    /**
     * The method replaces OpenRTB macros in markup
     * @param markup HTML string which can contain macros like: ${AUCTION_ID}, ${AUCTION_BID_ID}, etc.
     */
    public String injectMacros(String markup) {
        if (markup == null) return null;

        // Each macro includes its closing brace, so ${AUCTION_ID} never matches inside
        // ${AUCTION_BID_ID}. Every occurrence is replaced, and currency is always "USD".
        return markup.replace(auctionIdMacro, auctionId)
                .replace(bidIdMacro, bidId)
                .replace(seatIdMacro, seatId)
                .replace(adIdMacro, adId)
                .replace(impIdMacro, impId)
                .replace(priceMacro, price)
                .replace(currencyMacro, "USD");
    }
}
