/*
 * Uploads tracking event files stored in an app-private directory, using one background thread.
 * init creates the directory once and calls sendUnsentEvents, which lists the directory's files
 * and, when no worker is running, starts a minimum-priority thread that passes each file to
 * sendEvents. sendEvents joins the file's lines, hands the text to makeRequest and deletes the
 * file once the request returns without an exception. workersCounter is the shared state that
 * stops a second batch from starting while one runs, and the logging flag gates both Log.d output
 * and stack traces.
 */
package pl.obvolor.player.tracker;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class Tracker {
	private static final String TAG = "TrackerDb";
	private static File dataStore;
	private static boolean logging;
	static private AtomicInteger workersCounter = new AtomicInteger();

	public static void sendEvents(final File inputDataFile) {
		log("sending " + inputDataFile.getAbsolutePath() + "...");
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(inputDataFile);
			InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String receiveString;
			StringBuilder events = new StringBuilder();

			// Lines are appended with no separator, so the file's line breaks do not reach the
			// request.
			while ((receiveString = bufferedReader.readLine()) != null) {
				events.append(receiveString);
			}

			// Closed before the network call; the close in finally covers the paths that throw
			// before this point.
			close(fileInputStream);

			makeRequest(events.toString());

			// Reached only when makeRequest did not throw, and its boolean result is not checked,
			// so any HTTP status leads to deletion, while a read or network exception leaves the
			// file in the store.
			boolean deleted = inputDataFile.delete();
			log("deleting file: " + deleted);
		} catch (Exception e) {
			if (Tracker.isLogging())
				e.printStackTrace();
		} finally {
			close(fileInputStream);
		}
	}

	private static void close(final InputStream stream) {
		if (stream == null) return;
		try {
			stream.close();
		} catch (IOException e) {
			if (Tracker.isLogging())
				e.printStackTrace();
		}
	}

	private static boolean makeRequest(final String jsonEvents) throws IOException {
		log("request: " + jsonEvents);
		// The joined file text itself is parsed as the URL to open, and getResponseCode performs
		// the request.
		URL url = new URL(jsonEvents);
		HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
		log("response: " + httpURLConnection.getResponseCode());
		return (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK);
	}

	public static void log(final String msg) {
		if (Tracker.isLogging())
			Log.d(TAG, msg);
	}

	/**
	 * Gets tracker data directory.
	 * 
	 * @return <code>File</code> that contains path to tracker data store directory.
	 */
	public static File getDataStore() {
		return dataStore;
	}

	static synchronized int onWorkerStarted() {
		return workersCounter.incrementAndGet();
	}

	static synchronized int onWorkerFinished() {
		return workersCounter.decrementAndGet();
	}

	/**
	 * Creates the tracker data store directory and starts sending event files left in it.
	 */
	public static void init(final Context context) {
		if (dataStore != null) return; // tracker is already initialized
		dataStore = new File(context.getFilesDir(), "tracker_data_store");
		boolean created = dataStore.mkdirs();
		log("tracker data store: " + dataStore.getAbsolutePath() + ", exists:" + dataStore.exists() + ", created:" + created);

		log("about to send " + sendUnsentEvents() + " unsent event files");
	}

	private static synchronized int sendUnsentEvents() {
		// This method and both counter updates lock the Tracker class, so the check here and the
		// increment below act as one step; while a worker runs, no second batch starts and 0 is
		// returned.
		if (workersCounter.get() > 0) {
			return 0;
		}

		final File[] filesToGo = dataStore.listFiles();
		if (filesToGo != null && filesToGo.length != 0) {
			onWorkerStarted();

			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					log("sending " + filesToGo.length + " unsent event files");
					try {
						for (File file : filesToGo) {
							Tracker.sendEvents(file);
						}
					} finally {
						onWorkerFinished();
					}
				}
			});
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();

			return filesToGo.length;
		}
		return 0;
	}

	public static boolean isLogging() {
		return logging;
	}

	public static void setLogging(boolean logging) {
		Tracker.logging = logging;
	}

	public enum RendererType {
		DASH, SS, HLS
	}
}
