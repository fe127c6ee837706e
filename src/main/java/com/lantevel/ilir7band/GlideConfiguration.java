/*
 * Configures Glide through its module hook so that image decoding prefers 32-bit ARGB_8888
 * bitmaps, and registers no custom components.
 */
package com.lantevel.ilir7band;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    /**
     * Glide calls this while it builds its instance.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // prefer full-quality bitmaps
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * No components of its own to register.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {}
}
