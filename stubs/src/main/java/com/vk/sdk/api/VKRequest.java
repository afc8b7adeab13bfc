// Stand-in for the VK SDK 1.x VKRequest: an HTTP GET of <vk.api.url><method>?<params> on a
// background thread (system property vk.api.url, default https://api.vk.com/method/), tried
// `attempts` times (attemptFailed before each retry, onError at the end); the listener is called
// on the main thread.
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vk.sdk.VKSdk;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each call builds the URL once, on the calling thread, and then starts a new thread for the
 * request; an answer with an error object goes to onError straight away, while only I/O or JSON
 * failures are retried.
 */
public class VKRequest {

    private static final String TAG = "VKRequest";
    private static final String API_VERSION = "5.21";

    public int attempts = 1;
    // asks the API for https links (https=1)
    public boolean secure;

    private final String methodName;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> params = new LinkedHashMap<String, Object>();

    public VKRequest(String method) {
        methodName = method;
    }

    public void addExtraParameter(String key, Object value) {
        params.put(key, value);
    }

    public void executeWithListener(final VKRequestListener listener) {
        final String url = buildUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String failure = null;
                for (int attempt = 1; attempt <= attempts; attempt++) {
                    try {
                        JSONObject json = new JSONObject(get(url));
                        JSONObject error = json.optJSONObject("error");
                        if (error != null) {
                            // This stub passes on only error_msg and never retries an API error,
                            // unlike the SDK, whose VKError also carries the error code and which
                            // handles some codes, such as captcha, itself.
                            post(listener, null, new VKError(error.optString("error_msg")));
                        } else {
                            post(listener, new VKResponse(json), null);
                        }
                        return;
                    } catch (IOException | JSONException e) {
                        Log.d(TAG, methodName + " attempt " + attempt + " failed: " + e);
                        failure = e.toString();
                        final int attemptNumber = attempt;
                        // as the SDK: attemptFailed only when another attempt follows
                        if (attempt < attempts) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.attemptFailed(VKRequest.this, attemptNumber, attempts);
                                }
                            });
                        }
                    }
                }
                post(listener, null, new VKError(failure));
            }
        }, TAG + " " + methodName).start();
    }

    private String buildUrl() {
        Map<String, Object> all = new LinkedHashMap<String, Object>(params);
        if (VKSdk.isLoggedIn()) {
            all.put("access_token", VKSdk.getAccessToken().accessToken);
        }
        all.put("v", API_VERSION);
        if (secure) {
            all.put("https", 1);
        }
        StringBuilder sb = new StringBuilder(System.getProperty("vk.api.url", "https://api.vk.com/method/"));
        sb.append(methodName).append('?');
        try {
            for (Map.Entry<String, Object> e : all.entrySet()) {
                if (sb.charAt(sb.length() - 1) != '?') {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static String get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        try {
            InputStream in = conn.getInputStream();
            String body = IOUtils.toString(in, "UTF-8");
            in.close();
            return body;
        } finally {
            conn.disconnect();
        }
    }

    private void post(final VKRequestListener listener, final VKResponse response, final VKError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onError(error);
                } else {
                    listener.onComplete(response);
                }
            }
        });
    }

    public static abstract class VKRequestListener implements Serializable {

        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }

        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }
    }
}
