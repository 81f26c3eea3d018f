/*
 * Keeps the user's sign-in state and agreement choices, storing the token, login, roles, user id,
 * phone number and setup flags in preferences and posting every change on the event bus. Login,
 * logout and agreement saving share one pattern: a public method checks the loading flag, sets it
 * and posts Changed; a background method calls the REST API; then a UI-thread callback updates
 * state and posts Changed again. LoginStatusChanged is posted as well when the session starts or
 * ends. setSubscriber copies a server subscriber record into preferences and into the in-memory
 * agreement list and checked-id set.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Agreement;
import pl.prilatro.obvolor.portal.models.AgreementsForm;
import pl.prilatro.obvolor.portal.models.LoginRequest;
import pl.prilatro.obvolor.portal.models.SubscriberDetail;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToStringHelper;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class LoginManager {
    @RootContext
    protected Context context;
    /**
     * Persistent store for the token, login, role set, user id, phone number and the
     * device/agreement flags; these values survive restarts, unlike the fields below.
     */
    @Pref
    protected PreferencesManager_ preferences;
    @Pref
    protected PreferencesManager_ preferencesManager;
    @Bean
    protected ToastUtils toastUtils;
    @Bean
    protected EventBus bus;
    @Bean
    protected RestClient client;
    @Bean
    protected Strings strings;
    @Bean
    protected ErrorManager errorManager;
    @Bean
    protected FcmManager fcmManager;
    @Bean
    protected AppStateController appStateController;

    /**
     * Set when a request starts and cleared in each UI-thread callback; while it is set, login
     * throws, and logout and saveAgreements return without doing anything.
     */
    protected boolean loading;
    /**
     * Server-side sign-in error text, shown through getError and hasError; loginError and
     * passwordError come only from local field validation.
     */
    private String error;
    private String loginError;
    private String passwordError;
    private String emailToUse;
    /**
     * Replaced as a whole by setSubscriber; getAgreement indexes into it in server order.
     */
    private final List<Agreement> agreements = Lists.newArrayList();
    /**
     * Ids of agreements the user has accepted, seeded from the server values in setSubscriber.
     * getCheckedAgreement returns this live set so callers can toggle ids, and saveAgreements
     * reads it.
     */
    protected final Set<Integer> checkedAgreement = Sets.newHashSet();
    private Integer productToReload;
    private boolean isProductToReloadMovie;

    /**
     * Session-only login flag used when remember-me is off and no token is stored; isLoggedIn
     * treats either the flag or a stored token as logged in.
     */
    boolean loggedIn;

    /**
     * Runs after injection and puts a token saved by an earlier remember-me login back into the
     * client, so requests after a restart stay authorised.
     */
    @AfterInject
    protected void setup() {
        if (preferences.token().exists()) {
            client.setAuthToken(preferences.token().get());
        }
    }

    public boolean isLoggedIn() {
        Timber.i("is logged in? token:" + preferences.token().exists() + " flag:" + loggedIn);
        return preferences.token().exists() || loggedIn;
    }

    public String getSavedLogin() {
        return preferences.login().get();
    }

    public String getPhoneNumber() {
        if (isLoggedIn()) {
            // Falls back to the saved login when the server sent no phone number.
            return preferences.phoneNumber().getOr(getSavedLogin());
        } else {
            return null;
        }
    }

    /**
     * Only one logout can run at a time; the server call happens in logoutImpl, and local
     * credentials are cleared whichever way it ends.
     */
    public void logout() {
        if (loading) {
            log("Already processing");
            return;
        }
        log("logout");
        loading = true;
        notifyChanged();
        logoutImpl();
    }

    public void makeAnimationsVisible() {
        preferences.wasTvOnlineHelpShown().put(false);
        preferences.wasChannelsHelpShown().put(false);
    }

    private void log(String message) {
        Timber.i("login: " + message);
    }

    protected void notifyLoginStatusChanged() {
        bus.post(new LoginStatusChanged());
    }

    /**
     * Local-only logout with no API call and no events. Unlike removeCredentials it also removes
     * the saved login, so the next sign-in sees no previous login and resets the help-animation
     * flags.
     */
    public void forceLogoutDontNotify() {
        setAuthToken(null);
        loggedIn = false;
        preferences.role().remove();
        preferences.login().remove();
    }

    /**
     * Returns early when nobody is logged in, so no events are posted for a session that does not
     * exist.
     */
    public void forceLogout() {
        if (!isLoggedIn()) {
            return;
        }
        forceLogoutDontNotify();
        notifyChanged();
        notifyLoginStatusChanged();
    }

    @Nullable
    public Integer getUserId() {
        if (preferences.userId().exists()) {
            return preferences.userId().get();
        } else {
            return null;
        }
    }

    public int countAgreements() {
        return agreements.size();
    }

    public Agreement getAgreement(int index) {
        return agreements.get(index);
    }

    public Set<Integer> getCheckedAgreement() {
        return checkedAgreement;
    }

    /**
     * login resets both flags to false before its request, and only setSubscriber sets them again.
     * A session whose sign-in did not complete that step, or whose app state has limits, is
     * therefore logged out here.
     */
    public void logoutIfNotFullySet() {
        if (!preferences.isDeviceCreated().get() || !preferences.allAgreementsAccepted().get() || appStateController.hasLimits()) {
            log("force logout");
            forceLogout();
        } else {
            log("dont force logout, device:" + preferences.isDeviceCreated().get() + ", agreement:" + preferences.allAgreementsAccepted().get());
        }
    }

    /**
     * Sends every known agreement, not just the changed ones, with each value taken from the
     * checked set. Example: agreements 1, 2 and 3 with {1, 3} checked are sent as 1=true, 2=false,
     * 3=true.
     */
    public void saveAgreements() {
        if (isLoading()) {
            return;
        }
        loading = true;
        notifyChanged();

        List<Agreement> agreements = Lists.newArrayList();
        for (Agreement agreement : this.agreements) {
            Agreement newAgreement = new Agreement();
            newAgreement.setId(agreement.getId());
            newAgreement.setValue(checkedAgreement.contains(agreement.getId()));
            agreements.add(newAgreement);
        }

        log("test: " + ToStringHelper.toJson(agreements));
        saveAgreementsBkg(new AgreementsForm(agreements.toArray(new Agreement[0]), true));
    }

    @Background
    protected void saveAgreementsBkg(AgreementsForm form) {
        try {
            client.getApi().updateAgreements(form);
            onAgreementsUpdated();
        } catch (ApiException e) {
            onAgreementsUpdateError(e);
        }
    }

    @UiThread
    protected void onAgreementsUpdateError(ApiException e) {
        loading = false;
        preferences.allAgreementsAccepted().put(false);
        // One specific server message key gets its own text; every other error falls back to
        // ErrorManager.
        if ("can.not.change.obligatory.agreement".equals(e.getMessage())) {
            toastUtils.displayLong(R.string.agreements_not_accepted);
        } else {
            toastUtils.displayLong(errorManager.getErrorText(e));
        }
        notifyChanged();
    }

    @UiThread
    protected void onAgreementsUpdated() {
        loading = false;
        preferences.allAgreementsAccepted().put(true);
        bus.post(new AgreementsUpdated());
        notifyChanged();
    }

    /**
     * Both outcomes clear local credentials, so the user ends up logged out locally even if the
     * server call fails.
     */
    @Background
    protected void logoutImpl() {
        try {
            client.getApi().logout(0);
            onLogoutSuccessful();
        } catch (ApiException e) {
            onLogoutError(e);
        }
    }

    @UiThread
    protected void onLogoutError(ApiException e) {
        log("logout failed");
        // The error path recreates the client instance, while the success path clears FCM state
        // instead.
        client.createNewInstance();
        removeCredentials();
        loading = false;
        notifyChanged();
        notifyLoginStatusChanged();
    }

    @UiThread
    protected void onLogoutSuccessful() {
        log("logout success");
        removeCredentials();
        loading = false;
        notifyChanged();
        notifyLoginStatusChanged();
        fcmManager.clear();
    }

    private void removeCredentials() {
        setAuthToken(null);
        loggedIn = false;
        error = null;
        preferences.role().remove();
    }

    public void clearError() {
        error = null;
    }

    public void setProductToReload(int productId, boolean isProductToReloadMovie) {
        productToReload = productId;
        this.isProductToReloadMovie = isProductToReloadMovie;
    }

    public class Changed {
    }

    public class AgreementsUpdated {
    }

    public class LoginStatusChanged {
    }

    private void notifyChanged() {
        bus.post(new Changed());
    }


    public boolean isLoading() {
        return loading;
    }

    /**
     * Checks both fields before returning, so both errors can be shown together. It does not clear
     * earlier errors; login clears them first.
     */
    private boolean validateEmailAndPassword(String login, String password) {
        boolean isValid = true;
        if (TextUtils.isEmpty(login)) {
            this.loginError = strings.get(R.string.login_is_required);
            isValid = false;
        }
        if (TextUtils.isEmpty(password)) {
            this.passwordError = strings.get(R.string.password_is_required);
            isValid = false;
        }
        return isValid;
    }

    /**
     * Throws when a request is already in progress, so callers must check isLoading first.
     * Validation failures post Changed with field errors and send no request.
     */
    public void login(String login, String password, boolean rememberMe) {
        if (isLoading()) {
            throw new RuntimeException("request already in progress");
        }
        clearErrorsNoUpdate();
        if (!validateEmailAndPassword(login, password)) {
            notifyChanged();
            return;
        }
        loading = true;
        loggedIn = false;
        notifyChanged();
        String maker = strings.toFirstLetterUpperCase(Build.MANUFACTURER);
        // Cleared before the request, so until onSignedIn calls setSubscriber the session counts
        // as not fully set up for logoutIfNotFullySet.
        preferences.isDeviceCreated().put(false);
        preferences.allAgreementsAccepted().put(false);
        loginImpl(LoginRequest.builder()
                .agent(formatModel(Build.MODEL, maker))
                .os("Android")
                .login(login)
                .password(password)
                .uid(AndroidUtils.getDeviceId(context))
                .maker(maker)
                .osVersion(Build.VERSION.RELEASE)
                .rememberMe(rememberMe)
                .build()
        );
    }

    /**
     * Strips the maker name from the model in its given, lower-case and upper-case forms, then
     * trims. Example: model "XYZ X1" with maker "Xyz" becomes " X1" and then "X1".
     */
    private String formatModel(String model, String maker) {
        return model.replace(maker, "").replace(maker.toLowerCase(), "").replace(maker.toUpperCase(), "").trim();
    }

    /**
     * Passes the request's login, password and remember-me flag on to onSignedIn so that the
     * UI-thread callback can store them.
     */
    @Background
    @SupposeUiThread
    protected void loginImpl(LoginRequest request) {
        try {
            onSignedIn(client.getApi().login(request), request.getLogin(), request.getPassword(), request.getRememberMe());
        } catch (ApiException e) {
            onSignInFailed(e);
        }
    }

    @UiThread
    protected void onFakeLogin() {
        loading = false;
        loggedIn = true;
        notifyChanged();
        notifyLoginStatusChanged();
    }

    public String getError() {
        return error;
    }

    public String getLoginError() {
        return loginError;
    }

    public String getPasswordError() {
        return passwordError;
    }

    public boolean hasError() {
        return !TextUtils.isEmpty(error);
    }

    /**
     * Picks the error text in order: the exception's display message, then a bad-credentials text
     * for the "not.authorized" message, then a text chosen by exception type.
     */
    @UiThread
    protected void onSignInFailed(ApiException e) {
        new ApiException(ApiException.Type.Unknown, e);
        if (!TextUtils.isEmpty(e.getDisplayMessage())) {
            error = e.getDisplayMessage();
        } else if ("not.authorized".equals(e.getMessage())) {
            error = strings.get(R.string.bad_credentials);
        } else {
            error = getErrorText(e);
        }
        loading = false;
        log("Error: " + error);
        notifyChanged();
    }

    public void clear() {
        clearErrorsNoUpdate();
        notifyChanged();
    }

    private void clearErrorsNoUpdate() {
        error = null;
        loginError = null;
        passwordError = null;
    }

    /**
     * An Unauthorized type maps to the bad-credentials text; every other type uses ErrorManager's
     * text.
     */
    private String getErrorText(ApiException e) {
        switch (e.getType()) {
            case Unauthorized:
                return strings.get(R.string.bad_credentials);
            default:
                return errorManager.getErrorText(e);
        }
    }

    /**
     * With remember-me the token is persisted and given to the client; without it only the session
     * flag is set, and no token is stored.
     */
    @UiThread
    protected void onSignedIn(SubscriberDetail loginResponse, String login, String password, boolean rememberMe) {
        if (rememberMe) {
            setAuthToken(loginResponse.getToken());
        } else {
            loggedIn = true;
        }
        loading = false;
        // Must run before the login is overwritten on the next line, because it compares the
        // previously saved login with the login the server returned.
        setAnimationsVisibleIfLoginChanged(getSavedLogin(), loginResponse.getLogin());
        preferences.login().put(login);
        setSubscriber(loginResponse);
        notifyChanged();
        notifyLoginStatusChanged();
        fcmManager.load();
    }

    /**
     * Overwrites the agreement list and rebuilds the checked set from it. Example: agreements
     * [1=true, 2=false] leave checkedAgreement as {1}.
     */
    public void setSubscriber(SubscriberDetail subscriber) {
        savePhoneNumber(subscriber.getMsisdn());
        preferences.allAgreementsAccepted().put(subscriber.areAllAgreementsAccepted());
        preferences.isDeviceCreated().put(subscriber.isDeviceCreated());
        appStateController.setLimits(subscriber.getLimits());

        agreements.clear();
        agreements.addAll(subscriber.getAgreements());

        checkedAgreement.clear();
        for (Agreement agreement : agreements) {
            if (agreement.isValue()) {
                checkedAgreement.add(agreement.getId());
            }
        }

        preferences.userId().put(subscriber.getId());
        saveRoles(subscriber.getRoleNames());
    }

    /**
     * With no saved login, or with a login that differs from the server's, both help flags are
     * reset so the help animations appear again.
     */
    private void setAnimationsVisibleIfLoginChanged(String last, String current) {
        if (last == null) {
            makeAnimationsVisible();
            return;
        }
        if (!last.equals(current)) {
            makeAnimationsVisible();
        }
    }

    private void savePhoneNumber(String phoneNumber) {
        preferences.phoneNumber().put(phoneNumber);
    }

    public void clearProductToReload() {
        productToReload = null;
    }

    private void saveRoles(List<String> roleNames) {
        preferences.role().put(Sets.newHashSet(roleNames));
    }

    /**
     * Returns false when logged out even if a role set is still stored; a missing role set is
     * treated as empty.
     */
    public boolean isTester() {
        if (!isLoggedIn()) {
            return false;
        }
        return preferences.role().getOr(Sets.<String>newHashSet()).contains("TESTER");
    }

    /**
     * A null or empty token removes the stored token, but the client still receives the value
     * unchanged.
     */
    private void setAuthToken(String token) {
        if (TextUtils.isEmpty(token)) {
            preferences.token().remove();
        } else {
            preferences.token().put(token);
        }
        client.setAuthToken(token);
    }

    public void useThisEmail(String emailToUse) {
        clearErrorsNoUpdate();
        this.emailToUse = emailToUse;
        notifyChanged();
    }

    public boolean hasEmailToUse() {
        return !TextUtils.isEmpty(emailToUse);
    }

    public String getEmailToUse() {
        return emailToUse;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getAgent() {
        return formatModel(Build.MODEL, getMaker());
    }

    public String getMaker() {
        return strings.toFirstLetterUpperCase(Build.MANUFACTURER);
    }

    public String getOs() {
        return "Android";
    }
}
