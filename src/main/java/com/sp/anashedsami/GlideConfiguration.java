package com.sp.anashedsami;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * @brief Can be used to configure Glide settings
 */
public class GlideConfiguration implements GlideModule {
    /**
     * Prefers ARGB_8888 decoding, which trades memory for full colour depth.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Decode images as ARGB_8888
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // No components of its own: Glide's defaults are kept.
    }
}
