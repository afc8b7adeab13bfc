// Stand-in for the VK SDK 1.x VKUIHelper: keeps the activity on top, which VKCaptchaDialog
// shows its dialog over. Sign-in needs no activity result here.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {

    private static Activity topActivity;

    public static void onCreate(Activity activity) {
        topActivity = activity;
    }

    public static void onResume(Activity activity) {
        topActivity = activity;
    }

    public static void onDestroy(Activity activity) {
        if (topActivity == activity) {
            topActivity = null;
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // authorize grants its token at once, so no result comes back from a sign-in screen
    }

    public static Activity getTopActivity() {
        return topActivity;
    }
}
