// Stand-in for the VK SDK 1.x VKSdk: keeps the listener and the current token; authorize
// grants a new token at once (no OAuth screen) and reports it through the listener.
package com.vk.sdk;

import java.util.UUID;

public class VKSdk {

    private static VKSdkListener listener;
    private static VKAccessToken accessToken;

    public static void initialize(VKSdkListener sdkListener, String appId, VKAccessToken token) {
        listener = sdkListener;
        accessToken = token;
        if (token != null) {
            listener.onAcceptUserToken(token);
        }
    }

    public static void authorize(String... scope) {
        // The scope is ignored here, unlike the SDK's OAuth request.
        accessToken = new VKAccessToken(UUID.randomUUID().toString().replace("-", ""));
        listener.onReceiveNewToken(accessToken);
    }

    public static boolean isLoggedIn() {
        return accessToken != null;
    }

    public static VKAccessToken getAccessToken() {
        return accessToken;
    }
}
