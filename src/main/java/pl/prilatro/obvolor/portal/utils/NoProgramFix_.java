/*
 * Single shared instance of NoProgramFix. The first getInstance_ call creates it with the
 * application context and fills the no-program string and the hide-unavailable manager. Later
 * calls return that same instance whatever Context they pass.
 */
package pl.prilatro.obvolor.portal.utils;

import android.content.Context;
import android.content.res.Resources;

import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.HideUnavailableManager_;

public final class NoProgramFix_
        extends NoProgramFix
{

    private static NoProgramFix_ instance_;

    private Context context_;

    private NoProgramFix_(Context context) {
        context_ = context;
    }

    public static NoProgramFix_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while init_ runs and restored afterwards, so
            // building this object does not register with whichever notifier was active.
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            // Holds the application context, so the stored instance does not keep an Activity
            // alive.
            instance_ = new NoProgramFix_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        noProgramText = resources_.getString(R.string.no_program);
        hideUnavailableManager = HideUnavailableManager_.getInstance_(context_);
    }

}
