/*
 * Carries the per-playback settings, built once through Builder and then read by getters, with a
 * few setters for later changes. The constructor copies the builder's fields, and it also writes
 * checkRoot and hardwareDecoding into static fields, so these are shared by all instances and set
 * by the latest build or by overrideHardwareDecoding. copy makes a new instance by serializing to
 * JSON with Gson and reading it back, using adapters that write Uri values as strings.
 */
package pl.obvolor.player.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import pl.obvolor.player.models.VideoFile;

public class PlayOptions {
	private VideoFile videoFile;
	private boolean hasTimeshift;
	private long timeshiftDuration;
	private Long timeshiftStart;
	private boolean withStartWindow;
	/**
	 * maxBitrate, manifestMaxBitrate and the two buffer values are boxed so that null can mean not
	 * set; the builder leaves them null unless their with-method is called.
	 */
	private Long maxBitrate;
	private Long manifestMaxBitrate;
	/**
	 * Final and set only from the builder; with no setter, changing it needs a new build.
	 */
	private final boolean adaptiveSeek;
	private final boolean withTimberLog;

	private Integer minBufferMs;
	private Integer minRebufferMs;

	private String videoSessionId;
	private String[] localFileStorage;
	private String localContentId;
	/**
	 * Static, so it belongs to no single instance: the last constructed PlayOptions sets it, and
	 * Gson leaves it out of toJson and copy.
	 */
	private static boolean checkRoot;
	private static boolean hardwareDecoding;

	public String getAudioTrackCode() {
		return audioTrackCode;
	}

	public void setAudioTrackCode(String audioTrackCode) {
		this.audioTrackCode = audioTrackCode;
	}

	private String audioTrackCode;
	private boolean noAutoDecoderControl;

	public static boolean isHardwareDecoding() {
		return hardwareDecoding;
	}

	public static boolean isCheckRootEnabled() {
		return checkRoot;
	}

	public boolean isWithTimberLog() {
		return withTimberLog;
	}

	public boolean isAdaptiveSeek() {
		return adaptiveSeek;
	}

	public Long getMaxBitrate() {
		return maxBitrate;
	}

	public Integer getMinBufferMs() {
		return minBufferMs;
	}

	public Integer getMinRebufferMs() {
		return minRebufferMs;
	}

	public Long getManifestMaxBitrate() {
		return manifestMaxBitrate;
	}

	public String[] getLocalFileStorage() {
		return localFileStorage;
	}

	public String getLocalContentId() {
		return localContentId;
	}

	public boolean isNoAutoDecoderControl() {
		return noAutoDecoderControl;
	}

	public void setWithStartWindow(boolean withStartWindow) {
		this.withStartWindow = withStartWindow;
	}

	/**
	 * Unlike the builder's withTimeshiftStart, this leaves hasTimeshift unchanged.
	 */
	public void setTimeshiftStart(Long timeshiftStart) {
		this.timeshiftStart = timeshiftStart;
	}

	public boolean isWithStartWindow() {
		return withStartWindow;
	}

	/**
	 * Replaces the video file on this instance and returns it for chaining; the other options stay
	 * as they are.
	 */
	public PlayOptions withVideoFile(VideoFile videoFile) {
		this.videoFile = videoFile;
		return this;
	}

	public VideoFile getVideoFile() {
		return videoFile;
	}

	public boolean hasTimeshift() {
		return hasTimeshift;
	}

	/**
	 * Already in microseconds, converted by Builder.withTimeshiftDuration.
	 */
	public long getTimeshiftDurationUs() {
		return timeshiftDuration;
	}

	public Long getTimeshiftStart() {
		return timeshiftStart;
	}

