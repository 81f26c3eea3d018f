/*
 * Keeps one ImageLoaderBridge_ per process. The first getInstance_ call builds it on the
 * application context; later calls return it unchanged and ignore their context. init_ copies that
 * context into the injected field, and the view-change notifier is set to null during creation and
 * restored afterwards.
 */
package pl.prilatro.obvolor.portal.utils;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ImageLoaderBridge_
        extends ImageLoaderBridge {

    private static ImageLoaderBridge_ instance_;

    private Context appContext_;

    private ImageLoaderBridge_(Context context) {
        appContext_ = context;
    }

    public static ImageLoaderBridge_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ImageLoaderBridge_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = appContext_;
    }

}
