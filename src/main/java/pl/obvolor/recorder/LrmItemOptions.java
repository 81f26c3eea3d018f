package pl.obvolor.recorder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Options for one recorder item. Instances are created only through builder() or buildUpon().
 * setLicenseTimeout is the only way to change an instance after it is built.
 */
public class LrmItemOptions {

	private String playlistUrl;
	private int bitrate;
	/**
	 * Nullable: null means no position was set. bitrate, being an int, always has a value.
	 */
	private Integer playlistPosition;
	private Map<String, String> requestHeaders;
	private String videoSessionId;
	private Long licenseTimeout;
	private List<String> audioIds;

	/**
	 * Minimum bitrate available in @link{LrmItemOptions.Builder#bitrate(int)}
	 * method
	 */
	public static final int BITRATE_MIN = 0;

	/**
	 * Maximum bitrate available in @link{LrmItemOptions.Builder#bitrate(int)}
	 * method
	 */
	public static final int BITRATE_MAX = 195225786;

	/**
	 * Typical bitrate typical used in smartphones. See
	 * {@link LrmItemOptions.Builder} for more details.
	 */
	public static final int BITRATE_TYPICAL_PHONE = 800;

	/**
	 * Typical bitrate typical used in tablets. See
	 * {@link LrmItemOptions.Builder} for more details.
	 */
	public static final int BITRATE_TYPICAL_TAB = 2000;

	/**
	 * Starts from an empty instance whose bitrate is BITRATE_TYPICAL_PHONE (800). A builder left
	 * untouched therefore yields bitrate 800 and null for every other field.
	 */
	public static Builder builder() {
		LrmItemOptions item = new LrmItemOptions();
		item.bitrate = BITRATE_TYPICAL_PHONE;
		return item.buildUpon();
	}

	private LrmItemOptions() {
	}

	/**
	 * Returns set videoSessionId adn null when not set.
	 * 
	 * @return Returns set videoSessionId adn null when not set.
	 */
	public String getVideoSessionId() {
		return videoSessionId;
	}

	/**
	 * Returns set playlistUrl adn null when not set.
	 * 
	 * @return returns set playlist url or null when not set.
	 */
	public String getPlaylistUrl() {
		return playlistUrl;
	}

	/**
	 * Returns playlistPosition or null when not set.
	 * 
	 * @return Returns playlistPosition or null when not set.
	 */
	public Integer getPlaylistPosition() {
		return playlistPosition;
	}

	/**
	 * Returns set bitrate.
	 * 
	 * @return Returns set bitrate.
	 */
	public int getBitrate() {
		return bitrate;
	}

	/**
	 * Returns set request headers or null when not set.
	 * 
	 * @return Returns set request headers or null when not set.
	 */
	public Map<String, String> getRequestHeaders() {
		return requestHeaders;
	}

	/**
	 * Returns timeout for license renewal.
	 * 
	 * @return Timeout in milliseconds of license renewal;
	 */
	public Long getLicenseTimeout() {
		return licenseTimeout;
	}

	/**
	 * Returns last set of specified audio ids or null if
	 * undefined or non-existent.
	 *
	 * @return Returns last set of specified audio ids or null if
	 *         undefined or non-existent.
	 */
	public List<String> getAudioIds() {
		return audioIds;
	}

	/**
	 * Changes this instance in place. Builders already made from it with buildUpon() keep the old
	 * value.
	 */
	public void setLicenseTimeout(final Long licenseTimeout) {
		this.licenseTimeout = licenseTimeout;
	}

	/**
	 * Create a builder preinitialized with the values from this instance
	 * 
	 * @return a preinitialized Builder instance
	 */
	public Builder buildUpon() {
		Builder b = new Builder();
		b.bitrate = bitrate;
		b.playlistUrl = playlistUrl;
		b.playlistPosition = playlistPosition;
		// The headers are copied, so header changes made through the builder do not reach this
		// instance. A null map stays null.
		if (this.requestHeaders != null) {
			b.requestHeaders = new HashMap<String, String>(requestHeaders);
		}
		b.videoSessionId = videoSessionId;
		b.licenseTimeout = licenseTimeout;
		// The audio id list is shared, not copied. Changes to the list are seen by both this
		// instance and the builder.
		b.audioIds = audioIds;
		return b;
	}

