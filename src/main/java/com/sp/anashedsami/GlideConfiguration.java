package com.sp.anashedsami;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * @brief Can be used to configure Glide settings
 */
public class GlideConfiguration implements a {
    /**
     * Prefers ARGB_8888 decoding, which trades memory for full colour depth.
     */
    @Override
    public final void a(f_2 builder) {
        // Decode images as ARGB_8888
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
