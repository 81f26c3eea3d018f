// Stands in for ExoPlayer v1's Loader.
package com.google.android.exoplayer.upstream;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Runs one {@link Loadable} at a time on its own thread and reports on the caller's looper. */
public final class Loader {

    public interface Loadable {
        void cancelLoad();

        boolean isLoadCanceled();

        void load() throws IOException, InterruptedException;
    }

    public interface Callback {
        void onLoadCanceled(Loadable loadable);

        void onLoadCompleted(Loadable loadable);

        void onLoadError(Loadable loadable, IOException e);
    }

    private final ThreadPoolExecutor executor;
    private Loadable currentLoadable;

    public Loader(final String threadName) {
        executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
            Thread t = new Thread(r, threadName);
            t.setDaemon(true);
            return t;
        });
        // An idle loader keeps no thread.
        executor.allowCoreThreadTimeOut(true);
    }

    public void startLoading(Loadable loadable, Callback callback) {
        Looper looper = Looper.myLooper();
        startLoading(looper != null ? looper : Looper.getMainLooper(), loadable, callback);
    }

    public void startLoading(Looper looper, final Loadable loadable, final Callback callback) {
        if (isLoading()) {
            throw new IllegalStateException("already loading");
        }
        final Handler handler = new Handler(looper);
        currentLoadable = loadable;
        executor.execute(() -> {
            IOException error = null;
            try {
                if (!loadable.isLoadCanceled()) {
                    loadable.load();
                }
            } catch (IOException e) {
                error = e;
            } catch (InterruptedException e) {
                loadable.cancelLoad();
            } catch (RuntimeException e) {
                error = new IOException("Unexpected " + e, e);
            }
            final IOException fError = error;
            handler.post(() -> {
                if (currentLoadable == loadable) {
                    currentLoadable = null;
                }
                if (loadable.isLoadCanceled()) {
                    callback.onLoadCanceled(loadable);
                } else if (fError != null) {
                    callback.onLoadError(loadable, fError);
                } else {
                    callback.onLoadCompleted(loadable);
                }
            });
        });
    }

    public boolean isLoading() {
        return currentLoadable != null;
    }

    public void cancelLoading() {
        if (currentLoadable != null) {
            currentLoadable.cancelLoad();
        }
    }

    public void release() {
        cancelLoading();
        executor.shutdown();
    }
}
