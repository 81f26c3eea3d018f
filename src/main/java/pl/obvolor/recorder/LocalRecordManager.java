/*
 * Coordinates local recording of streamed items: one shared instance derives each item's state
 * from files under the primary storage directory and from in-memory maps of running workers and
 * pending removals, and reports changes through an LrmCallback. init stores the options and scans
 * existing item directories in a background Task to fill cached progress and duration. Only after
 * that scan does the manager turn Operational; many public queries and commands throw until then.
 * start and resume create LocalRecController workers, which call back into onProgressChanged and
 * onQuit. Removal deletes directories off the main thread and posts its outcome back to the main
 * looper, where the maps and callback are updated.
 */
package pl.obvolor.recorder;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;

import com.google.android.exoplayer.ChunkNameUtil;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class LocalRecordManager {

    /**
     * Response header whose first value storeHeaders parses as a long and saves as the item's DRM
     * expiration.
     */
    static public String LICENSE_EXPIRATION_HEADER = "Expiration-Timestamp";
    /**
     * Created eagerly during class initialization; getInstance hands out this one object.
     */
    static private LocalRecordManager instance = new LocalRecordManager();

    /**
     * No-op callback until init replaces it, so notifications sent earlier go nowhere instead of
     * failing on null.
     */
    private LrmCallback lrmCallback = new DefaultLrmCallback();

    /**
     * Moves only forward: NotInit becomes Preparing when init is called, then Operational after
     * the background scan finishes.
     */
    public enum LrmState {
        NotInit,
        /** Checking local index. */
        Preparing,
        Operational
    }

    private LrmState state = LrmState.NotInit;

    /**
     * Cached progress and duration per content id, filled by the init scan and by start;
     * onProgressChanged and getItemProgress read entries from here, and pause and isDownloadingAny
     * iterate its keys.
     */
    final Map<String, LrmItemDetailedState> itemStates = new HashMap<String, LrmItemDetailedState>();

    protected Context context;

    private LrmOptions options;

    private LocalRecordManager() {
    }

    public LrmState getState() {
        return state;
    }

    /**
     * Continues an existing item by giving it a new worker; throws if a worker for that id is
     * already registered.
     */
    public void resumeItem(String contentId) {
        resumeRecording(contentId);
    }

    private void resumeRecording(String contentId) {
        if (hasWorker(contentId)) {
            throw new RuntimeException("already working on " + contentId);
        } else {
            LocalRecController worker = new LocalRecController(this);
            // The worker must be registered before notifying, because state is derived from
            // workers; the listener then sees Recording.
            workers.put(contentId, worker);
            notifyItemStateChanged(contentId);

            worker.start(contentId);
        }
    }

    /**
     * Called by the worker upon progress change.
     * Refreshes the cached progress and duration of the item and notifies the callback.
     *
     * @param contentId
     */
    void onProgressChanged(String contentId) {
        // Both values are recomputed from the chunk files on disk, so the getters can later answer
        // from the cache without touching storage.
        itemStates.get(contentId).setProgress(estimateItemProgress(contentId));
        itemStates.get(contentId).setDuration(getItemDurationInt(contentId));
        notifyItemProgressChanged(contentId);
    }

    private void notifyItemProgressChanged(String contentId) {
        lrmCallback.onItemProgressChanged(contentId);
    }

    private long getItemDurationInt(String contentId) {
        // Reads the duration from the item's files on every call, unlike getItemDuration, which
        // returns the cached value.
        return ChunkNameUtil.getDuration(getStorageDir(), contentId);
    }

    /**
     * Get cached item duration.
     *
     * @param contentId name of item
     * @return item duration, or 0 if unknown
     */
    public long getItemDuration(String contentId) {
        return itemStates.get(contentId).getDuration();
    }

    /**
     * If everything is OK, this method is quite efficient, because
     * the value is cached at {@link #onProgressChanged(String)}.
     *
     * @param contentId content id
     * @return progress from 0 to 1, or -1 if unknown
     */
    public float getItemProgress(String contentId) {

        float progress = -1;

        // The state comes from getItemState, so this throws before the manager is Operational;
        // only Partial and Recording read the cached value, which is still -1 if nothing has been
        // cached yet.
        switch (getItemState(contentId)) {
            case Complete:
                progress = 1;
                break;

            case Partial:
            case Recording:   // recording = partial
                progress = itemStates.get(contentId).getProgress();
                break;

            // this is the rest of the cases, but lets make it explicit
            case Removing:
            case NotFound:
                progress = -1;
                break;
        }

        return progress;
    }

    /**
     * Uses the same weighting as getTotalProgress, with the audio, video and duration values read
     * fresh from the item's files.
     */
    private float estimateItemProgress(String contentId) {
        long dur = ChunkNameUtil.getDuration(getStorageDir(), contentId);
        long audio = ChunkNameUtil.getAudioProgress(getStorageDir(), contentId);
        long video = ChunkNameUtil.getVideoProgress(getStorageDir(), contentId);
        return getTotalProgress(audio, video, dur);
    }

    /**
     * Returns the second configured storage when there are at least two, otherwise the first;
     * storage index 0 must always exist.
     */
    public File getExternalStorageDir() {
        if (options.getStorage().length > 1) {
            return options.getStorage()[1];
        } else {
            // no external space, default to internal
            return options.getStorage()[0];
        }
    }

    /**
     * Only the first value of the header is used, and the key must match exactly as the map stores
     * it. If the value is not a number, the stack trace is printed and any earlier expiration file
     * is left as it was; if the header is absent or has no values, the expiration file is deleted.
     */
    public void storeHeaders(String itemId, Map<String, List<String>> headers) {
        if (headers.containsKey(LICENSE_EXPIRATION_HEADER) &&
                !headers.get(LICENSE_EXPIRATION_HEADER).isEmpty()) {
            String expStr = headers.get(LICENSE_EXPIRATION_HEADER).get(0);
            try {
                long ts = Long.parseLong(expStr);
                ChunkNameUtil.setDrmExpiration(getStorageDir(), itemId, ts);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            ChunkNameUtil.getDrmExpirationFile(getStorageDir(), itemId).delete();
        }
    }

    /**
     * Reads the expiration stored by storeHeaders from the item's files under the primary storage.
     */
    public long getDrmExpirationTime(String itemId) {
        return ChunkNameUtil.getDrmExpiration(getStorageDir(), itemId);
    }

    /**
     * Uses options built from the context alone, with the builder's defaults.
     */
    public void init(Context ctx, final LrmCallback lrmCallback) {
        init(LrmOptions.builder(ctx).build(), lrmCallback);
    }

    /**
     * Initializes the manager and scans local storage in the background.
     */
    public void init(LrmOptions options, final LrmCallback lrmCallback) {

        // A second call throws even while the first scan is still running, since state has already
        // left NotInit.
        if (state != LrmState.NotInit) { // do not init twice
            throw new LrmException("init already already called");
        }
        this.options = options;
        this.context = options.getContext();
        this.lrmCallback = lrmCallback;

        // Listeners see Preparing before the scan starts and Operational when it finishes.
        state = LrmState.Preparing;
        notifyStateChanged();

        // The Task constructor calls execute at once, so the scan starts as soon as this anonymous
        // object is created.
        new Task() {

            /** Checking local index. */
            @Override
            protected void process() {
                log("preparing...");

                // The storage directory is listed again on every iteration, so index i comes from
                // a fresh listing each time. The internal state lookup is used because
                // getItemState would throw while the manager is still Preparing.
                for (int i = 0; i < countLocalVideos(); i++) {
                    String itemId = getContentIdAtStorageIndex(i);
                    RecState s = getItemStateInt(itemId);
                    log("  local video (" + i + "): " + itemId + " " + s);
                    if (s == RecState.Partial || s == RecState.Recording) {
                        log("     local video progress " + getPartialProgress(itemId));
                    }
                    // Every entry found in the storage directory gets a cached state, so later
                    // cache reads for scanned items find an entry.
                    LrmItemDetailedState detailedState = new LrmItemDetailedState();
                    itemStates.put(itemId, detailedState);
                    long dur = ChunkNameUtil.getDuration(getStorageDir(), itemId);
                    long audioProgress = ChunkNameUtil.getAudioProgress(getStorageDir(), itemId);
                    long videoProgress = ChunkNameUtil.getVideoProgress(getStorageDir(), itemId);

                    float progress = getTotalProgress(audioProgress, videoProgress, dur);

                    detailedState.setProgress(progress);
                    detailedState.setDuration(dur);

                }

                log("done");
            }

            @Override
            protected void onError() {
                // The exception is rethrown on the UI thread from onPostExecute, so onFinished
                // does not run and the state stays Preparing.
                throw new LrmException("unable to init", getException());
            }

            @Override
            protected void onFinished() {
                state = LrmState.Operational;
                notifyStateChanged();
            }
        };
    }

    private void notifyStateChanged() {
        lrmCallback.onStateChanged(state);
    }

    public static LocalRecordManager getInstance() {
        RecHelper.supposeUiThread();
        return instance;
    }

    /**
     * Called when the worker of an item has finished.
     * Items with a fatal error are removed unless the options say otherwise.
     */
    void onQuit(String contentId, LrmError err) {
        RecHelper.supposeUiThread();
        // The worker is unregistered first so that the state reported next is no longer Recording,
        // and so that removeItem below does not reject the item as still recording.
        workers.remove(contentId);
        notifyItemStateChanged(contentId);
        if (err != null) {
            lrmCallback.onItemError(contentId, err);
        }
        // A fatal error is marked by a file in the item's directory, not by the err argument; with
        // err null and that file present, the item is still removed.
        if (hasFatalError(contentId)) {
            log("item has fatal error");
            if (!options.getDontRemoveOnUnrecoverableError()) {
                removeItem(contentId);
            }
        } else {
            log("item has NO fatal error");
        }
    }

    /**
     * Used when the worker finished without reporting an error.
     */
    void onQuit(String contentId) {
        onQuit(contentId, null);
    }

    private boolean hasFatalError(String contentId) {
        return ChunkNameUtil.getFatalFile(getStorageDir(), contentId).exists();
    }

    /**
     * Created during static initialization of the singleton, so it is bound to the looper of the
     * thread that first loads this class; it drives the periodic info update and the bandwidth
     * events.
     */
    private final Handler handler = new Handler();

    /**
     * Each run prints the storage state in a background Task and, once that finishes, schedules
     * itself again two seconds later, so runs follow one another instead of overlapping.
     */
    final Runnable infoUpdater = new Runnable() {
        @Override
        public void run() {

            new Task() {

                @Override
                protected void process() {
                    printStorageState();
                }

                @Override
                protected void onFinished() {
                    startPeriodicInfoUpdate();
                }
            };
        }
    };

    /**
     * Items being removed in the background.
     */
    private final Set<String> pendingRemoves = new HashSet<String>();

    /**
     * At most one running LocalRecController per content id; a key being present is what makes
     * getItemStateInt report Recording.
     */
    private final Map<String, LocalRecController> workers =
            new HashMap<String, LocalRecController>();

    /**
     * Receives this manager and serves the DRM key requests made through restoreDrmKey.
     */
    final DrmRequester drmRequester = new DrmRequester(this);

    /**
     * Guards public commands and queries; throws LrmException while NotInit or Preparing.
     */
    private void validOperational() {
        if (state != LrmState.Operational) {
            throw new LrmException("LRM not ready yet");
        }
    }

    /**
     * Bandwidth samples are only logged; the bitrate is in bits per second, so dividing by 1000
     * and then by 8 logs kilobytes per second, e.g. 8,000,000 bits/s logs 1000.
     */
    private DefaultBandwidthMeter bandwidthMeter =
            new DefaultBandwidthMeter(handler, new BandwidthMeter.EventListener() {
                @Override
                public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
                    log("current band " + bitrate / 1000 / 8);
                }
            });

    /**
     * Logs only when debug is enabled in the options, so it relies on init having set the options.
     */
    protected void log(String msg) {
        if (isDebuggable()) {
            Log.i("LRM", msg);
        }
    }

    boolean isDebuggable() {
        return options.hasDebug();
    }

    /**
     * Removes the item's directories from all storages in the background.
     * The item must not be recording.
     * @param itemId
     */
    public void removeItem(final String itemId) {
        validOperational();
        RecState s = getItemState(itemId);
        // A second remove while the first is still running is ignored in release builds but throws
        // when debug is on.
        if (s == RecState.Removing) {
            log("already removing");
            if (isDebuggable()) {
                throw new RuntimeException("already removing " + itemId);
            }
            return; // this is a temporary state
        } else if (s == RecState.Recording) {
            // The caller must pause the item and wait for onQuit to unregister its worker before
            // removing it.
            throw new RuntimeException("still recording " + itemId + ", must stop first");
        }

        // Marking the id as pending makes getItemStateInt report Removing while the directory
        // still exists, and the listener learns this before the delete starts.
        pendingRemoves.add(itemId);
        notifyItemStateChanged(itemId);

        // Directory deletion runs off the main thread; removeInBkg posts the outcome back.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                removeInBkg(itemId, options.getStorage());
                return null;
            }

        }.execute();
    }

    /**
     * Deletes the item's base directory under every configured storage, in order; an IOException
     * ends the loop, so later storages may keep their copy. Either result is posted to the main
     * looper so that pendingRemoves and the callback are handled there.
     */
    protected void removeInBkg(final String itemId, File[] storage) {
        log("starting bkg remove " + itemId);
        try {
            for (File st : storage) {
                FileUtils.deleteDirectory(ChunkNameUtil.getBaseDir(st, itemId));
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onRemoveSuccess(itemId);
                }
            });

        } catch (IOException e) {
            if (isDebuggable()) {
                e.printStackTrace();
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onRemoveFailed(itemId);
                }
            });
        }
    }

    protected void onRemoveSuccess(String itemId) {
        RecHelper.supposeUiThread();
        log("dir removed: " + itemId);
        // With the directory gone the item now reads as NotFound; listeners get onItemRemoved
        // rather than a state change.
        pendingRemoves.remove(itemId);
        lrmCallback.onItemRemoved(itemId);
    }

    protected void onRemoveFailed(String itemId) {
        RecHelper.supposeUiThread();
        log("dir remove failed: " + itemId);
        // Dropping the pending mark lets the state fall back to whatever the remaining files show,
        // which the listener then receives.
        pendingRemoves.remove(itemId);
        notifyItemStateChanged(itemId);
    }


    /**
     * Only asks the worker to stop; the worker is unregistered later through onQuit, so the item
     * stays Recording until then.
     */
    public void pauseItem(String contentId) {
        if (getItemState(contentId) == RecState.Recording) {
            log("pause: calling " + contentId + " to stop");
            workers.get(contentId).stop();
        } else {
            log("pause: not recording this item (" + contentId + "), cant stop");
        }
    }

    private void startPeriodicInfoUpdate() {
        RecHelper.supposeUiThread();
        // Clearing a pending post first keeps at most one infoUpdater scheduled.
        stopPeriodicInfoUpdate();
        handler.postDelayed(infoUpdater, 2000);
    }

    public void stopPeriodicInfoUpdate() {
        handler.removeCallbacks(infoUpdater);
    }

    /**
     * Logs the index, size and name of each file in the item's directory, then the directory's
     * total size; a missing or empty directory logs a single line.
     */
    private void debugListContent(String itemId) {
        File dir = getContentDir(itemId);
        File[] fs = dir.listFiles();
        if (fs == null || fs.length == 0) {
            log(" directory is empty");
        } else {
            int i = 0;
            for (File f : fs) {
                log(" " + i + " " + f.length() + " " + f.getName());
                i++;
            }
            log("total size: " + FileUtils.sizeOfDirectoryAsBigInteger(dir));
        }
    }

    /**
     * Start recording a new item.
     *
     * @param args item options.
     */
    private void startRecording(final String contentId, final LrmItemOptions args) {
        log("starting " + contentId);

        if (hasWorker(contentId)) {
            throw new RuntimeException("already working on " + contentId);
        } else {
            LocalRecController worker = new LocalRecController(this);
            workers.put(contentId, worker);
            // the item's directory exists from the start, so the listener sees Recording
            getContentDir(contentId).mkdirs();
            notifyItemStateChanged(contentId);

            // The worker starts only after it is registered and the listener has been notified, so
            // its callbacks find the item already known.
            worker.start(contentId, args);
        }
    }

    /**
     * Item directories and flag files are located under getStorageDir, storage index 0.
     */
    File getContentDir(String itemId) {
        return ChunkNameUtil.getBaseDir(getStorageDir(), itemId);
    }

    File getCompleteFlagFile(String itemId) {
        return ChunkNameUtil.getCompleteFlagFile(getStorageDir(), itemId);
    }

    File getManifestFile(String itemId) {
        return ChunkNameUtil.getManifestFile(getStorageDir(), itemId);
    }

    File getDrmFile(String itemId) {
        return ChunkNameUtil.getDrmFile(getStorageDir(), itemId);
    }

    public RecState getItemState(String contentId) {
        validOperational();
        return getItemStateInt(contentId);
    }

    private RecState getItemStateInt(String contentId) {
        // Order matters: a missing directory wins over everything, a pending remove hides
        // Complete, and a worker counts only while no complete flag exists. For example, a
        // finished item being deleted reports Removing, and once its directory is gone, NotFound.
        if (!getContentDir(contentId).exists()) {
            return RecState.NotFound;
        } else if (pendingRemoves.contains(contentId)) {
            return RecState.Removing;
        } else if (getCompleteFlagFile(contentId).exists()) {
            return RecState.Complete;
        } else if (hasWorker(contentId)) {
            return RecState.Recording;
        } else {
            return RecState.Partial;
        }
    }

    private boolean hasWorker(String contentId) {
        return workers.containsKey(contentId);
    }

    /**
     * Number of items in the storage directory.
     */
    public int countLocalVideos() {
        // Counts every entry in the storage directory as one item; File.list returns null when the
        // directory is missing or unreadable, which counts as zero.
        String[] list = getStorageDir().list();
        return list == null ? 0 : list.length;
    }

    private void printStorageState() {
        log("local videos: " + countLocalVideos());
        // Runs inside the periodic background Task; like the init scan, it lists the directory
        // again for each index.
        for (int i = 0; i < countLocalVideos(); i++) {
            String itemId = getContentIdAtStorageIndex(i);
            RecState s = getItemState(itemId);
            log("  local video (" + i + "): " + itemId + " " + s);
            if (s == RecState.Partial || s == RecState.Recording) {
                log("     local video progress " + getPartialProgress(itemId));
            }
        }
    }

    private String formatProgress(long f, long d) {
        // f divided by 1000 and by d is the fraction done; multiplying by 1000, truncating to int
        // and dividing by 10 gives a percentage with one decimal, e.g. a fraction of 0.4567 prints
        // 45.6 %. A negative position or a non-positive duration prints una.
        return (f >= 0 && d > 0) ? (int) (f / 1000d / (double) d * 1000) / 10f + " %" : "una";
    }

    private String getPartialProgress(String item) {
        long dur = ChunkNameUtil.getDuration(getStorageDir(), item);
        long audio = ChunkNameUtil.getAudioProgress(getStorageDir(), item);
        long video = ChunkNameUtil.getVideoProgress(getStorageDir(), item);

        return "audio " + formatProgress(audio, dur) + ", "
                + "video " + formatProgress(video, dur) + ", "
                + "total " + 100 * getTotalProgress(audio, video, dur);
    }

    /**
     * Indexes into a fresh listFiles result on each call; the order is that of the file system
     * listing, which is not sorted here.
     */
    private String getContentIdAtStorageIndex(int i) {
        return getStorageDir().listFiles()[i].getName();
    }

    /**
     * Get nth saved contend ID, where n is storage index.
     * @param i storage index
     * @return content id
     */
    public String getItemContentId(int i) {
        return getContentIdAtStorageIndex(i);
    }

    Context getContext() {
        return context;
    }

    public String start(final LrmItemOptions cmdOpts) {
        validOperational();

        Uri.parse(cmdOpts.getPlaylistUrl());

        // The new id is cached and announced with onItemAdded before recording starts, so
        // onProgressChanged finds its entry.
        String itemId = this.newContentId();
        LrmItemDetailedState detailedState = new LrmItemDetailedState();
        itemStates.put(itemId, detailedState);

        lrmCallback.onItemAdded(itemId);

        startRecording(itemId, cmdOpts);
        return itemId;

    }

    /**
     * Draws random longs, possibly negative, as decimal strings until one has no directory in the
     * primary storage, so a new id never matches an existing item.
     */
    private String newContentId() {
        String contentId;
        do {
            contentId = new Random().nextLong() + "";
        } while (getItemState(contentId) != RecState.NotFound);
        return contentId;
    }

    void notifyItemStateChanged(String itemId) {
        RecHelper.supposeUiThread();
        // The reported state is recomputed from disk and the maps at call time, not passed in by
        // the caller.
        lrmCallback.onItemStateChanged(itemId, getItemState(itemId));
    }

    /**
     * Basic storage dir, can be internal sdcard.
     */
    public File getStorageDir() {
        // The first configured storage holds the item directories; the storage array must not be
        // empty.
        return options.getStorage()[0];
    }

    private long getInternalSpace() {
        return getFreeSpace(options.getStorage()[0]);
    }

    private long getExternalSpace() {
        if (options.getStorage().length < 2) {
            return -1;
        } else {
            return getFreeSpace(options.getStorage()[1]);
        }
    }

    /**
     * Available bytes are computed as a BigInteger so that blocks times block size cannot
     * overflow, then divided by 1024*1024 into whole mebibytes, e.g. 1000 blocks of 4096 bytes
     * give 4,096,000 bytes and a result of 3. Any exception, such as a path that cannot be
     * queried, returns -1.
     */
    private long getFreeSpace(File f) {
        try {
            StatFs stat = new StatFs(f.getPath());
            long blockSize = stat.getBlockSize();
            return (BigInteger.valueOf(stat.getAvailableBlocks()).multiply(BigInteger.valueOf(blockSize))).divide(BigInteger.valueOf(1024 * 1024)).longValue();
        } catch (Exception e) {
            return -1;
        } // no sdcard mounted
    }

    /**
     * External storage if forced or if it has at least as much free space as internal,
     * otherwise internal.
     * @return File dir to store video chunks
     */

    public File getChunkStorageDir() {
        if (options.getStorage().length > 1) {
            if (options.getForceExternal()) {
                log("external chunk storage forced");
                return options.getStorage()[1]; // external
            } else {
                long start = System.currentTimeMillis();
                long isp = getInternalSpace();
                long esp = getExternalSpace();
                log("storage space " + isp + ", " + esp
                        + ", time=" + (System.currentTimeMillis() - start));
                // Ties go to external, and -1 marks a storage that could not be queried: internal
                // 500 with external -1 picks internal, while both at -1 pick external.
                if (esp >= isp) {
                    return options.getStorage()[1]; // external
                } else {
                    return options.getStorage()[0]; // internal
                }
            }
        } else {
            return options.getStorage()[0];         // internal
        }
    }

    DefaultBandwidthMeter getBandwidthMeter() {
        return bandwidthMeter;
    }

    /**
     * Helper method for minimizing progress events
     * @return minimal time between item progress changes (each signaled by {@link LrmCallback#onItemProgressChanged(String)})
     */
    long getMinProgressUpdatePeriod() {
        return 1333L;
    }

    /**
     * Background job that starts itself on construction: process runs on a worker thread, then on
     * the UI thread onDone or onError runs depending on whether process threw, followed by
     * onFinished and a timing log. Subclasses override only the hooks they need.
     */
    private abstract class Task extends AsyncTask<Void, Void, Boolean> {

        private Exception exception;
        private long startTime;

        public Task() {
            RecHelper.supposeUiThread();
            startTime = System.currentTimeMillis();
            execute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // An exception thrown from onDone or onError skips onFinished and the timing log.
            if (result) {
                onDone();
            } else {
                onError();
            }
            onFinished();
            log("task full exe time " + (System.currentTimeMillis() - startTime) + " ms");
        }

        /**
         * Task main body.
         */
        protected abstract void process();

        protected void onDone() {
        }

        protected Exception getException() {
            return exception;
        }

        protected void onError() {
        }

        protected void onFinished() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                process();
                return true;
            } catch (Exception e) {
                // Any exception from process is kept for getException and turned into a false
                // result, so it surfaces in onError instead of on the worker thread.
                exception = e;
                if (isDebuggable()) {
                    e.printStackTrace();
                }
                return false;
            }
        }
    }

    public void pause() {
        validOperational();
        // Only ids present in itemStates are checked, that is, items scanned at init or started
        // since then.
        for (String id : itemStates.keySet()) {
            if (getItemState(id) == RecState.Recording) {
                pauseItem(id);
            }
        }
    }

    public boolean isDownloadingAny() {
        for (String id : itemStates.keySet()) {
            if (getItemState(id) == RecState.Recording) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts at most one item: if nothing is recording, the first Partial item in directory
     * listing order is resumed.
     */
    public void resume() {
        validOperational();
        if (isDownloadingAny()) {
            log("already working");
        } else {
            // continue first partial
            for (int i = 0; i < countLocalVideos(); i++) {
                String itemId = getContentIdAtStorageIndex(i);
                RecState s = getItemState(itemId);

                if (s == RecState.Partial) {
                    resumeItem(itemId);
                    break;
                }
            }
        }
    }
    /**
     * Delegates to the shared DrmRequester with the context stored at init.
     */
    public void restoreDrmKey(String itemId, DrmRequestOptions cmdOpts,
                              final DrmRequestCallback cb) {
        drmRequester.restoreDrmKey(context, itemId, cmdOpts, cb);
    }

    /**
     * Receives manager state changes and per-item add, progress, state, removal and error events.
     */
    public interface LrmCallback {

        void onStateChanged(LrmState state);

        public void onItemAdded(String itemId);
        public void onItemProgressChanged(String itemId);
        public void onItemStateChanged(String itemId, RecState itemState);
        public void onItemRemoved(String itemId);
        public void onItemError(String itemId, LrmError err);
    }

    /**
     * No-op implementation, used as the initial callback and usable as a base that overrides only
     * some events.
     */
    public static class DefaultLrmCallback implements LrmCallback {
        @Override
        public void onStateChanged(LrmState state) {
        }

        @Override
        public void onItemAdded(String itemId) {
        }

        @Override
        public void onItemProgressChanged(String itemId) {
        }

        @Override
        public void onItemStateChanged(String itemId, RecState itemState) {
        }

        @Override
        public void onItemRemoved(String itemId) {
        }

        @Override
        public void onItemError(String itemId, LrmError err) {
        }
    }

    public enum RecState {
        /** No content directory for the item. */
        NotFound,

        /**
         * The directory exists but there is no complete flag, pending remove or running worker.
         */
        Partial,

        /** Worker is running. */
        Recording,

        /** Complete flag is set. */
        Complete,

        /** LRM is deleting the item. */
        Removing
    }

    public class StateChanged {
        private final String contentId;

        public StateChanged(String contentId) {
            this.contentId = contentId;
        }
    }

    /**
     * Each stream's position is taken as a fraction of the duration, with positions in thousandths
     * of the duration's unit, and then weighted. For example, dur 100, apos 50000 and vpos 25000
     * give 0.5*0.2 + 0.25*0.8 = 0.3.
     */
    private float getTotalProgress(long apos, long vpos, long dur) {
        // audio counts 20%, video 80%
        float ad = apos / 1000f / (float) dur * 0.2f;
        float vd = vpos / 1000f / (float) dur * 0.8f;
        return ad + vd;
    }

    /**
     * Receives the result of restoreDrmKey: success, or an LrmError.
     */
    public interface DrmRequestCallback {
        public void onSuccess();
        public void onError(LrmError err);
    }
}
