// Stand-in for the VK SDK 1.x VKCaptchaDialog: shows the dialog_vkcaptcha layout over the top
// activity with the error's message; the stand-in API asks for no captcha, so Retry only closes it.
package com.vk.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {

    private final VKError captchaError;

    public VKCaptchaDialog(VKError captchaError) {
        this.captchaError = captchaError;
    }

    public void show() {
        Activity activity = VKUIHelper.getTopActivity();
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_vkcaptcha, null);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.vk_enter_captcha_text)
                .setMessage(captchaError.errorMessage)
                .setView(view)
                .setPositiveButton(R.string.vk_retry, null)
                .show();
    }
}
