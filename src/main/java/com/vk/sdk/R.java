package com.vk.sdk;

public final class R {
    public static final class color {
        public static final int vk_color = 2131230723;
        public static final int vk_grey_color = 2131230724;
        public static final int vk_light_color = 2131230727;
        public static final int vk_smoke_white = 2131230726;
        public static final int vk_white = 2131230725;
    }

    public static final class id {
        public static final int captchaAnswer;
        public static final int captcha_container = 2131427482;
        public static final int imageView;
        public static final int progressBar;

        static {
            progressBar = 2131427483;
            imageView = 2131427484;
            captchaAnswer = 2131427485;
        }
    }

    public static final class layout {
        public static final int dialog_vkcaptcha;

        static {
            dialog_vkcaptcha = 2130903078;
        }
    }

    public static final class string {
        public static final int vk_enter_captcha_text = 2131099666;
        public static final int vk_retry;

        static {
            vk_retry = 2131099667;
        }
    }
}
