// Stand-in for Play Services ads' InterstitialAd: never fills; nothing loads, isLoaded() stays
// false, show() shows nothing and no AdListener callback fires.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        // no ad is ever served
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
