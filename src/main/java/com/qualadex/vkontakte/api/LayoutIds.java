package com.qualadex.vkontakte.api;

import com.qualadex.vkontakte.R;

/**
 * The layouts the API layer inflates, under the names R gives them.
 */
public final class LayoutIds {
    public static final int activity_auth_vk = R.layout.activity_auth_vk;
    public static final int captcha_dialog = R.layout.captcha_dialog;
}
