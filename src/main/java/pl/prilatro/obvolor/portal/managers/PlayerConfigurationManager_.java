/*
 * Concrete singleton form of PlayerConfigurationManager. getInstance_ builds one instance on the
 * application context and fills in the client, strings, login and bus beans. loadInBkg runs the
 * parent body on BackgroundExecutor and sends any throwable to the default uncaught-exception
 * handler. update and onError are posted to the UI thread, so the shared maps and the pending set
 * change only there.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.PlayerConfiguration;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class PlayerConfigurationManager_
    extends PlayerConfigurationManager
{
    private Context context_;
    /**
     * Created on the first getInstance_ call; later calls ignore their context argument.
     */
    private static PlayerConfigurationManager_ instance_;

    private PlayerConfigurationManager_(Context context) {
        context_ = context;
    }

    public static PlayerConfigurationManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is set aside while the bean is built and restored
            // afterwards.
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new PlayerConfigurationManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private void init_() {
        client = RestClient_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        loginManager = LoginManager_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
    }

    @Override
    protected void update(final int id, final String tag, final PlayerConfiguration playerConfiguration) {
        // Posted with no delay; the pending check in the parent body then runs on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlayerConfigurationManager_.super.update(id, tag, playerConfiguration);
            }
        }
        , 0L);
    }

    @Override
    protected void onError(final int id, final String type, final String tag, final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlayerConfigurationManager_.super.onError(id, type, tag, e);
            }
        }
        , 0L);
    }

    @Override
    protected void loadInBkg(final int id, final String type, final String tag) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L,
            "") {
            @Override
            public void execute() {
                try {
                    PlayerConfigurationManager_.super.loadInBkg(id, type, tag);
                } catch (Throwable e) {
                    // The parent catches ApiException itself, so only unexpected throwables reach
                    // this handler.
                    Thread.getDefaultUncaughtExceptionHandler().
                        uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

}
