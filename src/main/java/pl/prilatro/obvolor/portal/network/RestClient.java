/*
 * Singleton that builds and owns the Retrofit ApiConnector used for backend calls, and builds the
 * stream playlist URLs by hand. createNewInstance runs once after injection and again on URL
 * change or session drop. It reads the API URL and token from preferences, builds a fresh OkHttp
 * client with its own cookie store, and wires in ApiErrorHandler, the Gson converter and a request
 * interceptor. The interceptor reads credentials, device info and token at request time, so a
 * later setAuthToken applies to the existing ApiConnector. The last Cookie header sent is kept in
 * a static field exposed by getCookie.
 */
package pl.prilatro.obvolor.portal.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jakewharton.retrofit.Ok3Client;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SupposeBackground;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.AppStateController;
import pl.prilatro.obvolor.portal.managers.LoginManager;
import pl.prilatro.obvolor.portal.managers.PreferencesManager_;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedInput;

@EBean(scope = EBean.Scope.Singleton)
public class RestClient {
    /**
     * Seconds, applied to connect, read and write alike.
     */
    private static final long TIMEOUT = 60L;
    public static final String PLATFORM = "ANDROID";
    public static final String USER_AGENT = "okhttp/2.7.2 Android";

    /**
     * Dates in JSON bodies are read and written with this pattern, which has no zone part.
     */
    private final Gson gson = new GsonBuilder()
        .setDateFormat("yyyy-MM-dd HH:mm:ss")
        .create();

    @Pref
    PreferencesManager_ preferencesManager;

    @RootContext
    protected Context context;

    @Bean
    LoginManager loginManager;

    @Bean
    AppStateController appStateController;

    @Bean
    Strings strings;

    @Bean
    ToastUtils toastUtils;

    OkHttpClient okHttpClient;

    private ApiConnector api;

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * Sent as the API-Authentication header only when non-empty; createNewInstance reloads it from
     * preferences.
     */
    private String authToken;

    private static final boolean PRETTY_LOGS = false;
    private String apiDeviceInfo;
    /**
     * Static, so it survives rebuilds until createNewInstance resets it to empty.
     */
    private static String cookie = "";

    public static String getCookie() {
        return cookie;
    }

    /**
     * Callers must be off the main thread, because every ApiConnector call blocks until the reply
     * arrives.
     */
    @SupposeBackground
    public ApiConnector getApi() {
        return api;
    }

    @AfterInject
    protected void setup() {
        createNewInstance();
    }

    /**
     * The new OkHttp client gets a new CookieManager, so cookies held by the previous client are
     * not carried into the new api.
     */
    public void createNewInstance() {
        cookie = "";
        RestAdapter.Builder builder = createRestAdapterBuilder();
        setAuthToken(preferencesManager.token().get());
        RestAdapter restAdapter = builder.build();

        api = restAdapter.create(ApiConnector.class);
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    private RestAdapter.Builder createRestAdapterBuilder() {
        // Builds agent;os;osVersion;maker; with any ';' inside a value turned into '_' so the
        // separators stay unambiguous; for example, agent a;b becomes a_b; as the first field.
        apiDeviceInfo = loginManager.getAgent().replace(";", "_") + ";";
        apiDeviceInfo += loginManager.getOs().replace(";", "_") + ";";
        apiDeviceInfo += loginManager.getOsVersion().replace(";", "_") + ";";
        apiDeviceInfo += loginManager.getMaker().replace(";", "_") + ";";

        // remembers the last cookie header sent with a request
        CookieManager cookieManager = new CookieManager() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders)
                throws IOException {
                Map<String, List<String>> map = super.get(uri, requestHeaders);

                // Only a non-empty Cookie header overwrites the stored value, so requests without
                // cookies leave the previous one in place.
                if (map.containsKey("Cookie") && map.get("Cookie").size() > 0) {
                    cookie = map.get("Cookie").get(0);
                }

                return map;
            }
        };
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        // retryOnConnectionFailure lets OkHttp retry on its own after a failed connection before
        // the error reaches ApiErrorHandler.
        OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .cookieJar(new JavaNetCookieJar(cookieManager))
            .build();

