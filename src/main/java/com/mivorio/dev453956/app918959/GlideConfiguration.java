package com.mivorio.dev453956.app918959;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // The builder receives PREFER_ARGB_8888 when Glide reads this configuration.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
