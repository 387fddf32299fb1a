/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), an ad service that is not rebuilt
 * here: every ad load is answered with "no ad". See README.md.
 */
package com.google.android.gms.ads;

/** An ad request; it carries nothing here. */
public class AdRequest {
    /** The error code of a load that found no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
