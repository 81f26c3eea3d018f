/*
 * Builds NavigationDrawerAdapter instances from a Context. init_ fills each bean field through its
 * getInstance_ factory and sets activity only for an Activity context. It then calls setup, so the
 * menu list is built after every field is filled. rebind points the adapter at a new context and
 * runs the whole sequence again, replacing the dependencies and rebuilding the items with a change
 * notification.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class NavigationDrawerAdapter_
        extends NavigationDrawerAdapter
{
    private Context context_;

    private NavigationDrawerAdapter_(Context context)
    {
        context_ = context;
        init_();
    }

    public static NavigationDrawerAdapter_ getInstance_(Context context)
    {
        return new NavigationDrawerAdapter_(context);
    }

    private void init_()
    {
        bus = EventBus_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        loginManager = LoginManager_.getInstance_(context_);
        restClient = RestClient_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        // A non-Activity context only logs a warning and leaves activity as it was: null after
        // construction, the earlier Activity after rebind.
        if (context_ instanceof Activity)
        {
            activity = (Activity) context_;
        } else
        {
            Log.w("NavigationDrawerAdapter", "Due to Context class " + context_.getClass().getSimpleName() + ", the @RootContext Activity won't be populated");
        }
        // Called last because setup runs update, which rebuilds the items and notifies observers
        // of the adapter.
        setup();
    }

    public void rebind(Context context)
    {
        context_ = context;
        init_();
    }
}
