// Stand-in for the VK SDK 1.x VKAccessToken: the token string, kept in the default
// SharedPreferences under the key the caller gives.
package com.vk.sdk;

import android.content.Context;
import android.preference.PreferenceManager;

public class VKAccessToken {

    public String accessToken;

    VKAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    // null when nothing was saved under the key
    public static VKAccessToken tokenFromSharedPreferences(Context ctx, String key) {
        String token = PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, null);
        return token == null ? null : new VKAccessToken(token);
    }

    public void saveTokenToSharedPreferences(Context ctx, String key) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, accessToken).commit();
    }
}