	private PlayOptions(Builder builder) {
		videoFile = builder.videoFile;
		hasTimeshift = builder.hasTimeshift;
		timeshiftDuration = builder.timeshiftDuration;
		timeshiftStart = builder.timeshiftStart;
		withStartWindow = builder.withStartWindow;
		maxBitrate = builder.maxBitrate;
		manifestMaxBitrate = builder.manifestMaxBitrate;
		adaptiveSeek = builder.adaptiveSeek;
		videoSessionId = builder.videoSessionId;
		withTimberLog = builder.withTimberLog;
		// Assigns shared static state, so building a new PlayOptions changes these values for
		// every existing one too.
		checkRoot = builder.checkRoot;
		hardwareDecoding = builder.hardwareDecoding;
		minBufferMs = builder.minBufferMs;
		minRebufferMs = builder.minRebufferMs;
		localFileStorage = builder.localFileStorage;
		localContentId = builder.localContentId;
		audioTrackCode = builder.audioTrackCode;
		noAutoDecoderControl = builder.noAutoDecoderControl;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * False for both a null and an empty id.
	 */
	public boolean hasVideoSessionId() {
		return !TextUtils.isEmpty(videoSessionId);
	}

	public String getVideoSessionId() {
		return videoSessionId;
	}

	@Override
	public String toString() {
		// Prints only the video file, timeshift fields and session id; the other settings are left
		// out.
		return "PlayOptions{" +
				"videoFile=" + videoFile +
				", hasTimeshift=" + hasTimeshift +
				", timeshiftDuration=" + timeshiftDuration +
				", timeshiftStart=" + timeshiftStart +
				", videoSessionId=" + videoSessionId +
				'}';
	}

	/**
	 * Though called on an instance, it changes the static flag that isHardwareDecoding reads for
	 * all instances.
	 */
	public void overrideHardwareDecoding(boolean hardwareDecoding){
		PlayOptions.hardwareDecoding = hardwareDecoding;
	}

	/**
	 * Builder defaults: hardware decoding on, root check off, audio track code "POL", no
	 * timeshift; the nullable buffer and bitrate values stay null unless set.
	 */
	public static final class Builder {
		private boolean hasTimeshift = false;
		private long timeshiftDuration = 0;
		private Long timeshiftStart = null;
		private Long timeshiftStartDate = null;
		private VideoFile videoFile = null;
		private boolean withStartWindow = false;
		private Long maxBitrate = null;
		private boolean adaptiveSeek = false;
		private boolean withTimberLog = false;
		private String videoSessionId = null;

		private Integer minBufferMs;
		private Integer minRebufferMs;

		private boolean checkRoot = false;
		private boolean hardwareDecoding = true;

		private String[] localFileStorage;
		private String localContentId;

		private String audioTrackCode = "POL";

		private boolean noAutoDecoderControl;

		private Long manifestMaxBitrate;

		private Builder() {
		}

		public Builder withAudioTrackCode(String audioTrackCode) {
			this.audioTrackCode = audioTrackCode;
			return this;
		}

		public Builder withLocalFileStorage(String[] localFileStorage) {
			this.localFileStorage = localFileStorage;
			return this;
		}

		public Builder withLocalContentId(String localContentId) {
			this.localContentId = localContentId;
			return this;
		}

		public Builder withRootCheck(boolean checkRoot) {
			this.checkRoot = checkRoot;
			return this;
		}

		public Builder withHardwareDecoding(boolean hardwareDecoding) {
			this.hardwareDecoding = hardwareDecoding;
			return this;
		}

		public Builder withMinBufferMs(Integer minBufferMs) {
			this.minBufferMs = minBufferMs;
			return this;
		}

		public Builder withMinRebufferMs(Integer minRebufferMs) {
			this.minRebufferMs = minRebufferMs;
			return this;
		}

		public Builder withTimberLog(boolean withTimberLog) {
			this.withTimberLog = withTimberLog;
			return this;
		}

		public Builder withAdaptiveSeek(boolean adaptiveSeek) {
			this.adaptiveSeek = adaptiveSeek;
			return this;
		}

		public Builder withMaxBitrate(Long maxBitrate) {
			this.maxBitrate = maxBitrate;
			return this;
		}

		public Builder withManifestMaxBitrate(Long manifestMaxBitrate) {
			this.manifestMaxBitrate = manifestMaxBitrate;
			return this;
		}

		public Builder withStartWindow(boolean withStartWindow) {
			this.withStartWindow = withStartWindow;
			return this;
		}

		public Builder withHasTimeshift(boolean hasTimeshift) {
			this.hasTimeshift = hasTimeshift;
			return this;
		}

		public Builder withVideoSessionId(String videoSessionId) {
			this.videoSessionId = videoSessionId;
			return this;
		}

		public Builder withTimeshiftStart(Long timeshiftStart) {
			this.timeshiftStart = timeshiftStart;
			// A non-null start turns timeshift on, while null leaves hasTimeshift as it was, so
			// this call cannot turn timeshift off.
			if (timeshiftStart != null) {
				this.hasTimeshift = true;
			}
			return this;
		}

		public Builder withTimeshiftStartDate(Long timeshiftStartDate) {
			this.timeshiftStartDate = timeshiftStartDate;
			return this;
		}

		public Builder withTimeshiftDuration(long timeshiftDuration, TimeUnit timeUnit) {
			// Stored in microseconds whatever the unit given, so 2 HOURS becomes 7,200,000,000.
			this.timeshiftDuration = timeUnit.toMicros(timeshiftDuration);
			return this;
		}

		public PlayOptions build() {
			return new PlayOptions(this);
		}

		public Builder withVideoFile(VideoFile videoFile) {
			this.videoFile = videoFile;
			return this;
		}

		public Builder withNoAutoDecoderControl(boolean noAutoDecoderControl) {
			this.noAutoDecoderControl = noAutoDecoderControl;
			return this;
		}
	}

	public PlayOptions copy() {
		// Gson fills the fields of the copy, final ones included, without running the private
		// constructor, and it skips static fields, so the copy shares checkRoot and
		// hardwareDecoding with every other instance.
		return PlayOptions.fromJson(toJson());
	}

	private static Gson getGson(){
		// A new Gson is built on each call; the Uri adapters write any Uri in the object graph as
		// its string form and read it back through Uri.parse.
		return new GsonBuilder()
				.registerTypeAdapter(Uri.class, new UriSerializer())
				.registerTypeAdapter(Uri.class, new UriDeserializer())
				.create();
	}

	public String toJson() {
		return getGson().toJson(this);
	}

	public static PlayOptions fromJson(String fromJson) {
		return getGson().fromJson(fromJson, PlayOptions.class);
	}

	static class UriDeserializer implements JsonDeserializer<Uri> {
		@Override
		public Uri deserialize(final JsonElement json, final Type typeOfT,
							   final JsonDeserializationContext context) throws JsonParseException {
			return Uri.parse(json.getAsString());
		}
	}

	static class UriSerializer implements JsonSerializer<Uri> {
		@Override
		public JsonElement serialize(final Uri src, final Type typeOfSrc, final JsonSerializationContext context) {
			return new JsonPrimitive(src.toString());
		}
	}
}
