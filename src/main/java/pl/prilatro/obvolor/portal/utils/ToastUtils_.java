/*
 * Singleton subclass of ToastUtils. getInstance_ builds the one instance on the first call with
 * the application context, sets context and calls setup so the shared Toast exists. Later calls
 * ignore their argument.
 */
package pl.prilatro.obvolor.portal.utils;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ToastUtils_
    extends ToastUtils
{

    private Context context_;
    private static ToastUtils_ instance_;

    private ToastUtils_(Context context) {
        context_ = context;
    }

    public static ToastUtils_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ToastUtils_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
        setup();
    }

}
