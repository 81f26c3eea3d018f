package pl.prilatro.obvolor.portal.utils;

import android.support.annotation.NonNull;
import android.util.Base64;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import timber.log.Timber;

/**
 * Loads image URLs that carry credentials (http://user:pass@host/...), which plain Glide requests
 * fail on: as in VectraFirebaseMessagingService, the credentials leave the URL and go into a Basic
 * auth header, next to the request's own headers.
 */
public class MyGlideLoader implements ModelLoader<GlideUrl, InputStream> {

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull GlideUrl model, int width, int height, @NonNull Options options) {
        GlideUrl url = model;
        try {
            URL u = model.toURL();
            String userInfo = u.getUserInfo();
            LazyHeaders.Builder headers = new LazyHeaders.Builder();
            for (Map.Entry<String, String> h : model.getHeaders().entrySet()) {
                headers.addHeader(h.getKey(), h.getValue());
            }
            headers.addHeader("Authorization", "Basic " + Base64.encodeToString(userInfo.getBytes(), Base64.NO_WRAP));
            url = new GlideUrl(new URL(u.getProtocol(), u.getHost(), u.getPort(), u.getFile()), headers.build());
        } catch (MalformedURLException e) {
            Timber.w("ADDF bad url " + model);
        }
        return new LoadData<>(model, new HttpUrlFetcher(url, options.get(HttpGlideUrlLoader.TIMEOUT)));
    }

    @Override
    public boolean handles(@NonNull GlideUrl model) {
        try {
            return model.toURL().getUserInfo() != null;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {

        @NonNull
        @Override
        public ModelLoader<GlideUrl, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new MyGlideLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
