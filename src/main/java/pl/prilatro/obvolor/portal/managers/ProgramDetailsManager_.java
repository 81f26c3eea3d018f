/*
 * Adds singleton creation and thread routing to ProgramDetailsManager. getInstance_ builds one
 * instance on the application context and fills in its collaborators. loadProductInBkg runs on a
 * background executor, while updateProduct and onLoadError are posted to the UI thread.
 * loadDetails and notifyChanged check that they are on the UI thread. As a result the base class's
 * map is changed only on the main thread, while the network call runs elsewhere.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class ProgramDetailsManager_
    extends ProgramDetailsManager
{

    private Context context_;
    private static ProgramDetailsManager_ instance_;

    private ProgramDetailsManager_(Context context) {
        context_ = context;
    }

    /**
     * Returns the single shared instance, creating it on first call. The application context is
     * kept so the instance does not hold an Activity.
     */
    public static ProgramDetailsManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ProgramDetailsManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Must run before any manager method is used, since client, bus, errorManager and strings are
     * null until assigned here.
     */
    private void init_() {
        errorManager = ErrorManager_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
    }

    @Override
    protected void onLoadError(final int productId, final ApiException e) {
        // A zero delay means the base method runs on the main thread as soon as the queue reaches
        // it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProgramDetailsManager_.super.onLoadError(productId, e);
            }

        }
        , 0L);
    }

    @Override
    protected void updateProduct(final EpgProgram result) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProgramDetailsManager_.super.updateProduct(result);
            }

        }
        , 0L);
    }

    @Override
    protected void loadProductInBkg(final int productId) {
        // Hands the network fetch to BackgroundExecutor so the calling UI thread is not blocked.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ProgramDetailsManager_.super.loadProductInBkg(productId);
                } catch (Throwable e) {
                    // Exceptions other than ApiException escape the base method. They are passed
                    // to the default uncaught-exception handler instead of being lost inside the
                    // executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void loadDetails(int productId) {
        // Fails fast when called from a non-UI thread, because the map it changes is otherwise
        // touched only on the main thread.
        BackgroundExecutor.checkUiThread();
        super.loadDetails(productId);
    }

    @Override
    protected void notifyChanged(int productId) {
        // Posting Changed from the main thread matches the thread the bus listeners are notified
        // on by the other callers.
        BackgroundExecutor.checkUiThread();
        super.notifyChanged(productId);
    }

}
