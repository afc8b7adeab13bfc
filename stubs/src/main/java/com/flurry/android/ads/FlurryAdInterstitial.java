// Stand-in for Flurry's FlurryAdInterstitial: never fills; fetchAd loads nothing and no
// FlurryAdInterstitialListener callback fires.
package com.flurry.android.ads;

import android.content.Context;

public final class FlurryAdInterstitial {

    public FlurryAdInterstitial(Context context, String adSpace) {
    }

    public void setListener(FlurryAdInterstitialListener listener) {
    }

    public void fetchAd() {
        // no ad is ever served
    }

    public void displayAd() {
    }

    public void destroy() {
    }
}
