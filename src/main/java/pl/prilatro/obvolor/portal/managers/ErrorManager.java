/*
 * Turns ApiException values into text for the user and routes them. An Unauthorized error logs the
 * user out and posts a request for the login screen. Any other error is wrapped, with its text and
 * optional retry, in an ErrorHolder and passed to the single registered ErrorDispatcher. Until a
 * dispatcher is registered, the default one only logs the message. The shorter onError overloads
 * delegate to the four-argument one, passing null for the missing text and retry.
 */
package pl.prilatro.obvolor.portal.managers;

import android.text.TextUtils;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class ErrorManager {

    public interface ErrorDispatcher {
        void dispatchError(ErrorHolder errorHolder);
    }

    /**
     * Pairs the message to show with an optional retry action.
     */
    public class ErrorHolder {
        final String errorMessage;
        final ErrorRetry errorRetry;

        public ErrorHolder(String errorMessage, ErrorRetry errorRetry) {
            this.errorMessage = errorMessage;
            this.errorRetry = errorRetry;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        /**
         * Throws NullPointerException when no retry was given, so check canRetry first.
         */
        public void retry() {
            errorRetry.retry();
        }

        @Override
        public String toString() {
            return "api error: \"" + errorMessage + "\"";
        }

        public boolean canRetry() {
            return errorRetry != null;
        }
    }

    public static abstract class ErrorRetry {
        public abstract void retry();
    }

    /**
     * Kept in a field so unregister can restore it. It only logs and shows nothing to the user.
     */
    final ErrorDispatcher defaultErrorDispatcher = new ErrorDispatcher() {
        @Override
        public void dispatchError(ErrorHolder errorHolder) {
            Timber.e("DEF error dispatcher: " + errorHolder.errorMessage);
        }
    };
    /**
     * Only one dispatcher is held at a time, and register replaces the previous one.
     */
    private ErrorDispatcher errorDispatcher = defaultErrorDispatcher;

    @Bean
    Strings strings;
    @Bean
    EventBus bus;
    @Bean
    ToastUtils toastUtils;
    @Bean
    LoginManager loginManager;

    public String getErrorText(ApiException e) {
        return getErrorText(e, null);
    }

    /**
     * For example, a Server error whose message is not the known unavailable key, or any type not
     * listed, yields defaultErrorText, or the unknown-error string when that text is null or
     * empty.
     */
    public String getErrorText(ApiException e, String defaultErrorText) {
        switch (e.getType()) {
            case Unauthorized:
                return strings.get(R.string.unauthorized);
            case Network:
                return strings.get(R.string.network_error);
            case NoNetwork:
                return strings.get(R.string.no_network_error);
            case Server:
                final String msg = e.getMessage();
                // known server-side failure
                if ("backoffice.unavailable".equals(msg)) {
                    return strings.get(R.string.server_unavailable);
                }
                // no break here
                // continue to default
            default:
                return getDefaultErrorText(defaultErrorText);
        }
    }

    private String getDefaultErrorText(String defaultErrorText) {
        // TextUtils.isEmpty treats null and an empty string alike, so both fall back to the
        // generic message.
        if (TextUtils.isEmpty(defaultErrorText)) {
            return strings.get(R.string.unknown_error);
        }
        return defaultErrorText;
    }

    @SupposeUiThread
    public void onError(Object who, ApiException e, String defaultErrorText, ErrorRetry errorRetry) {
        String errorText = getErrorText(e, defaultErrorText);
        // Unauthorized skips the dispatcher, so the retry action is dropped and the text is not
        // shown through it.
        if (e.getType() == ApiException.Type.Unauthorized) {
            loginManager.forceLogout();
            bus.post(new MainActivity.ShowLoginScreen());
        } else {
            errorDispatcher.dispatchError(new ErrorHolder(errorText, errorRetry));
        }
    }

    @SupposeUiThread
    public void onError(Object who, ApiException e, String defaultErrorText) {
        onError(who, e, defaultErrorText, null);
    }

    /**
     * With no default text and no retry, the dispatcher gets the resolved message and an
     * ErrorHolder whose canRetry is false.
     */
    public void onError(Object who, ApiException e) {
        onError(who, e, null, null);
    }

    public void register(ErrorDispatcher errorDispatcher) {
        this.errorDispatcher = errorDispatcher;
    }

    public void unregister(ErrorDispatcher errorDispatcher) {
        this.errorDispatcher = defaultErrorDispatcher;
    }
}
