package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in for Glide's builder as modules see it: g is the decode format Glide will use.
 */
public final class f_2 {
    public DecodeFormat g = DecodeFormat.DEFAULT;
}
