/*
 * Declares the single callback an ad uses to end its headline session.
 */
package com.calsavex.ads.ads.supers;

public interface HeadLineAdInterface {
    //region Headline
    void finishHeadlineSession();
}
