/*
 * Stand-in for the Google Mobile Ads SDK, written from this app's calls: ads are not rebuilt here.
 * No network, no ad content.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The banner's place in activity_main; loading draws nothing into it. */
public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
