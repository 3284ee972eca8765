package com.pelririx.ostspidermansongs;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Decoded images prefer full 32-bit ARGB quality over a smaller pixel format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
