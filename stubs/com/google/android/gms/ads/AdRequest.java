// Stand-in for the Google Mobile Ads SDK's ad request: carries nothing, as there is no ad network here.
package com.google.android.gms.ads;

public final class AdRequest {
    /** The code a failed load reports: the network had no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
