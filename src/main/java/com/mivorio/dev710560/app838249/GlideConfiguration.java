/*
 * A Glide module that makes Glide prefer ARGB_8888 decoding, which uses 32 bits per pixel with
 * alpha, and registers no components.
 */
package com.mivorio.dev710560.app838249;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }
    @Override public final void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {}
}
