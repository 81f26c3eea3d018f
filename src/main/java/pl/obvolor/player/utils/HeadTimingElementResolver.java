/*
 * Resolves a DASH UTC timing element of the HTTP HEAD scheme into an offset between server time
 * and SystemClock.elapsedRealtime. resolveTimingElement creates a one-shot instance, and resolve
 * checks the scheme, then either reports an error at once or starts a Loader whose loadable parses
 * with HeadParser. The Loader then calls onLoadCompleted, onLoadError or onLoadCanceled, and each
 * of these releases the loader before passing the outcome to the UtcTimingCallback.
 */
package pl.obvolor.player.utils;

import android.os.SystemClock;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.dash.mpd.UtcTimingElement;
import com.google.android.exoplayer.dash.mpd.UtcTimingElementResolver;
import com.google.android.exoplayer.upstream.Loader;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.upstream.UriLoadable;
import com.google.android.exoplayer.util.Assertions;
import com.google.android.exoplayer.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;

import okhttp3.Request;
import okhttp3.Response;

public final class HeadTimingElementResolver implements Loader.Callback {
	private final UriDataSource uriDataSource;

	private Loader singleUseLoader;
	private UriLoadable<Long> singleUseLoadable;

	private final UtcTimingElement timingElement;
	private final UtcTimingElementResolver.UtcTimingCallback callback;

	/**
	 * Resolves a {@link UtcTimingElement} by loading data from its source.
	 *
	 * @param uriDataSource
	 *            A {@link UriDataSource} to be used to resolve the timestamp.
	 * @param timingElement
	 *            The element to resolve.
	 * @param elapsedRealtimeOffsetMs
	 *            - not used
	 * @param callback
	 *            The callback to invoke when the timestamp is resolved, or resolution fails.
	 */
	public static void resolveTimingElement(
			UriDataSource uriDataSource, UtcTimingElement timingElement,
			long elapsedRealtimeOffsetMs, UtcTimingElementResolver.UtcTimingCallback callback) {
		(new HeadTimingElementResolver(uriDataSource, timingElement, callback)).resolve();
	}

	private HeadTimingElementResolver(UriDataSource uriDataSource, UtcTimingElement timingElement,
								  UtcTimingElementResolver.UtcTimingCallback callback) {
		this.uriDataSource = uriDataSource;
		this.timingElement = Assertions.checkNotNull(timingElement);
		this.callback = Assertions.checkNotNull(callback);
	}

	private void resolve() {
		// Only this scheme is handled; any other scheme goes to onTimestampError without a network
		// request.
		if (Util.areEqual(timingElement.schemeIdUri, "urn:mpeg:dash:utc:http-head:2014")) {
			resolveHttp(new HeadParser());
		} else {
			callback.onTimestampError(timingElement,
					new IOException("Unsupported utc timing scheme"));
		}
	}

	private void resolveHttp(UriLoadable.Parser<Long> parser) {
		singleUseLoader = new Loader("utctiming");
		singleUseLoadable = new UriLoadable<Long>(timingElement.value, uriDataSource, parser);
		singleUseLoader.startLoading(singleUseLoadable, this);
	}

	@Override
	public void onLoadCanceled(Loader.Loadable loadable) {
		// Cancellation is reported as an error with a CancellationException cause, so the callback
		// still learns how the load ended.
		onLoadError(loadable, new IOException("Load cancelled",
				new CancellationException()));
	}

	@Override
	public void onLoadCompleted(Loader.Loadable loadable) {
		releaseLoader();
		// Server time minus current elapsed realtime: a result of 90,000 ms at elapsedRealtime
		// 5,000 gives 85,000, so a later elapsedRealtime of 6,000 plus the offset estimates server
		// time 91,000.
		long elapsedRealtimeOffset = singleUseLoadable.getResult() - SystemClock.elapsedRealtime();

		callback.onTimestampResolved(timingElement, elapsedRealtimeOffset);
	}

	@Override
	public void onLoadError(Loader.Loadable loadable, IOException e) {
		releaseLoader();
		callback.onTimestampError(timingElement, e);
	}

	private void releaseLoader() {
		singleUseLoader.release();
	}

	private static class HeadParser implements UriLoadable.Parser<Long> {

		@Override
		public Long parse(String uri, InputStream iS) throws IOException {
			try {
				Request.Builder headRequestBuilder = new Request.Builder().head().url(uri);

				Response headResponse = ObvoLorMediaUrlResolver.client.newCall(headRequestBuilder.build()).execute();
				String dateFromServer = headResponse.header("Date");

				// Locale.US keeps English day and month names parseable whatever the device
				// locale; the pattern follows the HTTP date layout.
				SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				return sdf.parse(dateFromServer).getTime();
			} catch (Throwable throwable) {
				throw new ParserException(throwable);
			}
		}
	}
}
