// Stand-in for Flurry's FlurryAgent: analytics sessions that record nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}
