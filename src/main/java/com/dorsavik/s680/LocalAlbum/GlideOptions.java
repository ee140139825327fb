package com.dorsavik.s680.LocalAlbum;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Typed RequestOptions, so GlideRequests can keep its default options as GlideOptions. Each
 * override only calls super and casts; the casts hold because the base methods return these same
 * options or a copy of them.
 */
@SuppressWarnings("ALL")
public final class GlideOptions extends RequestOptions implements Cloneable {

    @Override
    @NonNull
    @CheckResult
    public GlideOptions apply(@NonNull BaseRequestOptions<?> options) {
        return (GlideOptions) super.apply(options);
    }

    @Override
    @CheckResult
    public GlideOptions clone() {
        return (GlideOptions) super.clone();
    }
}