	/**
	 * This is an inner, non-static class, so each Builder holds a reference to the LrmItemOptions
	 * it came from. This is why builder() first creates a throwaway instance.
	 */
	public class Builder {
		private String playlistUrl;
		private int bitrate;
		private Integer playlistPosition;
		private Map<String, String> requestHeaders;
		private String videoSessionId;
		private Long licenseTimeout;
		private List<String> audioIds;

		private Builder() {
		}

		/**
		 * Sets playlist url. Playlist URL is usually a concatenation of CDN,
		 * stream path and streamIdentifier.
		 * 
		 * @param url
		 *            Playlist URL.
		 * @return Returns same builder with set playlist URL.
		 */
		public Builder playlistUrl(final String url) {
			this.playlistUrl = url;
			return this;
		}

		/**
		 * Sets playlist item position. This stores an information about item
		 * position inside a playlist.
		 * 
		 * @param pos
		 *            Item position
		 * @return Returns same builder with set playlist position
		 */
		public Builder playlistPosition(final Integer pos) {
			this.playlistPosition = pos;
			return this;
		}

		/**
		 * Sets bitrate for manifest/stream.
		 * 
		 * @param bitrate
		 *            Bitrate of the stream.
		 * @return Returns same builder with set stream bitrate
		 * @see LrmItemOptions#BITRATE_MIN
		 * @see LrmItemOptions#BITRATE_MAX
		 * @see LrmItemOptions#BITRATE_TYPICAL_PHONE
		 * @see LrmItemOptions#BITRATE_TYPICAL_TAB
		 */
		public Builder bitrate(final int bitrate) {
			// There is no range check here. Values outside BITRATE_MIN..BITRATE_MAX, including
			// negative ones, are stored as given.
			this.bitrate = bitrate;
			return this;
		}

		/**
		 * Sets set of request headers. The map is copied; null clears them.
		 * 
		 * @param headers
		 *            Request headers.
		 * @return Returns same builder with set headers.
		 */
		public Builder requestHeaders(final Map<String, String> headers) {
			if (headers == null) {
				this.requestHeaders = null;
			} else {
				this.requestHeaders = new HashMap<String, String>(headers);
			}
			return this;
		}

		/**
		 * Sets videoSessionId.
		 * 
		 * @param id
		 *            VideoSession Id
		 * @return Returns same builder with set videoSessionId.
		 */
		public Builder videoSessionId(final String id) {
			this.videoSessionId = id;
			return this;
		}

		/**
		 * Sets specified preferred audio tracks.
		 *
		 * @param id
		 *            List of preferred audio track ids.
		 * @return Returns same builder with set audios.
		 */
		public Builder audioIds(final List<String> id) {
			// The list is stored by reference, so later changes by the caller show up in options
			// built from this builder.
			this.audioIds = id;
			return this;
		}

		/**
		 * Creates LrmItemOptions with given parameters
		 * 
		 * @return Returns LrmItemOptions object created with parameters set in
		 *         this Builder
		 */
		public LrmItemOptions build() {
			LrmItemOptions item = new LrmItemOptions();

			item.bitrate = bitrate;
			item.playlistUrl = playlistUrl;
			item.playlistPosition = playlistPosition;
			// The map is handed over without a copy. Calling build() twice on one builder gives
			// two options objects sharing the same header map.
			item.requestHeaders = requestHeaders;
			item.videoSessionId = videoSessionId;
			item.licenseTimeout = licenseTimeout;
			item.audioIds = audioIds;

			return item;
		}

		/**
		 * Sets license timeout.
		 *
		 * @param timeout
		 *            Timeout in milliseconds.
		 * @return Returns same builder with set timeout.
		 */
		public Builder licenseTimeout(final Long timeout) {
			this.licenseTimeout = timeout;
			return this;
		}
	}
}
