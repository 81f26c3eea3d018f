/*
 * Immutable options for a licence renewal, assembled with a fluent Builder whose setters each
 * return the builder.
 */
package pl.obvolor.recorder;

/**
 * Options for renewing the licence of a recorded item. Instances are created through builder().
 */
public class DrmRequestOptions {

	private String contentId;
	private String videoSessionId;
	/**
	 * Nullable; DrmRequester passes it unchanged to the storing DRM callback.
	 */
	private Long licenseTimeout;

	public static Builder builder() {
		return new Builder();
	}

	private DrmRequestOptions() {
	}

	/**
	 * The licence server URL, or the content id the licence server knows the item by.
	 */
	public String getContentId() {
		return contentId;
	}

	public String getVideoSessionId() {
		return videoSessionId;
	}

	public Long getLicenseTimeout() {
		return licenseTimeout;
	}

	public static class Builder {
		/**
		 * Scratch instance that the setters write into; build copies it.
		 */
		private final DrmRequestOptions opts = new DrmRequestOptions();

		private Builder() {
		}

		public Builder contentId(final String contentId) {
			opts.contentId = contentId;
			return this;
		}

		public Builder videoSessionId(final String videoSessionId) {
			opts.videoSessionId = videoSessionId;
			return this;
		}

		public Builder licenseTimeout(final Long timeout) {
			opts.licenseTimeout = timeout;
			return this;
		}

		public DrmRequestOptions build() {
			// Returns a fresh copy, so setters called after build do not change options that were
			// already built.
			DrmRequestOptions built = new DrmRequestOptions();
			built.contentId = opts.contentId;
			built.videoSessionId = opts.videoSessionId;
			built.licenseTimeout = opts.licenseTimeout;
			return built;
		}
	}
}
