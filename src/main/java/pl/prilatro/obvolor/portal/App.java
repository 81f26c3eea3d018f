/*
 * Application entry point whose bean fields are filled by the App_ subclass before onCreate runs.
 * onCreate starts crash reporting (off in debug builds), sends unobserved Bolts task errors to
 * Crashlytics, starts the Facebook SDK and logs whether the device is rooted.
 */
package pl.prilatro.obvolor.portal;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import bolts.Task;
import bolts.UnobservedTaskException;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.services.common.CommonUtils;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EApplication;

import pl.prilatro.obvolor.portal.managers.LoginManager;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;
import pl.prilatro.obvolor.portal.utils.Strings;

import timber.log.Timber;

@EApplication
public class App extends Application {

	@Bean
	protected RestClient restClient;

	@Bean
	protected ImageLoaderBridge imageLoaderBridge;

	@Bean
	protected Strings strings;

	@Bean
	protected LoginManager loginManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// Answers stays on even when Crashlytics core is disabled for debug builds.
		Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(BuildConfig.DEBUG).build()).build(), new Answers());
		// Failed Bolts tasks whose error nobody read are reported here; Fabric must already be set
		// up.
		Task.setUnobservedExceptionHandler(new Task.UnobservedExceptionHandler() {
			@Override
			public void unobservedException(final Task<?> t, final UnobservedTaskException e) {
				Crashlytics.logException(e);
			}
		});
		// The SDK must be initialised before activateApp logs the app start.
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);
		FacebookSdk.setIsDebugEnabled(BuildConfig.DEBUG);
		log("ROOT?: " + CommonUtils.isRooted(this));
	}

	private void log(final String s) {
		Timber.i("APP: " + s);
	}

	public boolean isTablet() {
		// The value comes from resource qualifiers, so it follows the device configuration.
		return getResources().getBoolean(R.bool.is_tablet);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex is installed here so classes from extra dex files load before onCreate.
		MultiDex.install(this);
	}
}
