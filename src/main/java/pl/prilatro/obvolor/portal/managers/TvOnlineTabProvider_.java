/*
 * Lazily creates the single TvOnlineTabProvider on the application context, injects its six
 * collaborators and then calls setup, which registers it on the bus. It overrides the three
 * thread-bound methods: loadInBackground runs on the background executor, while update and
 * onLoadError are posted to the UI thread, where their request-id checks and state changes take
 * place.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.Date;
import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Category;
import pl.prilatro.obvolor.portal.models.MainSections;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.NoProgramFix_;

public final class TvOnlineTabProvider_
    extends TvOnlineTabProvider
{

    private Context context_;

    private TvOnlineTabProvider_(Context context) {
        context_ = context;
    }

    /**
     * Only the first call builds the instance. The notifier is nulled while init_ runs and
     * restored afterward, so the bean's injection is not attached to a view that is being laid
     * out.
     */
    public static TvOnlineTabProvider_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new TvOnlineTabProvider_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        categoryProvider = TvOnlineCategoryProvider_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        noProgramFix = NoProgramFix_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        currentTimeProvider = CurrentTimeProvider_.getInstance_(context_);
        // setup registers this object on the bus, so it must come after bus is assigned; from then
        // on a SelectionChanged event can start a reload.
        setup();
    }

    private static TvOnlineTabProvider_ instance_;

    @Override
    void onLoadError(final ApiException ex, final long currentRequestId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TvOnlineTabProvider_.super.onLoadError(ex, currentRequestId);
            }
        }
        , 0);
    }

    @Override
    void update(final MainSections newSections, final long pResultRequestId, final Date serverDate) {
        // The zero delay hands the call to the UI thread and returns at once, so the background
        // task does not wait for sections to be replaced.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TvOnlineTabProvider_.super.update(newSections, pResultRequestId, serverDate);
            }
        }
        , 0);
    }

    @Override
    protected void loadInBackground(final long requestId, final List<String> selectedCategory, final List<Category> allCategories) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    TvOnlineTabProvider_.super.loadInBackground(requestId, selectedCategory, allCategories);
                } catch (Throwable e) {
                    // Throwables other than the ApiException that the superclass handles end up in
                    // the default uncaught exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
