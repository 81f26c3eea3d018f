/*
 * Records a DASH stream to local storage for offline playback, one content id per controller
 * instance. The first start resolves a playlist into a video file, fetches the manifest once,
 * saves the raw manifest and base URL, and sets up a Widevine session whose offline key set id is
 * stored. A later start with only the content id reloads the saved manifest instead. The
 * controller then starts one video source, the selected audio sources and the subtitle sources,
 * all feeding cache-backed data sources. Each completed chunk updates a stored position so a later
 * run resumes from it. Audio and video complete flags combine into an overall complete flag and an
 * onQuit call. The first error is kept, and a fatal marker file is written.
 */
package pl.obvolor.recorder;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Pair;

import com.google.android.exoplayer.CacheDataSourceRecAudio;
import com.google.android.exoplayer.CacheDataSourceRecText;
import com.google.android.exoplayer.CacheDataSourceRecVideo;
import com.google.android.exoplayer.ChunkNameUtil;
import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.FastChunkSampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.NonAdaptiveEvaluator;
import com.google.android.exoplayer.OfflineManifestFetcher;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SingleSampleSource;
import com.google.android.exoplayer.TimeRange;
import com.google.android.exoplayer.WidevineStoringDrmCallback;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.dash.DashChunkSource;
import com.google.android.exoplayer.dash.DefaultDashTrackSelector;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescriptionParser;
import com.google.android.exoplayer.dash.mpd.Period;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.FileUtils;

import pl.obvolor.player.ObvoLorPlayer;
import pl.obvolor.player.exceptions.NotifyDeveloperException;
import pl.obvolor.player.models.Subtitle;
import pl.obvolor.player.models.VideoFile;
import pl.obvolor.player.players.exo.WidevineDrmCallback;
import pl.obvolor.player.utils.PlayOptions;
import pl.obvolor.player.utils.ObvoLorMediaUrlResolver;

import timber.log.Timber;

/**
 * Keeps the state of one recording: the content id, the options given to start, the manifest and
 * DRM objects, and the live sample sources. All callbacks are posted to mainHandler, so these
 * fields are read and written on a single thread.
 */
class LocalRecController {

    /**
     * Provides the storage directories, context, bandwidth meter and debug flag, and receives the
     * progress and quit callbacks for this content id.
     */
    protected LocalRecordManager localRecordManager;
    /**
     * Size of one 64 KiB allocation unit. The shared allocator uses it, and the stream buffer
     * sizes below are multiples of it.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    /**
     * The video sample source buffer is 80 × 65,536 = 5,242,880 bytes (5 MiB).
     */
    private static final int VIDEO_BUFFER_SEGMENTS = 80;
    /**
     * The buffer for each audio track is 24 × 65,536 = 1,572,864 bytes (1.5 MiB).
     */
    private static final int AUDIO_BUFFER_SEGMENTS = 24;
    private static final int TEXT_BUFFER_SEGMENTS = 2;
    /**
     * Sent as the user agent by every DefaultUriDataSource created here, for manifest, video,
     * audio and subtitle requests alike.
     */
    private static final String USER_AGENT = "OfflineAndroidRecorder";
    /**
     * Created in startRecording and handed to the ManifestFetcher built there. The
     * offline-manifest branch of resumeDownload passes whatever this field holds at that moment.
     */
    private UriDataSource manifestDataSource;
    /**
     * Watch delay
     */
    private static final long WATCH_DELAY = 1000;
    /**
     * security levels on widevine / android
     */
    private static final int SECURITY_LEVEL_UNKNOWN = -1;
    /**
     * Results of getWidevineSecurityLevel for the property strings "L1" and "L3". Any other string
     * maps to SECURITY_LEVEL_UNKNOWN.
     */
    private static final int SECURITY_LEVEL_3 = 3;
    private static final int SECURITY_LEVEL_1 = 1;
    /**
     * Given to both the audio and the video DashChunkSource.
     */
    private static final int LIVE_EDGE_LATENCY_MS = 5000;
    /**
     * A null value resolves the playlist as a single JSON object. Any other value resolves it as a
     * JSON array and picks the entry at this index.
     */
    private Integer playlistPosition;
    /**
     * Target video bitrate given to NonAdaptiveEvaluator. start with options multiplies the option
     * by 1000, so an option of 2500 is stored as 2,500,000. The value is persisted so a resume can
     * restore it.
     */
    private Integer bitrate;
    /**
     * The first error reported for this recording. setError ignores any later ones, and quit hands
     * this value to the manager.
     */
    private LrmError error;
    private String contentId;
    private String playlistUrl;
    private String videoSessionId;
    private Map<String, String> requestHeaders = new HashMap<String, String>();
    /**
     * License timeout passed to WidevineStoringDrmCallback.
     */
    private Long timeout;
    /**
     * Audio languages to record, matched against the language half of each extractAudioTracks
     * pair. A null or empty list records every audio track.
     */
    private List<String> audioIds;
    /**
     * Wall-clock milliseconds of the last onProgressChanged call. It starts at 0, so the first
     * progress update always gets through unless the minimum period exceeds the current time.
     */
    private long lastProgressUpdateTime;
    /**
     * Both flags are true from resumeDownload until downloadStreams or markAsFatal clears them.
     * While they are set, stop returns without releasing anything, so half-built sources are not
     * torn down.
     */
    private boolean preparingAudio, preparingVideo;

    /**
     * Writes only when the manager is debuggable. It prefixes the thread and the first six
     * characters of contentId, so contentId must already be set and be at least six characters
     * long.
     */
    protected void log(String msg) {
        if (localRecordManager.isDebuggable()) {
            Timber.i("LRM " + Thread.currentThread() + "/" + contentId.substring(0, 6)
                    + "..: " + msg);
        }
    }

