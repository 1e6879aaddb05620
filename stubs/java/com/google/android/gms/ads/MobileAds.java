/*
 * Stand-in for the Google Mobile Ads SDK, written from this app's calls: ads are not rebuilt here.
 * No network, no ad content.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    /**
     * Does nothing here; the real call starts the SDK.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
