/*
 * Singleton subclass of LiveLogoProvider, created on the first getInstance_ call with the
 * application context. init_ fills the three bean fields and only then calls setup, because setup
 * registers the instance on the bus and the handler depends on allEpgProvider and
 * imageLoaderBridge.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge_;

public final class LiveLogoProvider_
    extends LiveLogoProvider
{

    private Context context_;

    private LiveLogoProvider_(Context context) {
        context_ = context;
    }

    public static LiveLogoProvider_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new LiveLogoProvider_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static LiveLogoProvider_ instance_;

    private void init_() {
        imageLoaderBridge = ImageLoaderBridge_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        allEpgProvider = CurrentEpgProvider_.getInstance_(context_);
        setup();
    }

}
