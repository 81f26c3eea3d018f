/*
 * Drives app startup from a splash state to an operational state. initializeIfNeeded starts a
 * background check that fetches API info (contact URL, server time, major version), then pings the
 * HTTP session and loads subscriber details. On the main thread, the results store limits and
 * subscriber, schedule the next ping, load FCM and switch to Operational after a minimum splash
 * time. A failed info call keeps Splash and reports a retryable error, and a newer major version
 * sets an error text. A failed ping or subscriber call still switches to Operational.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.contract.Protocol;
import pl.prilatro.obvolor.portal.models.ApiInfo;
import pl.prilatro.obvolor.portal.models.HttpSessionPingResponse;
import pl.prilatro.obvolor.portal.models.Limit;
import pl.prilatro.obvolor.portal.models.SubscriberDetail;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class AppStateController {
    /**
     * Minimum splash time in milliseconds, counted from createdAt.
     */
    private static final long SPLASH_TIMEOUT = 1500L;

    @Bean
    protected ErrorManager errorManager;
    @Bean
    protected EventBus bus;
    @Bean
    protected RestClient client;
    @Bean
    protected Strings strings;
    @Bean
    protected CurrentTimeProvider currentTimeProvider;
    @Bean
    protected HttpSessionKeeper httpSessionKeeper;
    @Bean
    protected LoginManager loginManager;
    @RootContext
    protected Context context;

    @Pref
    protected PreferencesManager_ preferencesManager;

    @Bean
    protected FcmManager fcmManager;

    enum State {
        Splash,
        Operational
    }

    private String contactUrl;
    /**
     * Only reset moves it back to Splash, and only setStateToOperational moves it forward.
     */
    private State state = State.Splash;
    /**
     * Stops initializeIfNeeded from starting a second check while one runs; each result handler
     * clears it.
     */
    private boolean loading;
    private String error;
    /**
     * Start time of the latest initialization, used to work out how much splash time is left.
     */
    private long createdAt;

    private final List<Limit> limits = Lists.newArrayList();

    public void reset() {
        state = State.Splash;
    }

    public boolean isSplash() {
        return state == State.Splash;
    }

    public boolean isOperational() {
        return state == State.Operational;
    }

    public void initializeIfNeeded() {
        initializeIfNeeded(false);
    }

    @SupposeUiThread
    public void initializeIfNeeded(boolean force) {
        // Evaluated as (isSplash && !loading) || force, so a forced call starts a new check even
        // while loading or when already Operational.
        if (isSplash() && !loading || force) {
            loading = true;
            error = null;
            createdAt = System.currentTimeMillis();
            checkApiVersion(force);
        }
    }

    public String getContactUrl() {
        return contactUrl;
    }

    @Background
    protected void checkApiVersion(boolean force) {
        try {
            ApiInfo apiInfo = client.getApi().getApiInfo();

            // Set from the background thread, before the version is checked.
            contactUrl = apiInfo.getContactUrl();

            // Server time is forwarded before the version check, so the time provider is updated
            // even when the version is rejected.
            updateServerTime(new Date(apiInfo.getServerTimestamp()));

            // Only the major number is compared: a server major above the supported one stops
            // startup, while an equal or lower one continues.
            if (apiInfo.getVersion().getMajor() > Protocol.SupportedApiVersionMajor) {
                onBadApiVersion();
                return;
            }
        } catch (ApiException e) {
            onApiVersionCheckFailed(e);
            return;
        }

        try {
            // Reached only after API info succeeds. Both calls share one try, so a failure in
            // either goes to onSessionExpiredOrOtherError.
            final HttpSessionPingResponse pingResponse = client.getApi().pingHttpSession("");
            final SubscriberDetail emails = client.getApi().getSubscriberDetail();
            postChangeToOperational(pingResponse, force, emails);
        } catch (ApiException e) {
            onSessionExpiredOrOtherError(e);
        }
    }

    @UiThread
    protected void updateServerTime(Date serverTime) {
        currentTimeProvider.updateServerTime(serverTime);
    }

    @UiThread
    protected void onApiVersionCheckFailed(ApiException e) {
        loading = false;
        // An Unauthorized result is reported as a new Server-type error with a 401 suffix in the
        // message, not as the original exception.
        if (e.getType() == ApiException.Type.Unauthorized) {
            ApiException authException = new ApiException(ApiException.Type.Server, new Exception());
            errorManager.onError(this, authException, "Nie udało się połączyć z serwerem (401)", new ErrorManager.ErrorRetry() {
                @Override
                public void retry() {
                    initializeIfNeeded();
                }
            });
        } else {
            errorManager.onError(this, e, "Nie udało się połączyć z serwerem", new ErrorManager.ErrorRetry() {
                @Override
                public void retry() {
                    initializeIfNeeded();
                }
            });
        }
        // The state stays Splash. The retry calls initializeIfNeeded, which passes its guard
        // because loading was cleared.
        notifyChanged();
    }

    @UiThread
    protected void onSessionExpiredOrOtherError(ApiException e) {
        loading = false;
        errorManager.onError(this, e, "Nie udało się połączyć z serwerem", new ErrorManager.ErrorRetry() {
            @Override
            public void retry() {
                initializeIfNeeded();
            }
        });
        // Unlike a failed API-info call, this path still moves to Operational, without limits,
        // subscriber or a ping schedule being set.
        setStateToOperational(false);
    }

    @UiThread
    protected void onBadApiVersion() {
        loading = false;
        // The error is set while the state stays Splash, so hasError becomes true and a later
        // initializeIfNeeded would try again.
        error = strings.get(R.string.unsupported_app_version);
        notifyChanged();
    }

    public List<Limit> getLimits() {
        return limits;
    }

    public boolean hasLimits() {
        return !limits.isEmpty();
    }

    public Limit getLimit() {
        // Returns the first limit, or null when the list is empty.
        return limits.isEmpty() ? null : limits.get(0);
    }

    /**
     * Copies the new values into the owned list, so getLimits keeps returning the same list
     * object.
     */
    public void setLimits(List<Limit> limits) {
        this.limits.clear();
        this.limits.addAll(limits);
    }

    @UiThread
    protected void postChangeToOperational(HttpSessionPingResponse pingResponse, final boolean force, SubscriberDetail emails) {
        setLimits(emails.getLimits());
        loginManager.setSubscriber(emails);
        httpSessionKeeper.scheduleNextPing(pingResponse);

        fcmManager.load();

        // keep the splash visible for at least SPLASH_TIMEOUT since initialization started
        final long splashTimeout = SPLASH_TIMEOUT - (System.currentTimeMillis() - createdAt);

        // Example: if createdAt is t=0 and results arrive at t=600, then 900 ms are left and the
        // switch is posted for 900 ms later. If results arrive at t=2000, the value is -500 and
        // the switch happens at once. A forced run never waits.
        if (splashTimeout > 0 && !force) {
            // new Handler() binds to the current thread's looper, and this method runs on the main
            // thread, so the delayed switch runs there too.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setStateToOperational(force);
                }
            }, splashTimeout);
        } else {
            setStateToOperational(force);
        }
    }

    private void setStateToOperational(boolean force) {
        log("set state to operational");
        // Called before the state flips, so listeners handling the events below see the result of
        // this call.
        loginManager.logoutIfNotFullySet();
        loading = false;
        state = State.Operational;
        notifyChanged();
        // FlowChanged follows Changed on every switch to Operational, including the session-error
        // path.
        bus.post(new FlowChanged());
    }

    private void log(String message) {
        Timber.i("APPSTC " + message);
    }

    public String getError() {
        return error;
    }

    public boolean hasError() {
        return !TextUtils.isEmpty(error);
    }

    private void notifyChanged() {
        bus.post(new Changed());
    }

    public class Changed {
    }

    public class FlowChanged {
    }
}
