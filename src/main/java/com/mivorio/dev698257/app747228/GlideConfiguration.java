package com.mivorio.dev698257.app747228;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // PREFER_ARGB_8888 asks Glide to decode images at four bytes per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
