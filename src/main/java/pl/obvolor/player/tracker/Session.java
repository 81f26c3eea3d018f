/*
 * Collects playback events from the player and delivers them to a tracking endpoint on a
 * low-priority worker thread. Reports pass through addEvent, which coalesces them in lastEvent,
 * while a main-looper timer moves them into a blocking queue. After sending an init request, the
 * worker drains that queue into a payload and rewrites the full events request URL into a store
 * file after every change. It hands that file to Tracker.sendEvents when the payload fills, a
 * period passes or the worker ends. A Session must be constructed, then started with startSession,
 * which starts the worker, and stopped with finish.
 */
package pl.obvolor.player.tracker;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import pl.obvolor.player.models.AtdsPlaybackError;

public class Session implements Runnable, EventsTracker {

    private final String TAG = "TrackDbSession";
    private final String sessionId;
    private final String platform;
    private final String playerVersion;
    private final String os;
    private final String osVersion;
    private final String maker;
    private final String agent;
    private final String agentVersion;
    private final String endpointUrl;
    private final String customerId;
    private final String productId;
    private final String subscriberId;
    private final String deviceId;
    private final String rendererType;
    private final String terminal;
    private final Thread worker;
    private final File dataStore;
    private final Map<String, String> customData;
    private final BlockingQueue<Event> events = new LinkedBlockingQueue<>();
    private final String version = "V1";
    /**
     * Milliseconds slept after each failed init attempt; with five attempts, a failing init holds
     * the worker for about 30 seconds.
     */
    private long delayBetweenFailedRequests = 6000L;
    private long delayBetweenFinishedRequests = 1000L;
    /**
     * File that persist keeps overwriting with the current batch's request URL; it gets a new name
     * each time a batch is handed off.
     */
    private File currentStoreFile;
    /**
     * Consecutive failed attempts counted by request; only a success resets it.
     */
    private int failedRequestsCounter;
    private String url;
    private String mimeType;
    private String duration;
    private long sessionStartTime;
    /**
     * Volatile because finish sets it on the caller's thread while the worker reads it in
     * collectEvents.
     */
    private volatile boolean shouldStop;
    /**
     * Set by skipNext and cleared by the next addEvent.
     */
    boolean suspended;
    /**
     * Most recent event not yet queued; holding it back lets a burst of same-type reports collapse
     * into the last one.
     */
    private Event lastEvent = null;
    private boolean started;

