// Stand-in for Flurry's FlurryAdErrorType: the stage an ad failed at.
package com.flurry.android.ads;

public enum FlurryAdErrorType {
    FETCH
}
