// Stand-in for the VK SDK 1.x VKResponse: the parsed JSON answer of a request.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {

    public JSONObject json;

    public VKResponse(JSONObject json) {
        this.json = json;
    }
}
