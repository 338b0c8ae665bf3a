package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

/**
 * Stand-in for Glide's module interface (the real glide 3.7.0 jar names it otherwise): a module
 * gets the builder to configure before Glide is built.
 */
public interface a {
    void a(f_2 builder);
}
