// Stands in for ExoPlayer v1's ManifestFetcher.
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer.upstream.Loader;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;

/** Loads a manifest from its URI and keeps the latest one. */
public class ManifestFetcher<T> implements Loader.Callback {

    public interface EventListener {
        void onManifestRefreshStarted();

        void onManifestRefreshed();

        void onManifestError(IOException e);
    }

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final String manifestUri;
    private final UriDataSource uriDataSource;
    private final UriLoadable.Parser<T> parser;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private Loader loader;
    private UriLoadable<T> currentLoadable;
    private volatile T manifest;
    private volatile long manifestLoadCompleteTimestamp;

    public ManifestFetcher(String manifestUri, UriDataSource uriDataSource, UriLoadable.Parser<T> parser,
                           Handler eventHandler, EventListener eventListener) {
        this.manifestUri = manifestUri;
        this.uriDataSource = uriDataSource;
        this.parser = parser;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    /** Loads the manifest once, reporting to the callback on the given looper. */
    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        final Loader singleLoader = new Loader("manifestLoader:single");
        final UriLoadable<T> loadable = new UriLoadable<>(manifestUri, uriDataSource, parser);
        singleLoader.startLoading(callbackLooper, loadable, new Loader.Callback() {
            @Override
            public void onLoadCanceled(Loader.Loadable l) {
                singleLoader.release();
                callback.onSingleManifestError(new IOException("Load cancelled"));
            }

            @Override
            public void onLoadCompleted(Loader.Loadable l) {
                singleLoader.release();
                onSingleFetchCompleted(loadable.getResult(), SystemClock.elapsedRealtime());
                callback.onSingleManifest(loadable.getResult());
            }

            @Override
            public void onLoadError(Loader.Loadable l, IOException e) {
                singleLoader.release();
                callback.onSingleManifestError(e);
            }
        });
    }

    public void onSingleFetchCompleted(T result, long loadCompleteTimestamp) {
        manifest = result;
        manifestLoadCompleteTimestamp = loadCompleteTimestamp;
    }

    public T getManifest() {
        return manifest;
    }

    public long getManifestLoadCompleteTimestamp() {
        return manifestLoadCompleteTimestamp;
    }

    /** Reloads the manifest in the background unless a load is running or there is no URI. */
    public void requestRefresh() {
        if (manifestUri == null || (loader != null && loader.isLoading())) {
            return;
        }
        if (loader == null) {
            loader = new Loader("manifestLoader");
        }
        currentLoadable = new UriLoadable<>(manifestUri, uriDataSource, parser);
        loader.startLoading(currentLoadable, this);
        notify(0, null);
    }

    @Override
    public void onLoadCompleted(Loader.Loadable loadable) {
        onSingleFetchCompleted(currentLoadable.getResult(), SystemClock.elapsedRealtime());
        notify(1, null);
    }

    @Override
    public void onLoadCanceled(Loader.Loadable loadable) {
    }

    @Override
    public void onLoadError(Loader.Loadable loadable, IOException e) {
        notify(2, e);
    }

    private void notify(final int what, final IOException e) {
        if (eventHandler == null || eventListener == null) {
            return;
        }
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (what == 0) {
                    eventListener.onManifestRefreshStarted();
                } else if (what == 1) {
                    eventListener.onManifestRefreshed();
                } else {
                    eventListener.onManifestError(e);
                }
            }
        });
    }
}
