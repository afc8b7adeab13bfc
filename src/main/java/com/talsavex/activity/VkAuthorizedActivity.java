/*
 * Initializes the VK SDK with a token saved in preferences and, when one is found, sends a
 * popular-audio request whose JSON is shown in a toast and logged. Without a saved token it starts
 * authorization with the audio scope. A token received then is saved under the same key, but no
 * request is sent until a later onCreate finds it. Expired tokens start authorization again, and
 * captcha and access errors are shown in dialogs.
 */
package com.talsavex.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.talsavex.R;
import com.talsavex.vk.VkAPI;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCaptchaDialog;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

    public class VkAuthorizedActivity extends BaseActivity {

        /**
         * Same key string that MainActivity uses, so each activity reads a token the other saved.
         */
        private static String sTokenKey = "VK_ACCESS_TOKEN";
        private static String[] sMyScope = new String[] {
            "audio"
            };
    

    
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            vkInit();
        }
    
    
        /**
         * The token is read once, before initialize, and that same value decides both branches
         * below; initialize must run before authorize or doRequest.
         */
        private void vkInit() {
        Log.d(VkAPI.TAG, "vkInit()");
        VKAccessToken tokenKey = VKAccessToken.tokenFromSharedPreferences(this, sTokenKey);
        VKSdk.initialize(new VKSdkListener() {
            @Override
            public void onTokenExpired(VKAccessToken expiredToken) {
                Log.d(VkAPI.TAG, "onTokenExpired");
                VKSdk.authorize(sMyScope);
            }
                
            @Override
            public void onCaptchaError(VKError captchaError) {
                Log.d(VkAPI.TAG, "onCaptchaError");
                new VKCaptchaDialog(captchaError).show();
            }
            
            @Override
            public void onAccessDenied(VKError authorizationError) {
                Log.d(VkAPI.TAG, "onAccessDenied");
                new AlertDialog.Builder(VkAuthorizedActivity.this)
                        .setMessage(authorizationError.errorMessage)
                        .show();
            }
                
            @Override
            public void onReceiveNewToken(VKAccessToken newToken) {
                Log.d(VkAPI.TAG, "onReceiveNewToken");
                newToken.saveTokenToSharedPreferences(VkAuthorizedActivity.this, sTokenKey);
            }
                
            @Override
            public void onAcceptUserToken(VKAccessToken token) {
                Log.d(VkAPI.TAG, "onAcceptUserToken");
            }
            }, "YOUR_VK_APP_ID", tokenKey);        
            
            setContentView(R.layout.activity_main);
            // Authorize runs only without a saved token; doRequest runs only if a token was found
            // in preferences.
            if (tokenKey == null)
                VKSdk.authorize(sMyScope);
            if (tokenKey != null)
                doRequest();
        }
    
    
        /**
         * Sends audio.getPopular as a secure request; on success the raw JSON is shown in a long
         * toast and logged, while errors and failed attempts are only logged.
         */
        private void doRequest() {
            Log.d(VkAPI.TAG + "doRequest", "onAcceptUserToken");
    
            VKRequest popularRequest =  new VKRequest("audio.getPopular");
            popularRequest.secure=true;
            popularRequest.executeWithListener(new VKRequest.VKRequestListener() {
                private static final long serialVersionUID = 1L;
                
                @Override
                public void onComplete(VKResponse response) {
                    Toast.makeText(getApplicationContext(), response.json.toString(), Toast.LENGTH_LONG).show();
                    log("onComplete " + response.json.toString());
                    
                }

                @Override
                public void onError(VKError error) {
                    log("onError " + error.errorMessage);
                }
                


                @Override
                public void attemptFailed(VKRequest request, int attemptNumber,
                        int totalAttempts) {
                log("attemptFailed " + attemptNumber);
                        
                }
            });
        }

}
