/*
 * Tracks whether unavailable items should be hidden, and sends changes of that setting to the
 * server. hideUnavailable marks loading, posts Changed and sends the value in the background;
 * success stores it through updateState. The same state also arrives from SubscriberDetailManager
 * whenever it posts Changed with details loaded. A login triggers a detail load that feeds back
 * into the state through that event. Each update reloads MainSectionsProvider and posts
 * HideStateChanged only when the value flips.
 */
package pl.prilatro.obvolor.portal.managers;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;

@EBean(scope = EBean.Scope.Singleton)
public class HideUnavailableManager {

    public static final float UNAVAILABLE_ALPHA = 0.2f;

    @Bean protected EventBus bus;
    @Bean protected RestClient client;
    @Bean protected ErrorManager errorManager;
    @Bean protected SubscriberDetailManager subscriberDetailManager;
    @Bean protected LoginManager loginManager;
    @Bean protected MainSectionsProvider provider;

    private boolean loading;

    @AfterInject
    protected void setup() {
        bus.register(this);
    }

    public boolean isLoading() {
        return loading;
    }

    public void hideUnavailable(boolean hide) {
        // A request already running makes further calls no-ops until its callback clears loading.
        if (isLoading())
            return;

        loading = true;
        notifyChanged();
        unlockInBkg(hide);

    }

    @Background
    protected void unlockInBkg(boolean hide) {
        try {
            client.getApi().setHideUnavailable(hide, "");
            onSuccess(hide);
        } catch (ApiException e) {
            onError(e);
        }
    }

    @UiThread
    protected void onError(ApiException e) {
        // The stored state is left unchanged on failure and no error is shown.
        loading = false;
        notifyChanged();
    }

    @UiThread
    protected void onSuccess(boolean hide) {
        loading = false;
        updateState(hide);

        notifyChanged();
    }

    public class Changed {

    }

    @SupposeUiThread
    protected void notifyChanged() {
        bus.post(new Changed());
    }

    /**
     * Holds the last value confirmed by the server or read from the subscriber details; it starts
     * false.
     */
    private boolean hideUnavailable;

    public boolean isHideUnavailable() {
        return hideUnavailable;
    }

    @Subscribe
    public void onEvent(SubscriberDetailManager.Changed event) {
        // Events posted before details exist are ignored, so the state is not reset to a default.
        if (subscriberDetailManager.hasDetails()) {
            updateState(subscriberDetailManager.getSubscriberDetail().isHideUnavailable());
        }
    }

    private void updateState(boolean newState) {
        // Example: stored false, new true gives changed true, so HideStateChanged is posted. A new
        // value of false with false stored still reloads the provider but posts nothing.
        boolean changed = newState != this.hideUnavailable;
        this.hideUnavailable = newState;
        provider.reload();
        if (changed)
            bus.post(new HideStateChanged(newState));
    }

    @Subscribe
    public void onEvent(LoginManager.LoginStatusChanged e) {
        if (loginManager.isLoggedIn()) {
            // Only starts the detail load; the state updates later, when SubscriberDetailManager
            // posts Changed.
            subscriberDetailManager.load();
        }
    }

    public class HideStateChanged {
        private final boolean hide;

        public HideStateChanged(boolean hide) {
            this.hide = hide;
        }

        public boolean isHide() {
            return hide;
        }
    }

    public void reset() {

    }
}
