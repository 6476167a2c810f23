package com.qualadex.vkontakte;

import android.content.Context;

import d.b.a.i_2;
import d.b.a.j;

/**
 * Glide module that asks for ARGB_8888 bitmaps by default and registers no extra components.
 */
public class GlideConfiguration implements d.b.a.r.a_2 {

    @Override
    public void a(Context context, j builder) {
        builder.b(d.b.a.p.a_2.PREFER_ARGB_8888);
    }

    @Override
    public void b(Context context, i_2 glide) {
        // no custom components to register
    }
}
