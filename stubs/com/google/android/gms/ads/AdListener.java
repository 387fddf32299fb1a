/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), an ad service that is not rebuilt
 * here: every ad load is answered with "no ad". See README.md.
 */
package com.google.android.gms.ads;

/** Hears how an ad load ended and when the user opened the ad. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }
}
