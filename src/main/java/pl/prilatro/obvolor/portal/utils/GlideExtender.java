/*
 * Glide module that appends a MyGlideLoader factory for GlideUrl models that produce InputStream
 * data. This lets URL loads, such as those ImageLoaderBridge builds, go through that loader.
 * applyOptions changes nothing, so Glide keeps its default builder settings.
 */
package pl.prilatro.obvolor.portal.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

import timber.log.Timber;

@SuppressWarnings("unused")
public class GlideExtender implements GlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        Timber.i("ADDF registerComponents");

        registry.append(GlideUrl.class, InputStream.class, new MyGlideLoader.Factory());
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

}
