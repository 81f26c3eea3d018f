package pl.prilatro.obvolor.portal;

import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class App_ extends App {

	private static App INSTANCE_;

	/**
	 * Returns null before onCreate runs, unless setForTesting supplied an instance.
	 */
	public static App getInstance() {
		return INSTANCE_;
	}

	/**
	 * Pass application instance in order to override standard initialisation of beans.
	 *
	 * @param application the app instance that will be returned by calls to App_.getInstance()
	 */
	public static void setForTesting(final App application) {
		INSTANCE_ = application;
	}

	@Override
	public void onCreate() {
		// The instance and beans are set before App.onCreate runs, so they are available from that
		// point on.
		INSTANCE_ = this;
		init_();
		super.onCreate();
	}

	private void init_() {
		restClient = RestClient_.getInstance_(this);
		imageLoaderBridge = ImageLoaderBridge_.getInstance_(this);
		strings = Strings_.getInstance_(this);
		loginManager = LoginManager_.getInstance_(this);
	}

}
