// Stand-in for the VK SDK 1.x VKError: carries the API's error_msg or the I/O failure.
package com.vk.sdk.api;

public class VKError {

    /**
     * Holds only a message, unlike the SDK's VKError, which also carries an errorCode.
     */
    public String errorMessage;

    public VKError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
