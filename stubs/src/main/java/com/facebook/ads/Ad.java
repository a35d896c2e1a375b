// Stand-in for the Facebook Audience Network SDK (not served by any registry): only the members the adapter calls.
package com.facebook.ads;

public interface Ad {
}
