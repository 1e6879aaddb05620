/*
 * Stand-in for the Google Mobile Ads SDK, written from this app's calls: ads are not rebuilt here.
 * No network, no ad content.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** An interstitial is loaded once loadAd is called, and showing it closes it at once. */
public class InterstitialAd {
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    /**
     * The ID is kept but never read; the real SDK requests its ads for this unit ID.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    /** Whether an ad is loaded. */
    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the loaded ad: it is used up, and the listener hears it closed. */
    public void show() {
        loaded = false;
        if (listener != null) listener.onAdClosed();
    }
}
