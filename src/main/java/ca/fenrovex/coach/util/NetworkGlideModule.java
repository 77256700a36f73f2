/*
 * Swaps Glide's loader for GlideUrl models to an OkHttp one built on Network.client, so images
 * load through the same client as the app's other requests; applyOptions leaves Glide's defaults
 * as they are.
 */
package ca.fenrovex.coach.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

/**
 * Glide fetches image URLs through Network's client. The manifest declares this module.
 */
public class NetworkGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(Network.client));
    }
}
