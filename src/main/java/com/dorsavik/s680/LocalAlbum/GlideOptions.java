package com.dorsavik.s680.LocalAlbum;

import com.bumptech.glide.request.RequestOptions;

/**
 * Typed RequestOptions, so GlideRequests can keep its default options as GlideOptions.
 * RequestOptions' own apply() and clone() return this same class, so it needs no members.
 */
public final class GlideOptions extends RequestOptions {
}
