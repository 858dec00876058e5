/*
 * Plugs into Glide's startup configuration by overriding the builder-options hook and deferring to
 * the base module's behavior.
 */
package com.calvania.pendo;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

public final class PendoGlideModule extends AppGlideModule {
    /**
     * Receives the builder that Glide uses to construct its instance.
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Runs the base module's option handling before any work of its own.
        super.applyOptions(context, builder);
        // Request options signed with the current time; the result is not used
        new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                .signature(new ObjectKey((short) System.currentTimeMillis()));
    }
}
