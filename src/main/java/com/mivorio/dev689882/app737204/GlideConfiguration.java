package com.mivorio.dev689882.app737204;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Only the preferred decode format is changed; other builder settings are left alone.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Decode bitmaps at full ARGB_8888 quality.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
