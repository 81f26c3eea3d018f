/*
 * Fetches and caches player configurations per content id for live, catch-up and recording
 * playback, as one shared bean. load marks the id pending, posts StateChanged and starts the
 * request on a background thread. The reply returns on the UI thread: update stores the
 * configuration, and onError turns the server code into a message. onError also records
 * device-limit and parental-control errors per id and remembers that request for
 * reloadLastRequest. Bookmarks injected by callers override the configuration's own bookmark until
 * the next reply for that id.
 */
package pl.prilatro.obvolor.portal.managers;

import android.text.TextUtils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.PlayerConfiguration;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class PlayerConfigurationManager {

	/**
	 * The id and tag pair identifies the request, so listeners can filter with isEqual.
	 */
	public class StateChanged {

		private final int id;
		private final String tag;

		public StateChanged(int id, String tag) {
			this.id = id;
			this.tag = tag;
		}

		public int getId() {
			return id;
		}

		public String getTag() {
			return tag;
		}

		/**
		 * A null id never matches; tags match when both are null or equal. For example,
		 * StateChanged(5, null) matches (5, null) but not (5, "a").
		 */
		public boolean isEqual(Integer id, String tag) {

			if (id == null)
				return false;
			else if (this.id != id)
				return false;
			else if (tag == null && this.tag != null)
				return false;
			else if (tag != null && this.tag == null)
				return false;
			else if (tag == null && this.tag == null)
				return true;
			else if (tag.equals(this.tag))
				return true;
			else
				return false;

		}

	}

	/**
	 * notification is the server's display message, which may be empty.
	 */
	public class DeviceLimitExceeded {

		private final int liveId;
		protected final String notification;

		public DeviceLimitExceeded(int liveId, String notification) {
			this.liveId = liveId;
			this.notification = notification;
		}

		public int getLiveId() {
			return liveId;
		}

		public String getNotification() {
			return notification;
		}

	}

	public class ParentalControlLock {

		private final int liveId;

		public ParentalControlLock(int liveId) {
			this.liveId = liveId;
		}

		public int getLiveId() {
			return liveId;
		}

	}

	public static enum ErrorType {
		None,
		DeviceLimit,
		ParentalControl
	}


	@Bean
	EventBus bus;
	@Bean
	protected RestClient client;
	@Bean
	protected Strings strings;
	@Bean
	protected LoginManager loginManager;

	/**
	 * Per-id error kind, separate from the shared error text; a successful update leaves it
	 * untouched.
	 */
	protected final Map<Integer, ErrorType> errors = Maps.newHashMap();
	protected final Map<Integer, PlayerConfiguration> data = Maps.newHashMap();
	protected final Map<Integer, Integer> injectedBookmarks = Maps.newHashMap();

	/**
	 * Ids with a request in flight; this set is both the loading state and the guard against
	 * duplicate loads.
	 */
	protected Set<Integer> pendingOperations = Sets.newHashSet();

	/**
	 * These three are set only for device-limit and parental-control errors, and any reply clears
	 * idToReload.
	 */
	private Integer idToReload;

	private String typeToReload;

	private String tagToReload;

	/**
	 * One message shared by all ids; each new load clears it.
	 */
	private String error;

	public PlayerConfigurationManager() {
		super();
	}

	public void reloadLastRequest() {
		
		Timber.i("Reload conf " + idToReload + " " + typeToReload + " " + tagToReload);
				
		if(idToReload == null)
			return;
		
		// Removing the error first makes getError(id) return None while the repeat runs.
		errors.remove(idToReload);
		load(idToReload, typeToReload, tagToReload);
				
	}

	public void clearError() {
		error = null;
	}

	public void clearError(int id) {
		errors.remove(id);
	}

	public ErrorType getError(int id) {
		if (errors.containsKey(id))
			return errors.get(id);
		else
			return ErrorType.None;
	}

	public PlayerConfiguration getPlayerConfiguration(int id) {
		Timber.d("getPlayerConfiguration for " + id);
		return data.get(id);
	}

	public boolean isLoading(int id) {
		return pendingOperations.contains(id);
	}

	public void loadForRecording(int id) {
		load(id, "RECORDING", null);
	}

	/**
	 * Also true for an id that has only an injected bookmark, so get(id) may still return null.
	 */
	public boolean has(int id) {
		return data.containsKey(id) || injectedBookmarks.containsKey(id);
	}

	public PlayerConfiguration get(int id) {
		return data.get(id);
	}

	/**
	 * Example: after injectBookmark(7, 120), this returns 120 even if the cached configuration
	 * holds 300; after the next reply for id 7 it returns 300.
	 */
	public int getBookmark(int id) {
		if (injectedBookmarks.containsKey(id))
			return injectedBookmarks.get(id);
		else if (data.containsKey(id))
			return data.get(id).getBookmark();
		else
			return 0;
	}

	public void loadForLive(int id) {
		loadForLive(id, null);
	}

	private void load(int id, String type, String tag) {

		// A second load for an id in flight is dropped, not queued, even with a different type or
		// tag.
		if (isLoading(id))
			return;

		error = null;
		pendingOperations.add(id);
		notifyChanged(id, tag);

		loadInBkg(id, type, tag);
	}

	@Background
	protected void loadInBkg(int id, String type, String tag) {

		try {

			PlayerConfiguration pd = client.getApi().getPlayerConfiguration(id, type);
			update(id, tag, pd);

		} catch (ApiException e) {

			onError(id, type, tag, e);

		}
	}

	@UiThread
	protected void update(int id, String tag, PlayerConfiguration playerConfiguration) {

		// Replies for an id that is no longer pending are ignored.
		if (!isLoading(id))
			return;

		error = null;
		idToReload = null;

		pendingOperations.remove(id);
		// The injected bookmark is dropped so the fresh configuration's bookmark wins.
		injectedBookmarks.remove(id);

		Timber.d("update for " + id + " with " + playerConfiguration);
		playerConfiguration.setTag(tag);
		data.put(id, playerConfiguration);

		notifyChanged(id, tag);

	}

	@UiThread
	protected void onError(int id, String type, String tag, ApiException e) {

		if (!isLoading(id))
			return;

		// Cleared first; only the device-limit and parental-control branches set it again.
		idToReload = null;

		Timber.e("ERROR: " + e.getMessage());

		// A server display message takes precedence over every code below except the device-limit
		// and parental-control codes, and DeviceLimitExceeded carries that message as its
		// notification.
		if (!TextUtils.isEmpty(e.getDisplayMessage())
				&& !"device.limit.exceeded".equals(e.getMessage())
				&& !"live.epg.programme.is.blocked.by.parental.control".equals(e.getMessage())) {
			error = e.getDisplayMessage();
		} else if ("session.limit.exceeded".equals(e.getMessage())) {
			error = strings.get(R.string.error_session_limit_exceeded);
		} else if ("device.limit.exceeded".equals(e.getMessage())) {

			// the request is remembered so reloadLastRequest() can repeat it
			error = strings.get(R.string.error_device_limit_exceeded);
			errors.put(id, ErrorType.DeviceLimit);
			idToReload = id;
			typeToReload = type;
			tagToReload = tag;

			bus.post(new DeviceLimitExceeded(id, e.getDisplayMessage()));

		} else if ("live.epg.programme.is.blocked.by.parental.control".equals(e.getMessage())) {

			Timber.i("Parent lock process start");

			error = strings.get(R.string.error_parental_control);
			errors.put(id, ErrorType.ParentalControl);
			idToReload = id;
			typeToReload = type;
			tagToReload = tag;

			bus.post(new ParentalControlLock(id));

		} else if ("geoip.filter.failed".equals(e.getMessage())) {

			error = strings.get(R.string.error_geoip_filter);

		} else if ("item.unavailable.outside.the.operator.network"
				.equals(e.getMessage())) {

			error = strings.get(R.string.error_not_operator_network);

		} else if ("generic.error".equals(e.getMessage())) {

			error = strings.get(R.string.error_generic);

		} else if ("unsupported.client".equals(e.getMessage())) {

			error = strings.get(R.string.error_unsupported_client);

		} else if ("license.server.error".equals(e.getMessage())) {

			error = strings.get(R.string.error_drm);

		} else if ("live.epg.programme.is.not.available".equals(e.getMessage())) {
			error = strings.get(R.string.error_epg_prog_not_avail);
		} else if ("item.not.paid".equals(e.getMessage())) {
			error = strings.get(R.string.error_not_paid);
		} else if ("item.unavailable.outside.the.subscriber.local".equals(e.getMessage())) {
			error = strings.get(R.string.error_una_outside_sub_local);
		} else if ("live.is.not.available".equals(e.getMessage())) {
			error = strings.get(R.string.error_live_is_not_available);
		} else if ("device.not.exists".equals(e.getMessage())) {
			// Besides the message, this code also logs the user out through LoginManager.
			error = strings.get(R.string.channel_unavailable);
			logout();
		} else {
			error = strings.get(R.string.channel_unavailable);
		}

			Timber.e("onError: " +  e.getMessage() + ", text: " + error);

		// On any failure the cached configuration and injected bookmark are discarded, so has(id)
		// becomes false.
		pendingOperations.remove(id);
		injectedBookmarks.remove(id);
		data.remove(id);

		notifyChanged(id, tag);

	}

        private void logout() {
            loginManager.logout();
        }

	/**
	 * Holds until the next reply for this id, success or failure, removes it.
	 */
	public void injectBookmark(int id, int bookmark) {
		injectedBookmarks.put(id, bookmark);
	}

	public void loadForCatchup(int id, String tag) {
		load(id, "CATCHUP", tag);
	}

	public void loadForLive(int id, String tag) {
		load(id, "LIVE", tag);
	}

	protected void notifyChanged(int id, String tag) {
		bus.post(new StateChanged(id, tag));
	}

	public String getError() {
		return error;
	}

	public boolean hasError() {
		return !TextUtils.isEmpty(this.error);
	}

}
