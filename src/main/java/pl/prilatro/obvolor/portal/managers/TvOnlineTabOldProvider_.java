/*
 * Lazily builds one shared TvOnlineTabOldProvider bound to the application context, fills its
 * collaborator fields and then calls setup(). It also moves three inherited methods onto other
 * threads: onLoadError and update are posted to the UI thread, and loadInBackground runs on the
 * background executor. Callers must get the object through getInstance_, because the constructor
 * is private and init_ is what supplies the dependencies.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.Date;
import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.NoProgramFix_;

public final class TvOnlineTabOldProvider_
    extends TvOnlineTabOldProvider
{

    private Context context_;

    private TvOnlineTabOldProvider_(Context context) {
        context_ = context;
    }

    /**
     * The first call creates and initialises the instance, and later calls return it whatever
     * context is passed. The view-change notifier is cleared while init_ runs and the previous one
     * is put back afterward, so building this bean is not linked to a view that may be binding at
     * that moment.
     */
    public static TvOnlineTabOldProvider_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new TvOnlineTabOldProvider_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        categoryProvider = TvOnlineCategoryProvider_.getInstance_(context_);
        noProgramFix = NoProgramFix_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        currentTimeProvider = CurrentTimeProvider_.getInstance_(context_);
        // Called last, so every collaborator assigned above is already set when the superclass
        // setup runs.
        setup();
    }

    private static TvOnlineTabOldProvider_ instance_;

    @Override
    void onLoadError(final ApiException ex, final long currentRequestId) {
        // The zero delay posts the call to the UI thread without waiting, so the caller returns
        // before the superclass method runs.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TvOnlineTabOldProvider_.super.onLoadError(ex, currentRequestId);
            }
        }
        , 0);
    }

    @Override
    void update(final List<Epg> newSections, final long pResultRequestId, final Date serverDate) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TvOnlineTabOldProvider_.super.update(newSections, pResultRequestId, serverDate);
            }
        }
        , 0);
    }

    @Override
    protected void loadInBackground(final long requestId, final List<String> selectedCategory) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    TvOnlineTabOldProvider_.super.loadInBackground(requestId, selectedCategory);
                } catch (Throwable e) {
                    // Any Throwable from the background load, unchecked ones included, goes to the
                    // default uncaught exception handler instead of being lost with the task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
