/*
 * Holds the recorder's setup: an Android Context, the storage directories, a debug flag and two
 * behaviour flags. builder(context) fills in defaults on a private instance and turns it into a
 * Builder through buildUpon(); build() then copies the Builder's fields into a new LrmOptions. The
 * storage array is passed by reference through every copy, so the instance and every Builder made
 * from it share one array.
 */
package pl.obvolor.recorder;

import android.content.Context;

import java.io.File;

public class LrmOptions {

	private File[] storage;
	private Context context;
	private boolean debug;
	private boolean dontRemoveOnUnrecoverableError;
	private boolean forceExternal;

	private static final String DEFAULT_DIR_NAME = "lrmStorage01";

	/**
	 * The context must be non-null, since its file directories are read here; forceExternal keeps
	 * its field default of false.
	 */
	public static Builder builder(final Context context) {
		LrmOptions opts = new LrmOptions();
		opts.context = context;
		opts.dontRemoveOnUnrecoverableError = false;
		// Default storage is two directories of the same name, tried in order: the app's external
		// files directory first, then one under internal files; the first entry can be null when
		// shared storage is unavailable.
		opts.storage = new File[] { context.getExternalFilesDir(DEFAULT_DIR_NAME), new File(context.getFilesDir(), DEFAULT_DIR_NAME) };
		opts.debug = false;
		return opts.buildUpon();
	}

	private LrmOptions() {
	}

	public Context getContext() {
		return context;
	}

	public boolean hasDebug() {
		return debug;
	}

	public File[] getStorage() {
		return storage;
	}

	public boolean getDontRemoveOnUnrecoverableError() {
		return dontRemoveOnUnrecoverableError;
	}

	public boolean getForceExternal() {
		return forceExternal;
	}

	/**
	 * Starts a Builder from this instance's values, so one option can be changed without
	 * re-entering the rest.
	 */
	public Builder buildUpon() {
		final Builder b = new Builder();
		b.storage = storage;
		b.context = context;
		b.dontRemoveOnUnrecoverableError = dontRemoveOnUnrecoverableError;
		b.debug = debug;
		b.forceExternal = forceExternal;
		return b;
	}

	/**
	 * As a non-static inner class with a private constructor, a Builder can only be made from an
	 * LrmOptions, either via builder() or buildUpon().
	 */
	public class Builder {
		private File[] storage;
		private Context context;
		private boolean debug;
		private boolean dontRemoveOnUnrecoverableError;
		private boolean forceExternal;

		private Builder() {
		}

		public Builder context(final Context context) {
			this.context = context;
			return this;
		}

		public Builder debug(final boolean hasDebug) {
			this.debug = hasDebug;
			return this;
		}

		/**
		 * The array is kept as given, not copied, so later edits to it show through in built
		 * options.
		 */
		public Builder storage(final File[] storage) {
			this.storage = storage;
			return this;
		}

		public Builder dontRemoveOnUnrecoverableError(final boolean dontRemoveOnUnrecoverableError) {
			this.dontRemoveOnUnrecoverableError = dontRemoveOnUnrecoverableError;
			return this;
		}

		public Builder forceExternal(final boolean forceExternal) {
			this.forceExternal = forceExternal;
			return this;
		}

		/**
		 * Each call returns a fresh instance, so one Builder can produce several option sets.
		 */
		public LrmOptions build() {
			LrmOptions opts = new LrmOptions();
			opts.storage = this.storage;
			opts.dontRemoveOnUnrecoverableError = this.dontRemoveOnUnrecoverableError;
			opts.context = this.context;
			opts.debug = this.debug;
			opts.forceExternal = this.forceExternal;
			return opts;
		}
	}
}
