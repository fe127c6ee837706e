package com.lantevel.ilir7band;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a {
    /**
     * ARGB_8888 costs four bytes per pixel, twice RGB_565, but keeps alpha.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // prefer full-quality bitmaps
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
