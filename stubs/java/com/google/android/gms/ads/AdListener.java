/*
 * Stand-in for the Google Mobile Ads SDK, written from this app's calls: ads are not rebuilt here.
 * No network, no ad content.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    /** Called when an interstitial ad has been closed. */
    public void onAdClosed() {
    }
}