    /**
     * Only stores the manager. Nothing is downloaded until one of the start methods runs.
     */
    public LocalRecController(LocalRecordManager localRecordManager) {
        this.localRecordManager = localRecordManager;
    }

    /**
     * Resume entry point, for a recording already begun in an earlier session. The bitrate is read
     * from storage only when none is held yet, and the audio languages are always reloaded.
     * playlistUrl is not set here, so on a fresh controller resumeDownload succeeds only if the
     * manifest file was saved before; otherwise it fails with PLAYLIST_ERROR.
     */
    public void start(String contentId) {
        LocalRecController.this.contentId = contentId;

        if (bitrate == null || bitrate == 0) {
            bitrate = ChunkNameUtil.getBitrate(localRecordManager.getStorageDir(), contentId);
        }
        audioIds = ChunkNameUtil.getLangs(localRecordManager.getStorageDir(), contentId);
        resumeDownload();
    }

    /**
     * First-time entry point. It copies the options into fields, then persists the language list
     * and bitrate so that start(contentId) can resume the recording later without the options.
     */
    public void start(String contentId, LrmItemOptions opt) {
        this.contentId = contentId;
        playlistUrl = opt.getPlaylistUrl();
        playlistPosition = opt.getPlaylistPosition();
        bitrate = opt.getBitrate() * 1000;
        // The headers are merged into the existing map, so repeated starts accumulate keys, and
        // later values replace earlier ones under the same key.
        if (opt.getRequestHeaders() != null) {
            requestHeaders.putAll(opt.getRequestHeaders());
        }
        videoSessionId = opt.getVideoSessionId();
        timeout = opt.getLicenseTimeout();
        audioIds = opt.getAudioIds();

        // A null language list is not written, so a later resume reads back whatever getLangs
        // returns for this content id.
        if (audioIds != null) {
            ChunkNameUtil.setLangs(localRecordManager.getStorageDir(), contentId, audioIds);
        }
        ChunkNameUtil.setBitrate(localRecordManager.getStorageDir(), contentId, bitrate);

        resumeDownload();
    }

    /**
     * Picks between two paths. If a saved manifest exists, the recording continues from local
     * files. Otherwise the playlist is resolved over the network and startRecording follows. Both
     * paths end in downloadStreams.
     */
    protected void resumeDownload() {
        log("resume called");
        // These flags are raised before any asynchronous work starts, so a stop arriving during
        // setup returns early instead of releasing partly created sources.
        preparingAudio = true;
        preparingVideo = true;
        RecHelper.supposeUiThread();
        if (localRecordManager.getManifestFile(contentId).exists()) {
            log("continue with offline manifest");
            // continue with offline manifest
            manifestFetcher = new ManifestFetcher<MediaPresentationDescription>(null,
                    manifestDataSource, parser, mainHandler,
                    new ManifestFetcher.EventListener() {
                        @Override
                        public void onManifestRefreshStarted() {
                            log("onManifestRefreshStarted");
                        }

                        @Override
                        public void onManifestRefreshed() {
                            log("onManifestRefreshed");
                        }

                        @Override
                        public void onManifestError(IOException e) {
                            log("onManifestError");
                            markAsFatal(new LrmError(LrmError.MAINFEST_ERROR, e));
                        }
                    });
            // Reads the saved manifest file and base URL file. No DRM session is created on this
            // path, and subtitles keeps its current value, which is null on a fresh controller, so
            // no subtitles are downloaded then.
            new OfflineManifestFetcher(localRecordManager.getManifestFile(contentId),
                    getBaseUrlFile(contentId)) {
                @Override
                public void onFinished(MediaPresentationDescription manifest) {
                    // Restores the duration before any stream starts, because validateProgress and
                    // formatProgress compare positions against it.
                    duration = manifest.duration;
                    manifestFetcher.onSingleFetchCompleted(manifest,
                            SystemClock.elapsedRealtime());
                    downloadStreams(extractAudioTracks(manifest));
                }
            };
        } else {
            // Without a playlist URL there is nothing to resolve, for example after
            // start(contentId) when no manifest was saved. The recording is then marked fatal.
            if(playlistUrl == null) {
                markAsFatal(new LrmError(LrmError.PLAYLIST_ERROR));
                return;
            }
            log("get manifest and drm");
            VideoFile file;
            if(playlistPosition == null) {
                file = new VideoFile(Uri.parse(playlistUrl), VideoFile.TYPE_JSON);
            } else {
                file = new VideoFile(Uri.parse(playlistUrl), VideoFile.TYPE_JSON_ARRAY);
                file.setPosition(playlistPosition);
            }
            file.setRequestHeaders(requestHeaders);
            file.setVideoSessionId(videoSessionId);
            // Adaptive seek and the root check are switched off for this resolution, and logging
            // follows the manager's debug flag.
            PlayOptions pOptions = PlayOptions.builder()
                    .withAdaptiveSeek(false)
                    .withRootCheck(false)
                    .withTimberLog(localRecordManager.isDebuggable())
                    .withVideoFile(file)
                    .build();
            ObvoLorMediaUrlResolver.getVideo(getContext(), pOptions, new ObvoLorMediaUrlResolver.MediaUrlResolverListener() {
                @Override
                public void onUrl(PlayOptions pOptions) {
                    log("on Url: " + pOptions);

                    // The resolved subtitle list is persisted for this content id and kept in the
                    // field that downloadStreams reads.
                    subtitles = pOptions.getVideoFile().getSubtitles();
                    ChunkNameUtil.setSubs(localRecordManager.getStorageDir(), contentId, subtitles);

                    startRecording(pOptions.getVideoFile());
                }

                @Override
                public void onUrlError(Exception e) {
                    log("on url error " + e);
                    markAsFatal(new LrmError(LrmError.PLAYLIST_ERROR, e));
                }
            });
        }
    }

