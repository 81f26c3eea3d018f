package pl.prilatro.obvolor.portal;

import android.content.Context;
import android.net.ConnectivityManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import pl.prilatro.obvolor.portal.managers.AppStateController;
import pl.prilatro.obvolor.portal.managers.AppStateController_;
import pl.prilatro.obvolor.portal.managers.ErrorManager_;
import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.managers.PreferencesManager_;
import pl.prilatro.obvolor.portal.models.Limit;
import pl.prilatro.obvolor.portal.models.LoginRequest;
import pl.prilatro.obvolor.portal.network.ApiErrorHandler;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountRulesTest extends AppTestBase {

    @Test
    public void flowAfterLoginIsAgreementsThenDeviceNameThenLimitsThenHome() {
        returningUser(101);
        startApp();
        waitForHomeAfterSplash();
        PreferencesManager_ prefs = new PreferencesManager_(activity);
        AppStateController state = AppStateController_.getInstance_(activity);
        Limit limit = new Gson().fromJson("{name: 'DEVICE_LIMIT_EXCEEDED', message: 'Limit'}", Limit.class);
        // agreements accepted, device named, limit present -> the screen shown
        Object[][] cases = {
                {false, true, true, "AgreementsFragment_"},
                {true, false, true, "AddDeviceFragment_"},
                {false, false, false, "AgreementsFragment_"},
                {true, true, true, "DeviceLoginLimitFragment_"},
                {true, false, false, "AddDeviceFragment_"},
                {true, true, false, "TvOnlineFragment_"},
        };
        for (Object[] c : cases) {
            prefs.allAgreementsAccepted().put((Boolean) c[0]);
            prefs.isDeviceCreated().put((Boolean) c[1]);
            state.setLimits((Boolean) c[2] ? Arrays.asList(limit) : Collections.<Limit>emptyList());
            EventBus_.getInstance_(activity).post(state.new FlowChanged());
            idle();
            assertNotNull(Arrays.toString(c), fragment((String) c[3]));
        }
        // a fresh check of the session (as at start-up) with a step undone signs out instead
        synchronized (server.state()) {
            server.state().accounts.get(101).agreements.put(1, false);
        }
        state.initializeIfNeeded(true);
        waitFor("login screen", () -> fragment("LoginFragment_") != null);
        assertFalse(LoginManager_.getInstance_(activity).isLoggedIn());
    }

    private ApiException call(Callable<?> apiCall) throws Exception {
        ApiException[] out = new ApiException[1];
        Thread t = new Thread(() -> {
            try {
                apiCall.call();
            } catch (ApiException e) {
                out[0] = e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        t.join(15000);
        return out[0];
    }

    private ApiException httpError(int status, String body) {
        Response r = new Response("http://x/", status, "", Collections.<Header>emptyList(),
                new TypedByteArray("application/json", body.getBytes(StandardCharsets.UTF_8)));
        return (ApiException) new ApiErrorHandler(activity).handleError(RetrofitError.httpError("http://x/", r, null, null));
    }

    private String text(ApiException e) {
        return ErrorManager_.getInstance_(activity).getErrorText(e);
    }

    @Test
    public void serverErrorsMapToTypesCodesAndTexts() throws Exception {
        startApp();
        RestClient_ client = RestClient_.getInstance_(activity);
        // 400 with a code and field codes: Server, codes lower-cased with dots
        ApiException e = call(() -> client.getApi().login(LoginRequest.builder().login("jan").password("zle").uid("u1").build()));
        assertEquals(ApiException.Type.Server, e.getType());
        assertEquals("not.authorized", e.getMessage());
        assertEquals(Collections.singleton("wrong.password"), e.getErrorsFor("password"));
        assertFalse(e.hasErrorsFor("login"));
        assertEquals("Wystąpił nieznany błąd", text(e));
        e = call(() -> client.getApi().login(LoginRequest.builder().uid("u1").build()));
        assertEquals("validation.error", e.getMessage());
        assertEquals(Collections.singleton("login.is.required"), e.getErrorsFor("login"));
        // 401: Unauthorized, the body left unread
        e = call(() -> client.getApi().getSubscriberDetail());
        assertEquals(ApiException.Type.Unauthorized, e.getType());
        assertNull(e.getMessage());
        assertEquals("Sesja wygasła, zaloguj się ponownie", text(e));
        // 404: NotFound
        client.setAuthToken(returningUser(101));
        e = call(() -> client.getApi().getLiveDetails(99));
        assertEquals(ApiException.Type.NotFound, e.getType());
        assertEquals("Wystąpił nieznany błąd", text(e));
        // 403 keeps the server's own message; 500 "backoffice unavailable" has its text; others are Unknown
        e = httpError(403, "{\"name\": \"ACCOUNT_BLOCKED\", \"message\": \"Konto zablokowane\"}");
        assertEquals(ApiException.Type.Unauthorized, e.getType());
        assertEquals("account.blocked", e.getMessage());
        assertEquals("Konto zablokowane", e.getDisplayMessage());
        assertEquals("Serwer jest niedostępny", text(httpError(500, "{\"code\": \"BACKOFFICE_UNAVAILABLE\"}")));
        assertEquals(ApiException.Type.Unknown, httpError(502, "").getType());
        // no server: Network, or NoNetwork when the device has no connection
        server.stop();
        e = call(() -> client.getApi().getApiInfo());
        assertEquals(ApiException.Type.Network, e.getType());
        assertEquals("Błąd sieci", text(e));
        assertFalse(e.hasErrorsFor("senderEmail"));
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        e = call(() -> client.getApi().getApiInfo());
        assertEquals(ApiException.Type.NoNetwork, e.getType());
        assertEquals("Brak połączenia z siecią", text(e));
    }

    @Test
    public void splashStaysWhenTheApiInfoCannotBeFetched() {
        server.stop();
        startApp();
        waitFor("network error", () -> visibleTexts(activity.getWindow().getDecorView()).contains("Spróbuj ponownie"));
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertNotNull(fragment("SplashFragment_"));
        assertNull(fragment("LoginFragment_"));
    }

    @Test
    public void splashRejectsANewerMajorApiVersion() {
        synchronized (server.state()) {
            server.state().seed.add("apiVersion", new JsonParser().parse("{major: 4, minor: 0, patch: 0}"));
        }
        startApp();
        waitFor("error dialog", () -> dialogText() != null);
        assertEquals("Ta wersja aplikacji nie jest już obsługiwana. Zaktualizuj aplikację.", dialogText());
        assertNotNull(fragment("SplashFragment_"));
        assertEquals(0, requests("PUT /subscriber/httpsession"));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // a newer minor version of the same major is accepted
        synchronized (server.state()) {
            server.state().seed.add("apiVersion", new JsonParser().parse("{major: 3, minor: 9, patch: 1}"));
        }
        AppStateController_.getInstance_(activity).reset();
        startApp();
        waitFor("login screen", () -> {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return fragment("LoginFragment_") != null;
        });
        assertEquals(1, requests("PUT /subscriber/httpsession"));
    }
}
