/*
 * Declares constant string keys, each naming a demo setting for the app, a user session or an ad
 * format; no behavior lives here.
 */
package com.calsavex.ads.demo;

public class Demo
{
    public final static String DEMO_APP = "demoApp";
    public final static String DEMO_USER_SESSION = "demoUserSession";
    public final static String DEMO_IS = "demoIS";
    public final static String DEMO_INFEED = "demoInfeed";
    public final static String DEMO_INTERSTITIAL = "demoInterstitial";
    public final static String DEMO_BANNER = "demoBanner";
    public final static String DEMO_MRECT = "demoMrect";
}