    /**
     * Copies the configuration and names the first store file, but does not start the worker;
     * startSession does. The live-worker count from Tracker.onWorkerStarted is taken here, at
     * construction, while onWorkerFinished runs at the end of run.
     */
    public Session(TrackerConfig trackerConfig) {
        this.sessionId = trackerConfig.sessionId;
        this.platform = trackerConfig.platform;
        this.playerVersion = trackerConfig.playerVersion;
        this.os = trackerConfig.os;
        this.osVersion = trackerConfig.osVersion;
        this.maker = trackerConfig.maker;
        this.agent = trackerConfig.agent;
        this.agentVersion = trackerConfig.agentVersion;
        this.endpointUrl = trackerConfig.endpointUrl;
        this.customerId = Integer.toString(trackerConfig.customerId);
        this.productId = Integer.toString(trackerConfig.getProductId());
        this.subscriberId = trackerConfig.subscriberId;
        this.deviceId = trackerConfig.deviceId;
        // The renderer sent in the init request is always "EXO"; the renderer type given to
        // startSession only selects mimeType.
        this.rendererType = "EXO";
        this.terminal = trackerConfig.terminal != null ? trackerConfig.terminal.toString() : null;
        this.customData = trackerConfig.customData;
        this.dataStore = Tracker.getDataStore();

        setNetStoreFile();

        this.worker = new Thread(this, "tracker-worker-" + sessionId);
        this.worker.setPriority(Thread.MIN_PRIORITY);

        log("worker starting, live workers " + Tracker.onWorkerStarted());
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Call at most once, since a Thread can be started only once and a second call throws
     * IllegalThreadStateException. It throws before starting anything if Tracker gave no data
     * store or the type is not HLS, DASH or SS.
     */
    @Override
    public void startSession(Tracker.RendererType rendererType, String url, long durationInSeconds) {
        if (dataStore == null) {
            throw new RuntimeException("Data store not configured!");
        }

        this.url = url;
        switch (rendererType) {
            case HLS:
                mimeType = "HLS";
                break;
            case DASH:
                mimeType = "DASH";
                break;
            case SS:
                mimeType = "SS";
                break;
            default:
                throw new IllegalArgumentException("unknown rendered type: " + rendererType);
        }
        this.duration = Long.toString(durationInSeconds);

        // All later event offsets and sessionDuration values are seconds measured from this point.
        sessionStartTime = getCurrentTime();

        started = true;
        worker.start();
    }

    private boolean dontAcceptEvents() {
        return suspended || shouldStop;
    }

    /**
     * Names the file as sessionId, an underscore and a random int that may be negative, for
     * example "ab12_-734", so each batch gets its own file in the data store.
     */
    private void setNetStoreFile() {
        currentStoreFile = new File(dataStore, sessionId + "_" + new Random().nextInt());
    }

    /**
     * The worker checks the session marker, then must get the init request through before
     * collecting anything. If either step ends the worker early, queued events are never taken
     * from the queue.
     */
    @Override
    public void run() {
        try {
            log("init session...");
            if (wasSessionInitAndMarkIfNot(sessionId)) {
                log("session already created");
                return;
            }

            log("new session continue");

            if (!initSession()) {
                log("unable to init session, worker quits");
                return;
            }

            log("session (" + sessionId + ") ready, collecting events");
            collectEvents();

            log("no more events, session " + sessionId + " finished");
        } finally {
            log("worker finished, live workers " + Tracker.onWorkerFinished());
        }
    }

    /**
     * The marker directory sits in the data store's parent directory and is created on first use.
     */
    private File getMarkersDataStore() {
        File markers = new File(dataStore.getParentFile(), "tracker_marks");
        //noinspection ResultOfMethodCallIgnored
        markers.mkdirs();
        return markers;
    }

    /**
     * A marker file named by the session id records that the session was already initialised, so a
     * repeated id ends the new worker without a second init. With logging on, markers are neither
     * checked nor written.
     */
    private synchronized boolean wasSessionInitAndMarkIfNot(String sessionId) {
        if (Tracker.isLogging()) {
            return false;
        }

        File markers = getMarkersDataStore();
        final File currentMark = new File(markers, sessionId);
        if (currentMark.exists()) {
            return true;
        }

        File[] files = markers.listFiles();
        if (files != null && files.length > 0) {
            // Once more than 25 markers exist, all of them are deleted before the current one is
            // written.
            if (files.length > 25) {
                for (File file : files) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }

            log("markers found " + files.length);
        } else {
            log("no markers found");
        }

        // If the marker cannot be created the session still proceeds, and a later worker with the
        // same id would init again.
        try {
            currentMark.createNewFile();
        } catch (IOException e) {
            // ignore
        }

        return false;
    }

    private String generateSessionId() {
        String replace = UUID.randomUUID().toString().replace("-", "");
        if (replace.length() > Constants.SESSION_ID_MAX_LENGTH) {
            return replace.substring(0, Constants.SESSION_ID_MAX_LENGTH);
        }

        return replace;
    }

    /**
     * Whole seconds since the epoch; every offset the session sends has this resolution.
     */
    private long getCurrentTime() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Queues any pending event and sets shouldStop. The worker then exits at its next empty
     * 5-second poll. If the worker is still running 10 seconds later, the main-looper interrupt
     * ends a blocked poll, and collectEvents sends what is buffered in its finally block.
     */
    @Override
    public void finish() {
        log("session called to finish");
        pushLastEvent();
        shouldStop = true;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                log("calling interrupt");
                worker.interrupt();
            }
        }, 10000);
    }

    /**
     * Called from the main-looper sender and from finish; does nothing when no event is pending.
     */
    private void pushLastEvent() {
        if (lastEvent == null) {
            return;
        }

        events.add(lastEvent);
        lastEvent = null;
    }

    /**
     * After skipNext, the suspension consumes exactly one report: a CLOSED or ERROR is still
     * recorded, and anything else is dropped. Otherwise, a report of the same type as the pending
     * one replaces it, and a different type queues the pending one and becomes pending itself.
     * Example: PLAYING, PLAYING, PAUSED in quick succession queues only the second PLAYING and
     * leaves PAUSED pending.
     */
    private void addEvent(Event.Type type, Long trackOffset, Integer bitrate) {
        if (suspended) {
            suspended = false;
            switch (type) {
                case CLOSED:
                case ERROR:
                    // handling those events
                    break;
                default:
                    // ignoring event
                    return;
            }
        }

        Event event = new Event(type, getSessionOffset(), trackOffset, bitrate);

        if (lastEvent == null) {
            log("adding event to send later: " + event);
            lastEvent = event;
        } else if (lastEvent.getType() == event.getType()) {
            log("adding (override) event to send later: " + event);
            lastEvent = event;
        } else {
            log("adding event to send later and send current: " + event);
            events.add(lastEvent);
            lastEvent = event;
        }

        // Restarts the two-second timer on every report, so the last pending event is queued only
        // after two seconds without new reports.
        postSendEvent();
    }

    /**
     * Bound to the main looper, so the timed push of lastEvent runs on the main thread whichever
     * thread reported the event.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable sender = new Runnable() {
        @Override
        public void run() {
            pushLastEvent();
        }
    };

    /**
     * Removing the earlier post first keeps at most one scheduled push of sender.
     */
    private void postSendEvent() {
        handler.removeCallbacks(sender);
        handler.postDelayed(sender, 2000);
    }

    /**
     * Appends each event to sb and persists the whole payload at once, so the store file always
     * holds a complete request for the current batch. The batch is handed off when the next event
     * would exceed MAX_EVENTS_PAYLOAD_LENGTH or the period timeout has passed since the last
     * flush. After an idle period it is sent even when empty.
     */
    private void collectEvents() {
        final StringBuilder sb = new StringBuilder(Constants.MAX_EVENTS_PAYLOAD_LENGTH);
        boolean firstEvent = true;
        long lastFlush = System.currentTimeMillis();

        log("pooling events");
        try {
            while (true) {
                // The 5-second timeout lets the loop check the period and shouldStop while no
                // events arrive.
                Event event = events.poll(5, TimeUnit.SECONDS);

                if (event == null) {
                    log("no events received");

                    // An empty buffer here still produces a request with no events parameter,
                    // which carries only the current sessionDuration.
                    if ((System.currentTimeMillis() - lastFlush) > getPeriodTimeout()) {
                        log("no events, sending empty event");
                        lastFlush = System.currentTimeMillis();
                        persist(sb.toString());
                        sendEvents();
                        sb.setLength(0);
                        firstEvent = true;
                    }

                    if (shouldStop) {
                        log("worker interrupted, stopping event processing");
                        break;
                    }
                } else {
                    final String rawEvent = event.toString();
                    log("processing raw event: " + rawEvent);
                    log("processing event: " + event.describe());

                    // The 1 counts the separator even for a batch's first event. Example: with
                    // 1020 characters buffered, a 10-character event gives 10 + 1 + 1020 = 1031 >
                    // 1024, so the 1020 are sent first and the event starts a new batch.
                    if (rawEvent.length() + 1 + sb.length() > Constants.MAX_EVENTS_PAYLOAD_LENGTH
                            || ((System.currentTimeMillis() - lastFlush) > getPeriodTimeout())) {
                        lastFlush = System.currentTimeMillis();
                        // Rewrites the file once more so its sessionDuration is current before the
                        // file is handed off.
                        persist(sb.toString());
                        sendEvents();
                        sb.setLength(0);
                        firstEvent = true;
                    }
                    if (firstEvent) {
                        firstEvent = false;
                    } else {
                        sb.append(Constants.EVENT_SEPARATOR);
                    }

                    sb.append(event.toString());
                    // Overwrites the store file with the batch so far, keeping the file on disk in
                    // step with sb.
                    persist(sb.toString());
                }
            }

        } catch (InterruptedException e) {
            // okay, need to quit
        } finally {
            // Runs on both the stop and the interrupt path; an empty buffer is not sent here.
            if (sb.length() > 0) {
                persist(sb.toString());
                sendEvents();
            }
        }
    }

    /**
     * Flush period in milliseconds: 15 seconds while logging, otherwise 120 seconds.
     */
    private long getPeriodTimeout() {
        return Tracker.isLogging() ? 15 * 1000 : 120 * 1000;
    }

    /**
     * Writes the full request URL, not only the events, to currentStoreFile, replacing what was
     * there. Failures are swallowed and only printed while logging.
     */
    private void persist(String payload) {
        String url = createRequest(payload);
        log("persist: " + url);

        if (TextUtils.isEmpty(url)) {
            return;
        }

        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(currentStoreFile);
            log("saving to " + currentStoreFile.getAbsolutePath());
            outputStream.write(url.getBytes("UTF8"));

        } catch (Exception e) {
            if (Tracker.isLogging()) {
                e.printStackTrace();
            }
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * A new file name is chosen right after the hand-off so the next persist cannot overwrite the
     * file given to Tracker.
     */
    private void sendEvents() {
        Tracker.sendEvents(currentStoreFile);
        setNetStoreFile();
    }

    /**
     * Builds the events URL from the endpoint with session id, format version, customer id and the
     * session's current age in seconds. The payload is appended after the encoded query, so its
     * commas and semicolons are not percent-encoded, giving an ending like
     * "&sessionDuration=30&events=0,12,40,;2,20,41,".
     */
    private String createRequest(String payloadEvents) {
        printBuffer();

        StringBuilder sb = new StringBuilder(1024);

        Uri.Builder builder = Uri.parse(endpointUrl + Constants.EVENTS_ENDPOINT_URL).buildUpon();
        builder.appendQueryParameter(Constants.SESSION_ID, sessionId);

        // The device id is added only when endpointUrl is null.
        if (endpointUrl == null) {
            builder.appendQueryParameter(Constants.DEVICE_ID, deviceId);
        }

        builder.appendQueryParameter(Constants.VERSION, Constants.TRACKDB_VERSION);
        builder.appendQueryParameter(Constants.CUSTOMER_ID, customerId);
        builder.appendQueryParameter(Constants.SESSION_DURATION, Long.toString(getSessionOffset()));

        sb.append(builder.build().toString());

        if (!TextUtils.isEmpty(payloadEvents)) {
            sb.append("&" + Constants.EVENTS + "=");
            sb.append(payloadEvents);
        }

        return sb.toString();
    }

    /**
     * Sends one init request carrying the session identity, duration, stream URL and renderer
     * details. Optional values are added only when non-empty, and each customData entry becomes
     * its own query parameter. Returns whether the server answered 200 within the retry limit.
     */
    private boolean initSession() {
        StringBuilder sb = new StringBuilder(1024);
        Uri.Builder builder = Uri.parse(endpointUrl + Constants.INIT_ENDPOINT_URL).buildUpon();
        builder.appendQueryParameter(Constants.SESSION_ID, sessionId);
        builder.appendQueryParameter(Constants.DEVICE_ID, deviceId);
        builder.appendQueryParameter(Constants.CUSTOMER_ID, customerId);
        builder.appendQueryParameter(Constants.DURATION, duration);

        if (!TextUtils.isEmpty(subscriberId)) {
            builder.appendQueryParameter(Constants.SUBSCRIBER_ID, subscriberId);
        }

        if (!TextUtils.isEmpty(productId)) {
            builder.appendQueryParameter(Constants.PRODUCT_ID, productId);
        }

        if (customData != null) {
            for (String key: customData.keySet()) {
                builder.appendQueryParameter(key, customData.get(key));
            }
        }

        builder.appendQueryParameter(Constants.URL, url);
        builder.appendQueryParameter(Constants.RENDERER_TYPE, rendererType);

        if (!TextUtils.isEmpty(mimeType)) {
            builder.appendQueryParameter(Constants.MIME_TYPE, mimeType);
        }

        if (!TextUtils.isEmpty(platform)) {
            builder.appendQueryParameter(Constants.PLATFORM, platform);
        }

        if (!TextUtils.isEmpty(terminal)) {
            builder.appendQueryParameter(Constants.TERMINAL, terminal);
        }

        if (!TextUtils.isEmpty(playerVersion)) {
            builder.appendQueryParameter(Constants.PLAYER_VERSION, playerVersion);
        }

        if (!TextUtils.isEmpty(os)) {
            builder.appendQueryParameter(Constants.OS, os);
        }

        if (!TextUtils.isEmpty(osVersion)) {
            builder.appendQueryParameter(Constants.OS_VERSION, osVersion);
        }

        if (!TextUtils.isEmpty(maker)) {
            builder.appendQueryParameter(Constants.MAKER, maker);
        }

        if (!TextUtils.isEmpty(agent)) {
            builder.appendQueryParameter(Constants.AGENT, agent);
        }

        if (!TextUtils.isEmpty(agentVersion)) {
            builder.appendQueryParameter(Constants.AGENT_VERSION, agentVersion);
        }

        builder.appendQueryParameter(Constants.VERSION, Constants.TRACKDB_VERSION);

        sb.append(builder.build().toString());

        return request(sb.toString());
    }

    /**
     * An interrupt during this sleep is caught, so the retry loop goes on.
     */
    private void sleepAfterFailedRequest() {
        try {
            Thread.sleep(delayBetweenFailedRequests);
        } catch (InterruptedException e) {
            if (Tracker.isLogging()) {
                e.printStackTrace();
            }
        }
    }

    private void sleepAfterFinishedRequest() {
        try {
            Thread.sleep(delayBetweenFinishedRequests);
        } catch (InterruptedException e) {}
    }

    /**
     * Tries up to MAX_ATTEMPTS times, sleeping 6 seconds after each failure and 1 second after a
     * success. The counter is a field, so it carries across calls and only a success resets it.
     */
    private boolean request(String url) {
        while (failedRequestsCounter < Constants.MAX_ATTEMPTS) {
            if (requestImpl(url)) {
                failedRequestsCounter = 0;
                sleepAfterFinishedRequest();

                return true;
            }
            failedRequestsCounter++;
            sleepAfterFailedRequest();
        }
        return false;
    }

    /**
     * Opening the connection does not contact the server; getResponseCode sends the request, and
     * only 200 counts as success.
     */
    private boolean requestImpl(String url) {
        try {
            log("requesting (" + failedRequestsCounter + ")..." + url);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            log("response: " + connection.getResponseCode());

            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            if (Tracker.isLogging()) {
                e.printStackTrace();
            }
        }

        // in case of any problem quits
        return false;
    }

    /**
     * Logs a snapshot of the queue copied into a list, and only while logging.
     */
    private void printBuffer() {
        if (!Tracker.isLogging()) {
            return;
        }
        log("event queue:");
        int eventNumber = 0;
        for (Event event : new LinkedList<>(events)) {
            log(" event " + eventNumber++ + ": " + event.toString());
        }
    }

    private void log(String message) {
        if (!Tracker.isLogging()) {
            return;
        }

        Log.d(TAG + "-" + Thread.currentThread().getName(), message);
    }

    /**
     * Until startSession sets sessionStartTime it is 0, so this returns the full epoch seconds.
     */
    private long getSessionOffset() {
        return getCurrentTime() - sessionStartTime;
    }

    @Override
    public void pause(Long offset, Integer bitrate) {
        addEvent(Event.Type.PAUSED, offset, bitrate);
    }

    @Override
    public void playing(Long offset, Integer bitrate) {
        addEvent(Event.Type.PLAYING, offset, bitrate);
    }

    @Override
    public void seeking(Long offset, Integer bitrate) {
        addEvent(Event.Type.SEEKING, offset, bitrate);
    }

    @Override
    public void buffering(Long offset, Integer bitrate) {
        addEvent(Event.Type.BUFFERING, offset, bitrate);
    }

    @Override
    public void closed(Long offset, Integer bitrate) {
        addEvent(Event.Type.CLOSED, offset, bitrate);
    }

    /**
     * Not part of EventsTracker, so only callers holding a Session can report STOPPED.
     */
    public void stopped(Long offset, Integer bitrate) {
        addEvent(Event.Type.STOPPED, offset, bitrate);
    }

    @Override
    public void complete(Long offset, Integer bitrate) {
        addEvent(Event.Type.COMPLETE, offset, bitrate);
    }

    @Override
    public void trackChanged(Long offset, Integer bitrate) {
        addEvent(Event.Type.TRACK_CHANGED, offset, bitrate);
    }

    /**
     * The error's code travels in the event's bitrate field; a null error throws
     * NullPointerException here.
     */
    @Override
    public void error(Long offset, AtdsPlaybackError error) {
        addEvent(Event.Type.ERROR, offset, error.getCode());
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    /**
     * The suspension is checked and cleared by the next addEvent.
     */
    @Override
    public void skipNext() {
        suspended = true;
    }
}
