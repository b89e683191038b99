// Stand-in for Google Mobile Ads (an ad service, not served here): an ad request with nothing in it.
package com.google.android.gms.ads;

public class AdRequest {

    /** No ad in the inventory: the only answer this stand-in gives. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