        return new RestAdapter.Builder()
            .setLogLevel(RestAdapter.LogLevel.NONE)
            .setEndpoint(getApiUrl())
            .setClient(new Ok3Client(client))
            .setErrorHandler(new ApiErrorHandler(context))
            .setRequestInterceptor(new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    // getCredentials is evaluated for each request, so it reflects the credentials
                    // stored in preferences at that moment.
                    if (!TextUtils.isEmpty(getCredentials())) {
                        request.addHeader("Authorization", getCredentials());
                    }
                    // Added to every call, including paths that already carry fixed query
                    // parameters.
                    request.addQueryParam("platform", PLATFORM);
                    if (!TextUtils.isEmpty(getApiDeviceInfo())) {
                        request.addHeader("API-DeviceInfo", getApiDeviceInfo());
                    }
                    if (!TextUtils.isEmpty(authToken)) {
                        request.addHeader("API-Authentication", authToken);
                    }
                    request.addHeader("User-Agent", USER_AGENT);
                }
            })
            .setConverter(new GsonConverter(gson) {
                @Override
                public Object fromBody(TypedInput body, Type type) throws ConversionException {
                    return super.fromBody(body, type);
                }
            });
    }

    /**
     * Encodes the stored credentials for HTTP Basic auth, and NO_WRAP keeps the value on one
     * header line; for example, user:pass becomes Basic dXNlcjpwYXNz. Returns null when no
     * credentials are set.
     */
    public String getCredentials() {
        if (TextUtils.isEmpty(getApiCredentials())) {
            return null;
        }

        return "Basic " + Base64.encodeToString(getApiCredentials().getBytes(), Base64.NO_WRAP);
    }

    public String getCredentialsNotEncoded() {
        return getApiCredentials();
    }

    /**
     * Preferences are written before createNewInstance so that the rebuild reads the new URL and
     * credentials, and app state is reset only after the new api exists.
     */
    public void setNewApiUrl(String apiUrl, String credentials) {
        preferencesManager.apiCredentials().put(credentials);
        preferencesManager.apiUrl().put(apiUrl);
        loginManager.forceLogoutDontNotify();
        createNewInstance();
        appStateController.reset();
    }

    /**
     * createNewInstance reloads the token from preferences, so it has to be nulled afterwards for
     * the drop to take effect; the stored preference is left unchanged.
     */
    public void dropSession() {
        createNewInstance();
        setAuthToken(null);
        toastUtils.displayShort("SESSION DROPPED!");
    }

    /**
     * Falls back to the bundled default only when no value is stored.
     */
    public String getApiCredentials() {
        return preferencesManager.apiCredentials().getOr(getDefaultApiCredentials());
    }

    /**
     * Ensures a trailing slash so that relative paths such as product/ in getPlaylistUrl join
     * correctly; a stored URL ending in api becomes api/.
     */
    public String getApiUrl() {
        String api = preferencesManager.apiUrl().getOr(getDefaultApiUrl());
        if (api.endsWith("/")) {
            return api;
        } else {
            return api + "/";
        }
    }

    public String getDefaultApiUrl() {
        return strings.get(R.string.default_api_url);
    }

    public String getDefaultApiCredentials() {
        return strings.get(R.string.api_credentials);
    }

    private String getApiDeviceInfo() {
        return apiDeviceInfo;
    }

    /**
     * Built outside Retrofit, so the platform value is written here rather than by the
     * interceptor; for example, type LIVE and product 7 with no session give the API URL followed
     * by product/7/playlist?type=LIVE&platform=ANDROID.
     */
    private String getPlaylistUrl(String type, int productId, String videoSessionId) {
        String url = getApiUrl() + "product/" + productId + "/playlist?type=" + type + "&platform=ANDROID";

        if (!TextUtils.isEmpty(videoSessionId)) {
            url += "&videoSessionId=" + videoSessionId;
        }

        return url;
    }

    /**
     * productId is unboxed, so it must not be null.
     */
    public String getRecordingPlaylistUrl(Integer productId, String videoSessionId) {
        return getPlaylistUrl("RECORDING", productId, videoSessionId);
    }

    public String getMoviePlaylistUrl(int productId, String videoSessionId) {
        return getPlaylistUrl("MOVIE", productId, videoSessionId);
    }

    public String getLivePlaylistUrl(int productId, String videoSessionId) {
        return getPlaylistUrl("LIVE", productId, videoSessionId);
    }

    public String getTrailerPlaylistUrl(int trailerId, String videoSessionId) {
        return getPlaylistUrl("TRAILER", trailerId, videoSessionId);
    }

    public String getCatchupPlaylistUrl(int trailerId, String videoSessionId) {
        return getPlaylistUrl("CATCHUP", trailerId, videoSessionId);
    }
}
