/*
 * Stand-in for the Google Mobile Ads SDK, written from this app's calls: ads are not rebuilt here.
 * No network, no ad content.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