    private Context getContext() {
        return localRecordManager.getContext();
    }

    /**
     * Sets up the DRM callback and the network manifest fetcher, then loads the manifest once. The
     * callback saves the manifest and base URL for later resumes, creates the Widevine session,
     * and starts the streams.
     */
    protected void startRecording(final VideoFile videoFile) {
        RecHelper.supposeUiThread();

        log("getContentId " + videoFile.getContentId());
        log("getVideoSessionId " + videoFile.getVideoSessionId());
        // The DRM callback is created only when the resolved file carries a content id. It uses
        // videoSessionId and timeout from the start options and stores its data under this
        // controller's contentId. When it stays null, the later key request is skipped.
        if (videoFile.getContentId() != null) {
            drmCallback = new WidevineStoringDrmCallback(videoFile.getContentId(),
                    videoSessionId, timeout,
                    ChunkNameUtil.getDrmFile(localRecordManager.getStorageDir(), contentId));
        }

        manifestDataSource = new DefaultUriDataSource(getContext(), USER_AGENT);
        manifestFetcher = new ManifestFetcher<MediaPresentationDescription>(
                videoFile.getContentUri().toString(),
                manifestDataSource, parser,
                mainHandler, new ManifestFetcher.EventListener() {
            @Override
            public void onManifestRefreshStarted() {
                log("onManifestRefreshStarted");
            }

            @Override
            public void onManifestRefreshed() {
                log("onManifestRefreshed");
            }

            @Override
            public void onManifestError(IOException e) {
                log("onManifestError");
                markAsFatal(new LrmError(LrmError.MAINFEST_ERROR, e));
            }
        });

        log("load manifest...");
        // Loads the manifest a single time on mainHandler's looper. Success and failure arrive
        // through the callback below, and a failure becomes a MAINFEST_ERROR.
        manifestFetcher.singleLoad(mainHandler.getLooper(),
                new ManifestFetcher.ManifestCallback<MediaPresentationDescription>() {
                    @Override
                    public void onSingleManifest(MediaPresentationDescription manifest) {
                        log("onSingleManifest");
                        log("raw manifest " + manifest.getRawManifest()
                                + " " + manifest.getBaseUrl());
                        log("rduration " + manifest.duration);

                        // The duration is kept in the field and persisted. validateProgress
                        // divides microsecond positions by 1000 before comparing, so it treats
                        // this value as milliseconds.
                        duration = manifest.duration;
                        ChunkNameUtil
                                .setDuration(localRecordManager.getStorageDir(), contentId, duration);
                        log("manifest max time: " + duration);
                        File manifestFile = ChunkNameUtil.getManifestFile(
                                localRecordManager.getStorageDir(), contentId);
                        // Creates the storage directory first, so writing the manifest does not
                        // fail because the folder is missing.
                        manifestFile.getParentFile().mkdirs();
                        log("manifest file " + manifestFile.getAbsolutePath());
                        try {
                            // A failed write is only printed and the recording goes on. A later
                            // resume would then find no manifest file and would need a playlist
                            // URL.
                            FileUtils.writeByteArrayToFile(manifestFile, manifest.getRawManifest(),
                                    false);
                            log("manifest saved ");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        File baseUrlFile = getBaseUrlFile(contentId);
                        log("baseUrlFile file " + baseUrlFile.getAbsolutePath());
                        try {
                            // The base URL is stored next to the manifest so
                            // OfflineManifestFetcher can resolve relative segment URLs when
                            // resuming.
                            FileUtils.writeStringToFile(baseUrlFile, manifest.getBaseUrl(), "UTF8");
                            log("baseUrlFile saved ");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Only the first period of the manifest is examined, here and in
                        // extractAudioTracks.
                        Period period = manifest.getPeriod(0);

                        // content is always treated as protected
                        boolean hasContentProtection = true;

                        if (drmCallback instanceof WidevineDrmCallback &&
                                ((WidevineDrmCallback) drmCallback).isContentId()) {
                        }
                        for (int i = 0; i < period.adaptationSets.size(); i++) {
                            AdaptationSet adaptationSet = period.adaptationSets.get(i);
                            if (adaptationSet.type != AdaptationSet.TYPE_UNKNOWN) {
                                hasContentProtection |= adaptationSet.hasContentProtection();
                            }
                        }
                        log("has content protection " + hasContentProtection);

                        // filterHdContent is reset before the DRM check and raised there when the
                        // device is not at L1. It must be final before downloadStreams, because
                        // downloadVideo reads it when building the track selector.
                        filterHdContent = false;
                        drmSessionManager = null;
                        if (hasContentProtection) {
                            // The DRM session needs MediaDrm, which requires API level 18. Older
                            // devices are marked fatal with DRM_ERROR.
                            if (Util.SDK_INT < 18) {
                                markAsFatal(new LrmError(LrmError.DRM_ERROR, new UnsupportedDrmException(1)));
                                return;
                            }
                            try {

                                // Creates a local Widevine session on the main looper. Load errors
                                // become a fatal DRM_ERROR. When a key is added, its key set id is
                                // stored through the callback and the callback's headers go to the
                                // manager.
                                drmSessionManager = StreamingDrmSessionManager
                                        .newLocalWidevineInstance(mainHandler.getLooper(),
                                                drmCallback, null, mainHandler,
                                                new StreamingDrmSessionManager.EventListener() {
                                                    @Override
                                                    public void onDrmKeysLoaded() {
                                                        log("DRM key loaded -----------------------------------");
                                                    }

                                                    @Override
                                                    public void onDrmSessionManagerError(
                                                            Exception e) {
                                                        log("DRM key load error -----------------------------------");
                                                        e.printStackTrace();
                                                        markAsFatal(new LrmError(LrmError.DRM_ERROR, e));
                                                    }
                                                },
                                                new StreamingDrmSessionManager.OnKeyAddedListener() {
                                                    @Override
                                                    public void keyAdded(byte[] ksid) {
                                                        log("DRM !!! key added to " +
                                                                "store " + ksid);
                                                        drmCallback.storeKeySetId(ksid);
                                                        localRecordManager
                                                                .storeHeaders(contentId,
                                                                        drmCallback.getHeaders());
                                                    }
                                                }
                                        );

                                Timber.i("securityLevel before"
                                        + drmSessionManager.getPropertyString("securityLevel"));
                                // On devices flagged with a hardware decoder error, the session is
                                // asked for L3. If the request is refused, the error is only
                                // printed and the session keeps its current level.
                                if (ObvoLorPlayer
                                        .hasHardwareDecoderError(localRecordManager.getContext())) {
                                    try {
                                        drmSessionManager
                                                .setPropertyString("securityLevel", "L3");
                                    } catch (IllegalStateException e) {
                                        new NotifyDeveloperException("L3 refused", e)
                                                .printStackTrace();
                                    }
                                }
                                Timber.i("securityLevel after"
                                        + drmSessionManager.getPropertyString("securityLevel"));
                                // Traced cases: "L1" gives 1, so HD stays allowed; "L3" gives 3,
                                // so HD is filtered; any other string gives -1, which also filters
                                // HD.
                                int securityLevel =
                                        getWidevineSecurityLevel(
                                                LocalRecController.this.drmSessionManager);
                                filterHdContent = securityLevel != SECURITY_LEVEL_1;
                            } catch (UnsupportedDrmException e) {
                                e.printStackTrace();
                                markAsFatal(new LrmError(LrmError.DRM_ERROR, e));
                                return;
                            }
                        }

                        final List<Pair<String, String>> audioTracks = extractAudioTracks(manifest);
                        downloadStreams(audioTracks);
                    }

                    @Override
                    public void onSingleManifestError(IOException e) {
                        log("onSingleManifestError");
                        markAsFatal(new LrmError(LrmError.MAINFEST_ERROR, e));
                    }

                });
    }


    /**
     * Builds one pair per audio adaptation set in the first period that has at least one
     * representation: the first representation's format id and the set's language. A pair's index
     * in the list becomes its track number in downloadStreams.
     */
    private List<Pair<String, String>> extractAudioTracks(MediaPresentationDescription manifest) {
        List<Pair<String, String>> ret = new ArrayList<Pair<String, String>>();
        Period period = manifest.getPeriod(0);
        for (int i = 0; i < period.adaptationSets.size(); i++) {
            AdaptationSet adaptationSet = period.adaptationSets.get(i);

            if (adaptationSet.type == AdaptationSet.TYPE_AUDIO && adaptationSet.representations != null && !adaptationSet.representations.isEmpty()) {
                String rep = adaptationSet.representations.get(0).format.id;
                String lang = adaptationSet.lang;
                // A missing language is replaced by the decimal string of a random long. Such a
                // track never matches a non-empty audioIds list, so it is downloaded only when
                // every track is wanted.
                if (lang == null) {
                    lang = "" + new Random().nextLong();
                }
                Timber.i("found audio stream id=" + rep + ", lang=" + lang);
                ret.add(Pair.create(rep, lang));
            }
        }
        return ret;
    }

    public File getBaseUrlFile(String contentId) {
        return ChunkNameUtil.getBaseUrlFile(
                localRecordManager.getStorageDir(), contentId);
    }

    /**
     * starts the audio, video and subtitle downloads that are not complete yet
     */
    private void downloadStreams(List<Pair<String, String>> audioTracks) {
        // The complete flags are read once here, and only streams whose flag is missing are
        // started. Each stream resumes from its stored position with no delay.
        boolean audioFlag = ChunkNameUtil.getAudioCompleteFlagFile(localRecordManager.getStorageDir(),
                contentId).exists();
        boolean videoFlag = ChunkNameUtil.getVideoCompleteFlagFile(localRecordManager.getStorageDir(),
                contentId).exists();

        if (!videoFlag) {
            downloadVideo(0, getStoredVideoProgress());
        }
        if (!audioFlag) {
            // The loop index i is the track number. It keys audioSampleSource and is passed to
            // enable, so the same manifest order must hold between runs for resumes to line up.
            for (int i = 0; i < audioTracks.size(); i++) {
                if (audioIds != null && !audioIds.isEmpty()) {
                    if (audioIds.contains(audioTracks.get(i).second)) {
                        log("download audio? yes: " + audioTracks.get(i).second);
                        // All tracks start from one shared stored audio position.
                        // updateAudioProgress writes the slowest track's position to that slot.
                        downloadAudio(0, getStoredAudioProgress(), i);
                    } else {
                        log("download audio? no: " + audioTracks.get(i).second);
                    }
                } else {
                    downloadAudio(0, getStoredAudioProgress(), i);
                }
            }
        }
        // Subtitles are not tracked for progress and are fetched again from position 0 on every
        // run.
        if (subtitles != null && !subtitles.isEmpty()) {
            downloadSubtitles(subtitles);
        }
        // The preparing flags are cleared only after every source has been created, so stop can
        // now release them.
        preparingAudio = false;
        preparingVideo = false;
        // If both flags already existed, for example when resuming a finished recording, this
        // writes the complete flag and quits at once.
        updateCompleteFlag();
    }

    /**
     * Writes the overall complete flag and quits when both the audio and video flags exist.
     * Otherwise it deletes any existing complete flag, so a stale one never outlives a missing
     * stream flag.
     */
    private void updateCompleteFlag() {
        boolean audioFlag = ChunkNameUtil.getAudioCompleteFlagFile(localRecordManager.getStorageDir(),
                contentId).exists();
        boolean videoFlag = ChunkNameUtil.getVideoCompleteFlagFile(localRecordManager.getStorageDir(),
                contentId).exists();
        File completeFlagFile = ChunkNameUtil.getCompleteFlagFile(localRecordManager.getStorageDir(),
                contentId);

        if (audioFlag && videoFlag) {
            log("all complete!");
            mkfile(completeFlagFile);
            quit();
        } else {
            log("not all complete");
            completeFlagFile.delete();
        }
    }

    private static int getWidevineSecurityLevel(StreamingDrmSessionManager
                                                        drmSessionManager) {
        String securityLevelProperty = drmSessionManager.getPropertyString("securityLevel");
        return securityLevelProperty.equals("L1") ? SECURITY_LEVEL_1 :
                securityLevelProperty.equals("L3") ? SECURITY_LEVEL_3 : SECURITY_LEVEL_UNKNOWN;
    }

    /**
     * Keeps the first error only. For example, a network error followed by a DRM error is reported
     * as the network error.
     */
    private void setError(LrmError lrmError) {
        if (error != null) {
            return;
        }
        error = lrmError;
    }

    /**
     * Reports the end of the recording to the manager, with the stored error when there is one.
     */
    private void quit() {
        log("quit, error=" + error);
        if (error == null) {
            localRecordManager.onQuit(contentId);
        } else {
            localRecordManager.onQuit(contentId, error);
        }
    }

    /**
     * Set by the playlist resolver callback and read by downloadStreams.
     */
    List<Subtitle> subtitles;


    /**
     * All subtitle sources share one cache-backed text data source. Each subtitle becomes a WebVTT
     * SingleSampleSource in the subtitle's language, and register, prepare and enable run in that
     * order from position 0. These sources are not kept in any field.
     */
    private void downloadSubtitles(List<Subtitle> subtitles) {
        log("text: playlist subs found " + subtitles.size());
        DefaultUriDataSource dataSource = new DefaultUriDataSource(getContext(), getBandwidthMeter(), USER_AGENT);
        CacheDataSourceRecText cacheSource = new CacheDataSourceRecText(dataSource, localRecordManager.getChunkStorageDir(), contentId);

        for (Subtitle subtitle : subtitles) {
            SingleSampleSource sampleSource = new SingleSampleSource(Uri.parse(subtitle.getUrl()),
                    cacheSource,
                    MediaFormat.createTextFormat("0", "text/vtt", MediaFormat.NO_VALUE,
                            TrackRenderer.MATCH_LONGEST_US, subtitle.getLanguage()));
            log("reg subtitles " + subtitle);
            sampleSource.register();
            log("prepare subtitles");
            sampleSource.prepare(0);
            log("enable subtitles from 0");
            sampleSource.enable(0, 0);
        }
    }


    /**
     * Starts one audio track from startPosition in microseconds. Each completed chunk triggers
     * updateAudioProgress. A cancel drops only this track, and a load error goes to
     * downloadFailed.
     */
    private void downloadAudio(long delayMs, long startPosition, final int track) {
        log("audio, start download from " + startPosition);
        DefaultUriDataSource dataSource = new DefaultUriDataSource(getContext(), getBandwidthMeter(), USER_AGENT);
        CacheDataSourceRecAudio cacheSource = new CacheDataSourceRecAudio(dataSource, localRecordManager.getChunkStorageDir(), contentId);

        DefaultDashTrackSelector audioTrackSelector = DefaultDashTrackSelector.newAudioInstance();
        DashChunkSource chunkSource = new DashChunkSource(manifestFetcher,
                audioTrackSelector, cacheSource,
                null,
                LIVE_EDGE_LATENCY_MS, delayMs, mainHandler,
                new DashChunkSource.EventListener() {

                    @Override
                    public void onAvailableRangeChanged(int streamElementIndex,
                                                        TimeRange availableRange) {
                        log("audio onAvailableRangeChanged");

                    }
                }, 1);


        FastChunkSampleSource sampleSource = new FastChunkSampleSource(chunkSource, loadControl,
                AUDIO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler, new ChunkSampleSource.EventListener() {
            @Override
            public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs) {
            }

            @Override
            public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
                updateAudioProgress();
            }

            @Override
            public void onLoadCanceled(int sourceId, long bytesLoaded) {
                log("audio onLoadCanceled");
                // Removes only this track. If no audio source and no video source remain,
                // updateWorkingState then quits.
                releaseAudio(track);
                updateWorkingState();
            }

            @Override
            public void onLoadError(int sourceId, IOException e) {
                log("audio onLoadError");
                downloadFailed(e);
            }

            @Override
            public void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs) {
                log("audio onUpstreamDiscarded");

            }

            @Override
            public void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long positionMs) {
                log("audio onDownstreamFormatChanged");
            }
        }, 1
        );
        // The source is put into the map before register, prepare and enable, so progress
        // callbacks and stop can find it under this track number.
        audioSampleSource.put(track, sampleSource);
        log("reg audio");
        sampleSource.register();
        log("prepare audio");
        // prepare and then enable receive the same stored position, so the download continues
        // where the previous run saved it.
        sampleSource.prepare(startPosition);
        log("enable audio from " + startPosition);
        sampleSource.enable(track, startPosition);

    }

    /**
     * Maps each track number to its live audio source. releaseAudio removes entries, and an empty
     * map tells updateWorkingState that audio has ended.
     */
    private final Map<Integer, FastChunkSampleSource> audioSampleSource = new HashMap<Integer, FastChunkSampleSource>();

    /**
     * Removes the track from the map before tearing it down. The two state checks run in sequence,
     * so a source left in STATE_PREPARED after disable is also released in the same call. It
     * returns false when the track has no source, which stop uses to tell whether anything was
     * released.
     */
    private boolean releaseAudio(int track) {
        FastChunkSampleSource audioSS = audioSampleSource.get(track);
        if (audioSS == null) {
            return false;
        }
        audioSampleSource.remove(track);
        log("release, audio state " + audioSS.state);

        if (audioSS.state == FastChunkSampleSource.STATE_ENABLED) {
            log("release, audio - disable");
            audioSS.disable(0);
        }
        if (audioSS.state == FastChunkSampleSource.STATE_PREPARED) {
            log("release, audio - release");
            audioSS.release();
        }
        log("release, audio final state " + audioSS.state);
        return true;
    }

    /**
     * Stays -1 until a manifest is read. Both paths set it before downloadStreams, so
     * validateProgress compares against the real duration.
     */
    private long duration = -1;

    private BandwidthMeter getBandwidthMeter() {
        return localRecordManager.getBandwidthMeter();
    }

    /**
     * Quits once every audio track has been removed and the video source has been cleared.
     */
    private void updateWorkingState() {
        log("ppaussed " + audioSampleSource + " / " + videoSampleSource);
        if (audioSampleSource.isEmpty() && videoSampleSource == null) {
            quit();
        }
    }

    /**
     * Iterates over a copy of the keys because releaseAudio removes entries during the loop. Each
     * enabled track checks its buffered position. The first disabled source it meets ends the
     * whole pass.
     */
    private void updateAudioProgress() {
        for (int track : new HashSet<Integer>(audioSampleSource.keySet())) {
            if (!audioSampleSource.containsKey(track) || audioSampleSource.get(track) == null) {
                continue;
            }
            FastChunkSampleSource audioSS = audioSampleSource.get(track);
            if (audioSS == null || !audioSS.isEnabled()) {
                return;
            }
            long bufferedPositionUs = audioSS.getBufferedPositionUs();
            log("audio progress " + bufferedPositionUs + "/" + duration + ", " + formatProgress(bufferedPositionUs));
            audioSS.stats();
            // This check runs before the end-of-track test. The marker -3 divided by 1000 gives 0
            // ms, so it never exceeds a real duration.
            validateProgress(bufferedPositionUs);
            // -3 is treated as the end of the stream. It releases the track, and the last track
            // to finish writes the audio complete flag, instead of storing -3 as a progress value.
            if (bufferedPositionUs == TrackRenderer.END_OF_TRACK_US) {
                log("audio stream downloaded - done!");
                // A size of 1 means this is the last remaining audio source. With two tracks, the
                // first to finish is released with no flag, and the second, finding itself alone,
                // writes the audio flag.
                if (audioSampleSource.size() == 1) {
                    mkfile(ChunkNameUtil.getAudioCompleteFlagFile(localRecordManager.getStorageDir(),
                            contentId));
                    updateCompleteFlag();
                }
                releaseAudio(track);
            } else if (bufferedPositionUs <= minAudioBufferedPositionUs()) {
                ChunkNameUtil.setAudioProgress(localRecordManager.getStorageDir(),
                        contentId, bufferedPositionUs);
            }
            notifyProgressChanged();
        }
    }


    /**
     * Takes the minimum buffered position over enabled sources that have not reached the end. It
     * returns Long.MAX_VALUE when none qualify, and then any position passes the comparison in
     * updateAudioProgress.
     */
    private long minAudioBufferedPositionUs() {
        long min = Long.MAX_VALUE;
        for (FastChunkSampleSource ss : audioSampleSource.values()) {
            if (ss != null && ss.isEnabled()) {
                long pos = ss.getBufferedPositionUs();
                if (pos != TrackRenderer.END_OF_TRACK_US) {
                    min = Math.min(min, pos);
                }
            }
        }
        return min;
    }

    /**
     * Throttles manager updates by wall-clock milliseconds. With a 1000 ms period and the last
     * update at 5000, a call at 5600 is dropped and a call at 6000 goes through and resets the
     * timestamp.
     */
    private void notifyProgressChanged() {
        if (System.currentTimeMillis() - lastProgressUpdateTime < localRecordManager.getMinProgressUpdatePeriod()) {
            return;
        }
        RecHelper.supposeUiThread();
        lastProgressUpdateTime = System.currentTimeMillis();
        localRecordManager.onProgressChanged(contentId);
    }

    /**
     * Converts a microsecond position against the millisecond duration into a percentage truncated
     * to one decimal. For 30,000,000 µs and 120,000 ms: 30,000 / 120,000 = 0.25, times 1000 gives
     * 250, divided by 10 gives "25.0 %". An unknown duration or a negative position gives "una".
     */
    private String formatProgress(long bufferedPositionUs) {
        if (duration <= 0 || bufferedPositionUs < 0) {
            return "una";
        }
        float pc = ((int) (1000 * (bufferedPositionUs / (double) 1000 / duration))) / (float) 10;
        return pc + " %";
    }

    /**
     * Reads the video source's buffered position after each completed chunk. If the source throws
     * IllegalStateException, this update is skipped and the stored position stays as it was.
     */
    private void updateVideoProgress() {
        if (videoSampleSource == null) {
            return;
        }
        long bufferedPositionUs;
        try {
            bufferedPositionUs = videoSampleSource.getBufferedPositionUs();
        } catch (IllegalStateException e) {
            if (localRecordManager.isDebuggable()) {
                e.printStackTrace();
            }
            return;
        }
        videoSampleSource.stats();
        validateProgress(bufferedPositionUs);

        log("video progress " + formatProgress(bufferedPositionUs));
        // The video flag is written before updateCompleteFlag runs, so a finished audio stream
        // together with this flag yields the overall complete flag. The source is released
        // afterwards.
        if (bufferedPositionUs == TrackRenderer.END_OF_TRACK_US) {
            log("video stream downloaded - done!");
            mkfile(ChunkNameUtil.getVideoCompleteFlagFile(localRecordManager.getStorageDir(),
                    contentId));
            updateCompleteFlag();
            releaseVideo();
        } else {
            // Stores the position so the next run's downloadVideo can prepare and enable from it.
            ChunkNameUtil.setVideoProgress(localRecordManager.getStorageDir(),
                    contentId, bufferedPositionUs);
        }
        notifyProgressChanged();
    }

    /**
     * Marks the recording as fatal when the buffered position is past the manifest duration.
     */
    private void validateProgress(long bufferedPositionUs) {
        // Example: 125,000,000 µs gives 125,000 ms, which exceeds a duration of 120,000 ms, so the
        // recording is marked fatal with BAD_STREM_ERROR.
        long bufferedPositionMs = bufferedPositionUs / 1000;
        if (bufferedPositionMs > duration) {
            markAsFatal(new LrmError(LrmError.BAD_STREM_ERROR,
                    new RuntimeException("stream time > duration: " + bufferedPositionMs + " > " + duration)));
        }

    }

    /**
     * Clears the preparing flags first so that the following stop is not blocked by them. It then
     * records the error, writes the fatal marker and stops the sources.
     */
    private void markAsFatal(LrmError lrmError) {
        log("create fatal error mark");
        preparingAudio = false;
        preparingVideo = false;
        setError(lrmError);
        File fatalFile = ChunkNameUtil.getFatalFile(localRecordManager.getStorageDir(), contentId);
        mkfile(fatalFile);
        stop();
    }

    /**
     * Creates the parent directories and then the file. An existing file counts as success. An
     * IOException is rethrown only in debuggable builds and is otherwise ignored.
     */
    private void mkfile(File completeFlagFile) {
        try {
            completeFlagFile.getParentFile().mkdirs();
            if (!completeFlagFile.createNewFile()
                    && !completeFlagFile.exists()) {
                throw new RuntimeException("cant create file: " +
                        completeFlagFile.getAbsolutePath());
            }
        } catch (IOException e) {
            if (localRecordManager.isDebuggable()) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Stored shared audio position in microseconds, used as the start position for every selected
     * track.
     */
    private long getStoredAudioProgress() {
        return ChunkNameUtil.getAudioProgress(localRecordManager.getStorageDir(), contentId);
    }

    private long getStoredVideoProgress() {
        return ChunkNameUtil.getVideoProgress(localRecordManager.getStorageDir(), contentId);
    }

    /**
     * Read by downloadVideo when building the track selector. startRecording sets it from the
     * security level, while the offline-manifest path leaves the current value, which is true on a
     * fresh controller.
     */
    boolean filterHdContent = true;
    WidevineStoringDrmCallback drmCallback;
    StreamingDrmSessionManager drmSessionManager;
    FastChunkSampleSource videoSampleSource;
    /**
     * Latches once any loaded video format carries DRM init data.
     */
    boolean hasDrmData;
    /**
     * Ensures at most one key request per controller. It is set even when drmCallback is null, so
     * no later request is attempted.
     */
    boolean drmKeyRequested;

    /**
     * Starts the video download at the fixed bitrate through NonAdaptiveEvaluator. The track
     * selector drops HD formats when filterHdContent is set. Each completed chunk reads format
     * data for the key request and then updates the stored progress.
     */
    private void downloadVideo(final long delayMs, final long startPosition) {
        DataSource dataSource = new DefaultUriDataSource(getContext(), getBandwidthMeter(), USER_AGENT);
        CacheDataSourceRecVideo cachedSource = new CacheDataSourceRecVideo(dataSource, localRecordManager.getChunkStorageDir(), contentId);

        DefaultDashTrackSelector trackSelector = DefaultDashTrackSelector.newVideoInstance(
                getContext(), true, filterHdContent);
        DashChunkSource chunkSource = new DashChunkSource(manifestFetcher,
                trackSelector, cachedSource,
                new NonAdaptiveEvaluator(getBandwidthMeter(), bitrate),
                LIVE_EDGE_LATENCY_MS, delayMs, mainHandler, new DashChunkSource.EventListener() {
            @Override
            public void onAvailableRangeChanged(int streamElementIndex, TimeRange availableRange) {
            }

        }, 0);
        videoSampleSource = new FastChunkSampleSource(chunkSource, loadControl,
                VIDEO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler, new ChunkSampleSource.EventListener() {

            @Override
            public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs) {
            }

            @Override
            public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
                // Reads from track 0 into the shared holders so that formatHolder exposes the
                // stream's DRM init data.
                int result = videoSampleSource.readData(0, 0, formatHolder, sampleHolder);
                log("LLLOAD returned " + result);
                if (!hasDrmData) {
                    hasDrmData = formatHolder.drmInitData != null;
                }
                // On a -3 result the shared sampleHolder is cleared. Nothing here uses its data,
                // only formatHolder.
                if (result == -3) {
                    sampleHolder.clearData();
                }
                if (!drmKeyRequested && hasDrmData) {
                    drmKeyRequested = true;
                    if (drmCallback != null) {
                        // The key request uses the DRM data from the first format that carried it.
                        // The license is then fetched through the session manager set up in
                        // startRecording.
                        requestDrmKey(formatHolder.format, formatHolder.drmInitData);
                    }
                }
                updateVideoProgress();
            }

            @Override
            public void onLoadCanceled(int sourceId, long bytesLoaded) {
                log("video onLoadCanceled");
                try {
                    // Closes the data source created for this download, then lets
                    // updateWorkingState decide whether to quit.
                    dataSource.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                updateWorkingState();
            }

            @Override
            public void onLoadError(int sourceId, IOException e) {
                log("video onLoadError");
                downloadFailed(e);
            }

            @Override
            public void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs) {
                log("video onUpstreamDiscarded");
            }

            @Override
            public void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long positionMs) {
                log("video onDownstreamFormatChanged");

            }
        }, 0);
        log("reg video");
        videoSampleSource.register();
        log("prepare video");
        videoSampleSource.prepare(startPosition);
        log("enable video from " + startPosition);

        // Track 0 is enabled with the same start position that prepare received.
        videoSampleSource.enable(0, startPosition);
    }

    /**
     * A message that contains "space", compared in lower case (for example "No space left on
     * device"), is recorded as OUT_OF_STORAGE_SPACE_ERROR. Any other message, or a null one, is
     * recorded as NETWORK_ERROR. The sources are then stopped.
     */
    private void downloadFailed(IOException e) {
        log("download failed " + e.getMessage());
        if (localRecordManager.isDebuggable()) {
            e.printStackTrace();
        }
        if (e.getMessage() != null && e.getMessage().toLowerCase().contains("space")) {
            setError(new LrmError(LrmError.OUT_OF_STORAGE_SPACE_ERROR, e));
        } else {
            setError(new LrmError(LrmError.NETWORK_ERROR, e));
        }
        stop();
    }

    /**
     * Follows the same disable-then-release sequence as releaseAudio, then clears the field so
     * updateWorkingState and stop treat video as gone. It returns false when no video source
     * exists.
     */
    private boolean releaseVideo() {
        if (videoSampleSource == null) {
            return false;
        }
        FastChunkSampleSource videoSS = videoSampleSource;
        log("release, video state " + videoSS.state);
        if (videoSS.state == FastChunkSampleSource.STATE_ENABLED) {
            log("release, video - disable");
            videoSS.disable(0);
        }
        if (videoSS.state == FastChunkSampleSource.STATE_PREPARED) {
            log("release, video - release");
            videoSS.release();
        }
        log("release, video final state " + videoSS.state);
        videoSampleSource = null;
        return true;
    }

    /**
     * Persists the Widevine init data first, then opens the session. The key added as a result is
     * stored by the keyAdded listener set up in startRecording.
     */
    private void requestDrmKey(MediaFormat mediaFormat, DrmInitData drmInitData) {
        storeDrmInitData(drmInitData);
        drmSessionManager.open(drmInitData);
    }


    /**
     * Stores the Widevine entry's MIME type and PSSH data for this content id, alongside the
     * stored key set id.
     */
    private void storeDrmInitData(DrmInitData drmInitData) {
        ChunkNameUtil.setMime(localRecordManager.getStorageDir(), contentId,
                drmInitData.get(StreamingDrmSessionManager.WIDEVINE_UUID).mimeType);
        ChunkNameUtil.setPssh(localRecordManager.getStorageDir(), contentId,
                drmInitData.get(StreamingDrmSessionManager.WIDEVINE_UUID).data);
    }

    /**
     * One load control with a 64 KiB allocator is shared by the video source and every audio
     * source.
     */
    private LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));
    private ManifestFetcher<MediaPresentationDescription> manifestFetcher;
    /**
     * Binds to the looper of the thread that creates the controller, so that thread must have a
     * Looper. All manifest, DRM and chunk callbacks are delivered there.
     */
    private final Handler mainHandler = new Handler();
    MediaPresentationDescriptionParser parser = new MediaPresentationDescriptionParser();
    /**
     * Shared by every video onLoadCompleted call, together with formatHolder, and cleared there on
     * a -3 result.
     */
    SampleHolder sampleHolder = new SampleHolder(1);
    MediaFormatHolder formatHolder = new MediaFormatHolder();

    /**
     * Stops only when every source is settled. It returns early if audio is still preparing while
     * audio sources exist, if any audio source is disabled, if video is still preparing, or if a
     * video source exists but is disabled. Otherwise it releases all sources, and it calls quit
     * itself only when nothing was released.
     */
    public void stop() {
        for (int track : audioSampleSource.keySet()) {
            FastChunkSampleSource audioSS = audioSampleSource.get(track);
            if (!preparingAudio && (audioSS == null || audioSS.isEnabled())) {
                continue;
            } else {
                log("audio not ready to stop, abort");
                return;
            }
        }
        if (preparingVideo || (videoSampleSource != null && !videoSampleSource.isEnabled())) {
            log("video not ready to stop abort");
            return;
        }
        boolean released = false;
        // Iterates over a copy because releaseAudio removes entries from the map.
        for (int t : new HashSet<Integer>(audioSampleSource.keySet())) {
            released |= releaseAudio(t);
        }
        released |= releaseVideo();
        if (!released) {
            quit();
        }
    }
}
