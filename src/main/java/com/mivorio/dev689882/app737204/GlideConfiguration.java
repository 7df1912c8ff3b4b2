/*
 * Glide module that sets the preferred bitmap decode format when Glide is built.
 */
package com.mivorio.dev689882.app737204;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Decode bitmaps at full ARGB_8888 quality.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Nothing is registered, so Glide's default components stay in use.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {}
}
