/*
 * Ties one playback together for the app: start() hands the options to the URL resolver, and
 * startBackend builds a CustomPlayer for the resolved file with this object as its core, state,
 * info and error listener. Those callbacks update playbackState, feed the events tracker and the
 * media controller, and reach the PlayerListener last; errors are sorted by their cause chain into
 * PlaybackError codes. DashPlayer runs DASH with a switchable format evaluator, and Controls
 * adapts whichever backend is current to MediaPlayerControl. The released flag drops results that
 * arrive after release(); the licence headers are static and shared by all instances.
 */
package pl.obvolor.player;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.google.android.exoplayer.CacheDataSourcePlayAudio;
import com.google.android.exoplayer.CacheDataSourcePlayText;
import com.google.android.exoplayer.CacheDataSourcePlayVideo;
import com.google.android.exoplayer.ChunkNameUtil;
import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.OfflineManifestFetcher;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.SingleSampleSource;
import com.google.android.exoplayer.TimeRange;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.chunk.MediaChunk;
import com.google.android.exoplayer.dash.DashChunkSource;
import com.google.android.exoplayer.dash.DefaultDashTrackSelector;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescriptionParser;
import com.google.android.exoplayer.dash.mpd.Representation;
import com.google.android.exoplayer.dash.mpd.UtcTimingElement;
import com.google.android.exoplayer.dash.mpd.UtcTimingElementResolver;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import pl.obvolor.player.exceptions.ManifestFetchException;
import pl.obvolor.player.exceptions.NoMatchingVideoException;
import pl.obvolor.player.models.AtdsPlaybackError;
import pl.obvolor.player.models.PlaybackError;
import pl.obvolor.player.models.Subtitle;
import pl.obvolor.player.models.VideoFile;
import pl.obvolor.player.players.CustomPlayer;
import pl.obvolor.player.players.ExtendedMediaPlayer;
import pl.obvolor.player.players.exo.WidevineDrmCallback;
import pl.obvolor.player.players.interfaces.CoreListener;
import pl.obvolor.player.players.interfaces.InfoListener;
import pl.obvolor.player.players.interfaces.InternalErrorListener;
import pl.obvolor.player.players.interfaces.StateListener;
import pl.obvolor.player.tracker.EventsTracker;
import pl.obvolor.player.tracker.Tracker;
import pl.obvolor.player.utils.HeadTimingElementResolver;
import pl.obvolor.player.utils.ObvoLorMediaUrlResolver;
import pl.obvolor.player.utils.PlayOptions;
import pl.obvolor.player.utils.PlayerEventLogger;
import pl.obvolor.player.utils.QualityChangingAdaptiveEvaluator;
import pl.obvolor.player.widget.CustomMediaController;

/**
 * The player the app drives. start() resolves the playlist, then runs a backend on the surface:
 * DASH on ExoPlayer, other streams on MediaPlayer. It drives the media controller, reports state,
 * size and errors to its listener and feeds the tracker. States are ExoPlayer's STATE_* codes.
 */
public class ObvoLorPlayer implements CoreListener, StateListener, InfoListener, InternalErrorListener,
        SurfaceHolder.Callback {

    public interface PlayerListener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        /**
         * ratio is the displayed width divided by the height.
         */
        void onVideoSizeChanged(int width, int height, float ratio);

        /**
         * Receives every reported error, all of them TYPE_FATAL, after the tracker has recorded
         * it.
         */
        void onError(PlaybackError error);
    }

    /**
     * Returned by getLibraryVersion and part of DashPlayer's user agent.
     */
    private static final String LIBRARY_VERSION = "1.5.0";
    private static final String PREFS = "obvolor_player";
    /**
     * Set by onError after a decoder initialization failure while hardware decoding is on; nothing
     * in this class clears it.
     */
    private static final String PREF_DECODER_ERROR = "hardware_decoder_error";
    /**
     * Static, so one set of headers applies to every player in the process.
     */
    private static Map<String, String> licenceServerHeaders;

    private final Context context;
    private final SurfaceView surfaceView;
    private final ObvoLorSubtitlesLayout subtitlesLayout;
    private final SubtitlesController subtitlesController = new SubtitlesController(this);
    /**
     * Both controllers keep a reference back to this player; MultiaudioController reaches the
     * backend through getBackend() on every call.
     */
    private final MultiaudioController multiaudioController = new MultiaudioController(this);
    private final Controls controls = new Controls();
    private PlayerListener listener;
    private CustomMediaController mediaController;
    /**
     * A Dummy default lets every callback call the tracker without a null check.
     */
    private EventsTracker tracker = new EventsTracker.Dummy();
    /**
     * Replaced in start() by one that follows the options' Timber setting.
     */
    private PlayerEventLogger logger = new PlayerEventLogger(false);
    private PlayOptions playOptions;
    private CustomPlayer backend;
    /**
     * Last state seen in onStateChanged; STATE_IDLE until the backend reports one.
     */
    private int playbackState = ExoPlayer.STATE_IDLE;
    /**
     * Set once by release(); asynchronous results arriving later, such as a resolved URL or an
     * error, are dropped.
     */
    private boolean released;
    /**
     * Stored even before a backend exists, so startBackend can start it paused.
     */
    private boolean backgrounded;
    /**
     * Whether playback was running when the app went to the background; decides whether
     * setBackgrounded(false) restarts it.
     */
    private boolean resumeInForeground;

    public static String getLibraryVersion() {
        return LIBRARY_VERSION;
    }

    /**
     * Headers sent with playlist, manifest and licence requests; null for none.
     */
    public static Map<String, String> getLicenceServerHeaders() {
        return licenceServerHeaders;
    }

    public static void setLicenceServerHeaders(Map<String, String> headers) {
        licenceServerHeaders = headers;
    }

    /**
     * True once a hardware decoder failed to start on this device.
     */
    public static boolean hasHardwareDecoderError(Context context) {
        // Private shared preferences keep the flag across app restarts.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(PREF_DECODER_ERROR, false);
    }

    /**
     * Video goes to surfaceView; subtitles are shown in a layout added over it in its parent.
     */
    public ObvoLorPlayer(Context context, SurfaceView surfaceView) {
        this.context = context;
        this.surfaceView = surfaceView;
        Tracker.init(context);
        // When the parent is not a ViewGroup the layout is still created but never attached, so no
        // subtitles show.
        subtitlesLayout = new ObvoLorSubtitlesLayout(context);
        if (surfaceView.getParent() instanceof ViewGroup) {
            ((ViewGroup) surfaceView.getParent()).addView(subtitlesLayout,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The surface callbacks pass the surface to whichever backend exists at that moment.
        surfaceView.getHolder().addCallback(this);
    }

    public void setPlayerListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Hands this player to the controller; call it before the controller is shown.
     */
    public void setMediaController(CustomMediaController controller) {
        mediaController = controller;
        if (controller != null) {
            controller.setMediaPlayer(this);
        }
    }

    /**
     * Playback events go to this tracker (a Session built from the tracking configuration); its
     * session starts when playback is ready and finishes on release.
     */
    public void setEventsTracker(EventsTracker tracker) {
        // Null falls back to a Dummy so the rest of the class never checks the tracker for null.
        this.tracker = tracker == null ? new EventsTracker.Dummy() : tracker;
    }

    /**
     * Resolves the options' playlist and starts playing it.
     */
    public void start(PlayOptions options) {
        playOptions = options;
        // A fresh logger per start, so the Timber flag of these options applies from the first log
        // line.
        logger = new PlayerEventLogger(options.isWithTimberLog());
        logger.log("start " + options);
        // Resolution answers asynchronously; both callbacks check released because the player may
        // have been released in the meantime.
        ObvoLorMediaUrlResolver.getVideo(context, options, new ObvoLorMediaUrlResolver.MediaUrlResolverListener() {
            @Override
            public void onUrl(PlayOptions resolved) {
                if (!released) {
                    startBackend(resolved);
                }
            }

            @Override
            public void onUrlError(Exception e) {
                if (released) {
                    return;
                }
                // A playlist without a matching video is a playlist error; any other resolver
                // failure counts as a manifest error.
                if (e instanceof NoMatchingVideoException) {
                    reportError(new PlaybackError(PlaybackError.CODE_PLAYLIST, PlaybackError.TYPE_FATAL, e.getMessage(), e));
                } else {
                    reportError(new PlaybackError(PlaybackError.CODE_MANIFEST, PlaybackError.TYPE_FATAL,
                            "Nie udało się pobrać strumienia", e));
                }
            }
        });
    }

    private void startBackend(PlayOptions resolved) {
        // The resolved options replace the requested ones, so later getters see the chosen video
        // file.
        playOptions = resolved;
        VideoFile file = resolved.getVideoFile();
        // DASH content gets the ExoPlayer backend; every other content type goes to the
        // MediaPlayer one.
        backend = file.getContentType() == VideoFile.TYPE_DASH ? new DashPlayer(context) : new ExtendedMediaPlayer();
        backend.setLogger(logger);
        backend.setCoreListener(this);
        backend.setStateListener(this);
        backend.setInfoListener(this);
        backend.setInternalErrorListener(this);
        backend.setCaptionListener(subtitlesLayout);
        // Playback starts only when the app is in the foreground at this moment.
        backend.playWhenReady(!backgrounded);
        backend.setPlayOptions(resolved);
        // surfaceCreated passes the holder again whenever the surface is created or recreated
        // later.
        backend.setSurface(surfaceView.getHolder(), false);
    }

    /**
     * Ends the tracker session and the backend; the player can't be started again.
     */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        // Surface callbacks are removed first so no surface reaches a backend that is being
        // released.
        surfaceView.getHolder().removeCallback(this);
        if (subtitlesLayout.getParent() instanceof ViewGroup) {
            ((ViewGroup) subtitlesLayout.getParent()).removeView(subtitlesLayout);
        }
        // closed and finish run only for a session started in onPlayerPrepared.
        if (tracker.isStarted()) {
            // Position and bitrate are read before the backend is released and cleared below,
            // since both read the backend.
            tracker.closed(getTrackOffset(), getBitrate());
            tracker.finish();
        }
        if (backend != null) {
            backend.release();
            backend = null;
        }
    }

    /**
     * Pauses playback while the screen is not visible (true), and resumes it afterwards (false)
     * when it was playing.
     */
    public void setBackgrounded(boolean backgrounded) {
        // Without a backend only the flag is stored, for startBackend to read; an unchanged value
        // does nothing, so a repeated call neither pauses twice nor overwrites resumeInForeground.
        if (backend == null || this.backgrounded == backgrounded) {
            this.backgrounded = backgrounded;
            return;
        }
        this.backgrounded = backgrounded;
        if (backgrounded) {
            // Recorded before pausing, because after pause() isPlaying is false.
            resumeInForeground = controls.isPlaying();
            controls.pause();
        }
        // Going to the background pauses first and then drops video; coming back restores video
        // first and then starts.
        backend.setBackgrounded(backgrounded);
        if (!backgrounded && resumeInForeground) {
            controls.start();
        }
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /**
     * Bits per second of the video being played; null when unknown.
     */
    public Integer getBitrate() {
        // Null before a backend exists.
        return backend == null ? null : backend.getBitrate();
    }

    public PlayOptions getPlayOptions() {
        return playOptions;
    }

    CustomPlayer getBackend() {
        return backend;
    }

    // media controller

    public MediaController.MediaPlayerControl getPlayerControls() {
        return controls;
    }

    public SubtitlesController getSubtitlesController() {
        return subtitlesController;
    }

    public MultiaudioController getMultiAudioController() {
        return multiaudioController;
    }

    /**
     * The formats of the stream's video; the first one is adaptive ("Auto") when there are several.
     */
    public List<MediaFormat> getVideoQualityList() {
        // Empty before a backend exists.
        return backend == null ? new ArrayList<MediaFormat>() : backend.getVideoQualityList();
    }

    /**
     * Index in getVideoQualityList of the chosen quality.
     */
    public int getSelectedVideoQuality() {
        return backend == null ? 0 : backend.getSelectedVideoQuality();
    }

    public void onVideoQualityChoosen(int quality) {
        if (backend == null) {
            return;
        }
        // The tracker is told of every choice; DashPlayer itself ignores indexes outside its list.
        backend.onVideoQualityChoosen(quality);
        tracker.trackChanged(getTrackOffset(), getBitrate());
    }

    /**
     * Highest bitrate offered to the user, in kbps; null for no limit.
     */
    public Long getMaxBitrate() {
        // DashPlayer multiplies this by 1000 to cap its evaluator in bits per second.
        return playOptions == null ? null : playOptions.getMaxBitrate();
    }

    /**
     * Playing a local recording, whose quality is fixed.
     */
    public boolean isPlayingLocal() {
        return playOptions != null && playOptions.getLocalFileStorage() != null;
    }

    /**
     * The stream is live (its window moves with time).
     */
    public boolean isLiveMode() {
        return backend != null && backend.isLiveMode();
    }

    /**
     * The user may move back in the live window.
     */
    public boolean canShift() {
        return playOptions != null && playOptions.hasTimeshift();
    }

    /**
     * Playing at the live edge.
     */
    public boolean isLive() {
        // True without a backend, so a stream not yet started counts as being at the live edge.
        return backend == null || backend.isLive();
    }

    /**
     * Position in the live window, 0 at its start and 1 at the live edge.
     */
    public float getLivePosition() {
        return backend == null ? 0 : backend.getLivePosition();
    }

    /**
     * Milliseconds; for live streams the wall-clock time (epoch ms) of the picture shown.
     */
    public long getCurrentPosition() {
        // Example: a live stream with availability start 1 000 000 000 000 ms and period start 0
        // at position 60 000 gives 1 000 000 060 000; for a non-live stream the offset is 0 and
        // the position is returned as is.
        return backend == null ? 0 : backend.getPosition() + backend.getPresentationTimeOffset();
    }

    public void seekLiveTo(float fraction) {
        if (backend == null) {
            return;
        }
        // The tracker records the position the seek starts from, before the backend moves.
        tracker.seeking(getTrackOffset(), getBitrate());
        backend.seekLiveTo(fraction);
    }

    public void seekLive() {
        if (backend == null) {
            return;
        }
        tracker.seeking(getTrackOffset(), getBitrate());
        backend.seekLive();
    }

    /**
     * After the user seeks, a rebuilt stream no longer starts at the window start.
     */
    public void disableWindowStart() {
        if (playOptions != null) {
            playOptions.setWithStartWindow(false);
        }
    }

    // backend callbacks

    @Override
    public void onPlayerPrepared() {
        logger.log("prepared");
        // One session per tracker: a later READY after the backend was rebuilt doesn't start
        // another.
        if (!tracker.isStarted()) {
            VideoFile file = playOptions.getVideoFile();
            // Duration in seconds, 0 for live streams; e.g. 5 400 000 ms is reported as 5 400.
            long duration = isLiveMode() ? 0 : controls.getDuration() / 1000;
            // Only HLS and DASH exist as tracker renderer types, so every content type other than
            // HLS is reported as DASH.
            tracker.startSession(file.getContentType() == VideoFile.TYPE_HLS ? Tracker.RendererType.HLS
                    : Tracker.RendererType.DASH, file.getContentUri().toString(), duration);
        }
        // Applied once the backend knows its tracks; no match keeps the current track.
        multiaudioController.selectLanguage(playOptions.getAudioTrackCode());
        // A player prepared in the background stays paused here.
        if (!backgrounded) {
            controls.start();
        }
        if (mediaController != null) {
            mediaController.onPlaybackStarted();
        }
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int state) {
        logger.log("state " + playWhenReady + " " + state);
        playbackState = state;
        // Only started sessions are fed; states such as IDLE and PREPARING are not tracked.
        if (tracker.isStarted()) {
            if (state == ExoPlayer.STATE_BUFFERING) {
                tracker.buffering(getTrackOffset(), getBitrate());
            } else if (state == ExoPlayer.STATE_READY) {
                if (playWhenReady) {
                    tracker.playing(getTrackOffset(), getBitrate());
                } else {
                    tracker.pause(getTrackOffset(), getBitrate());
                }
            } else if (state == ExoPlayer.STATE_ENDED) {
                tracker.complete(getTrackOffset(), getBitrate());
            }
        }
        // The media controller hears the state first and then the end of playback; the
        // PlayerListener is called last.
        if (mediaController != null) {
            mediaController.onStateChanged(playWhenReady, state);
            if (state == ExoPlayer.STATE_ENDED) {
                mediaController.onPlaybackEnd();
            }
        }
        if (listener != null) {
            listener.onStateChanged(playWhenReady, state);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float ratio) {
        logger.log("video size " + width + "x" + height);
        if (listener != null) {
            listener.onVideoSizeChanged(width, height, ratio);
        }
    }

    @Override
    public void onError(Exception e) {
        // Errors after release are dropped.
        if (released) {
            return;
        }
        // Checked in this order: decoder, DRM, then network; the first type found anywhere in the
        // chain decides. Example: an ExoPlaybackException wrapping an IOException is reported as
        // CODE_PLAYBACK.
        if (hasCause(e, MediaCodecTrackRenderer.DecoderInitializationException.class)) {
            // Stored only when hardware decoding was in use, so hasHardwareDecoderError reports it
            // from then on.
            if (PlayOptions.isHardwareDecoding()) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(PREF_DECODER_ERROR, true).apply();
            }
            reportError(new PlaybackError(PlaybackError.CODE_DECODER, PlaybackError.TYPE_FATAL, "Błąd dekodera wideo", e));
        } else if (hasCause(e, UnsupportedDrmException.class) || hasCause(e, android.media.MediaDrmException.class)) {
            reportError(new PlaybackError(PlaybackError.CODE_DRM, PlaybackError.TYPE_FATAL, "Nie udało się pobrać licencji", e));
        } else if (hasCause(e, ManifestFetchException.class) || hasCause(e, java.io.IOException.class)) {
            reportError(new PlaybackError(PlaybackError.CODE_PLAYBACK, PlaybackError.TYPE_FATAL, "Nie udało się pobrać strumienia", e));
        } else {
            reportError(new PlaybackError(PlaybackError.CODE_UNKNOWN, PlaybackError.TYPE_FATAL, "Błąd odtwarzania", e));
        }
    }

    @Override
    public void onInternalError(Exception e) {
        // Problems passed here, such as chunk load errors, DRM session errors and clock sync
        // failures, are only logged and never reach the listener.
        logger.log("internal error " + e);
    }

    @Override
    public void onBufferingUpdate(int percent) {
        logger.log("buffered " + percent + "%");
    }

    @Override
    public void onInfo(int what, int extra) {
        logger.log("info " + what + " " + extra);
        if (!tracker.isStarted()) {
            return;
        }
        // MediaPlayer info codes; this is how buffering of the MediaPlayer backend reaches the
        // tracker.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            tracker.buffering(getTrackOffset(), getBitrate());
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            tracker.playing(getTrackOffset(), getBitrate());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (backend != null) {
            // A recreated surface goes to the existing backend.
            backend.setSurface(holder, false);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (backend != null) {
            // A null surface tells the backend the surface is gone; DashPlayer then sends it
            // blocking, so the renderer stops using it before this callback returns.
            backend.setSurface(null, false);
        }
    }

    private void reportError(PlaybackError error) {
        logger.log("error " + error);
        // Tracker first, then the listener; the position is taken at the time of the error.
        tracker.error(getTrackOffset(), new AtdsPlaybackError(error));
        if (listener != null) {
            listener.onError(error);
        }
    }

    private static boolean hasCause(Throwable e, Class<? extends Throwable> type) {
        // Walks from e itself down the cause chain; isInstance also matches subclasses of type.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Seconds; epoch seconds for live streams.
     */
    private Long getTrackOffset() {
        // Example: a position of 125 400 ms gives 125, as integer division drops the fraction;
        // null without a backend.
        return backend == null ? null : getCurrentPosition() / 1000;
    }

    /**
     * The controller's view of the backend; start, pause and seek are also reported to the
     * tracker.
     */
    private class Controls implements MediaController.MediaPlayerControl {

        /**
         * Looked up on every call, so Controls follows backend changes and answers with 0 or false
         * while there is none.
         */
        private MediaController.MediaPlayerControl control() {
            return backend == null ? null : backend.getPlayerControl();
        }

        @Override
        public void start() {
            if (control() != null) {
                control().start();
                // Tracked only when a backend took the call.
                tracker.playing(getTrackOffset(), getBitrate());
            }
        }

        @Override
        public void pause() {
            if (control() != null) {
                control().pause();
                tracker.pause(getTrackOffset(), getBitrate());
            }
        }

        @Override
        public int getDuration() {
            return control() == null ? 0 : control().getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return control() == null ? 0 : control().getCurrentPosition();
        }

        @Override
        public void seekTo(int pos) {
            if (control() != null) {
                // As in seekLive, the tracker gets the position from before the seek.
                tracker.seeking(getTrackOffset(), getBitrate());
                control().seekTo(pos);
            }
        }

        @Override
        public boolean isPlaying() {
            return control() != null && control().isPlaying();
        }

        @Override
        public int getBufferPercentage() {
            return control() == null ? 0 : control().getBufferPercentage();
        }

        @Override
        public boolean canPause() {
            return control() != null && control().canPause();
        }

        @Override
        public boolean canSeekBackward() {
            return control() != null && control().canSeekBackward();
        }

        @Override
        public boolean canSeekForward() {
            return control() != null && control().canSeekForward();
        }

        @Override
        public int getAudioSessionId() {
            return control() == null ? 0 : control().getAudioSessionId();
        }
    }

    /**
     * DASH backend on ExoPlayer: loads the manifest (or a local recording's stored one), builds
     * the video, audio and subtitle renderers, and exposes the manifest's video formats as the
     * quality list. A chosen quality caps the adaptive evaluator at its bitrate.
     */
    private static class DashPlayer extends CustomPlayer implements ExoPlayer.Listener,
            MediaController.MediaPlayerControl, MediaCodecVideoTrackRenderer.EventListener,
            ChunkSampleSource.EventListener, DashChunkSource.EventListener,
            StreamingDrmSessionManager.EventListener, ManifestFetcher.EventListener, TextRenderer {

        /**
         * Renderer indexes in the order passed to prepare(), and also the source ids of the chunk
         * source events; RENDERER_TEXT exists only with subtitles.
         */
        private static final int RENDERER_VIDEO = 0;
        private static final int RENDERER_AUDIO = 1;
        private static final int RENDERER_TEXT = 2;
        /**
         * Buffer targets: 200 × 65 536 = 13 107 200 bytes for video and 54 × 65 536 = 3 538 944
         * bytes for audio, both from one shared allocator.
         */
        private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
        private static final int VIDEO_BUFFER_SEGMENTS = 200;
        private static final int AUDIO_BUFFER_SEGMENTS = 54;
        /**
         * Used as the chunk sources' live edge latency and by seekLive and isLive: seekLive lands
         * 10 000 ms before the edge, and isLive accepts up to 20 000 ms behind it.
         */
        private static final int LIVE_EDGE_LATENCY_MS = 10000;
        private static final String USER_AGENT = "ObvoLorPlayer/" + LIBRARY_VERSION;

        private final Context context;
        /**
         * Bound to the thread that creates the DashPlayer; manifest, chunk source and sample
         * source events are delivered on its looper.
         */
        private final Handler handler = new Handler();
        /**
         * One instance for the player's lifetime, given to the video chunk source; a quality
         * choice swaps its delegate instead of rebuilding the renderers.
         */
        private final SwitchableEvaluator evaluator = new SwitchableEvaluator();
        /**
         * Rebuilt for each manifest, sorted by bitrate with the highest first.
         */
        private final List<MediaFormat> videoQualities = new ArrayList<>();
        private UriDataSource manifestDataSource;
        private DefaultBandwidthMeter bandwidthMeter;
        private ManifestFetcher<MediaPresentationDescription> manifestFetcher;
        private MediaPresentationDescription manifest;
        private ExoPlayer player;
        private StreamingDrmSessionManager drm;
        private TrackRenderer videoRenderer;
        private ObvoLorSubtitlesLayout captionListener;
        private InfoListener infoListener;
        private Format videoFormat;
        /**
         * Available range of the video stream in ms as [start, end], set by
         * onAvailableRangeChanged; null until the first range arrives.
         */
        private long[] window;
        /**
         * Clock offset from the UTC timing element, 0 when none was resolved; passed to both chunk
         * sources.
         */
        private long elapsedRealtimeOffset;
        /**
         * Index into videoQualities; kept across rebuilds and read by evaluatorFor.
         */
        private int selectedQuality;
        /**
         * -1 means subtitles off; kept so buildRenderers can apply it again.
         */
        private int textTrack = -1;
        private boolean hasText;
        /**
         * Set in onManifest from the DRM security level; when true, protected formats wider than
         * 1280 or taller than 720 are left out of the quality list and the video track selector.
         */
        private boolean filterHd;
        private boolean playWhenReady;
        private boolean backgrounded;
        /**
         * Makes onPlayerPrepared fire only on the first READY, not after each rebuffer or rebuild.
         */
        private boolean prepared;
        /**
         * The start-window seek happens at most once per DashPlayer.
         */
        private boolean windowStartApplied;
        private boolean released;

        DashPlayer(Context context) {
            this.context = context;
            this.playerControl = this;
        }

        @Override
        protected void onVideoFile(VideoFile videoFile) {
            // The manifest source has no bandwidth meter, so only media loads count toward the
            // bandwidth estimate.
            manifestDataSource = new DefaultUriDataSource(context, USER_AGENT);
            bandwidthMeter = new DefaultBandwidthMeter(handler, null);
            if (isLocal()) {
                // A recording's fetcher gets no URL; it only holds the stored manifest for the
                // chunk sources, and clock sync is skipped with offset 0.
                manifestFetcher = new ManifestFetcher<>(null, manifestDataSource,
                        new MediaPresentationDescriptionParser(), handler, this);
                File[] dirs = localDirs();
                String id = playOptions.getLocalContentId();
                // OfflineManifestFetcher works inside its constructor, so onFinished and the
                // renderer build run before this statement ends; an unreadable file throws
                // IllegalStateException out of onVideoFile.
                new OfflineManifestFetcher(ChunkNameUtil.getManifestFile(dirs, id), ChunkNameUtil.getBaseUrlFile(dirs, id)) {
                    @Override
                    public void onFinished(MediaPresentationDescription mpd) {
                        // Stores the manifest in the fetcher as if it had been downloaded, so the
                        // chunk sources can read it from there.
                        manifestFetcher.onSingleFetchCompleted(mpd, SystemClock.elapsedRealtime());
                        onManifest(mpd, 0);
                    }
                };
                return;
            }
            manifestFetcher = new ManifestFetcher<>(videoFile.getContentUri().toString(), manifestDataSource,
                    new MediaPresentationDescriptionParser(), handler, this);
            manifestFetcher.singleLoad(handler.getLooper(), new ManifestFetcher.ManifestCallback<MediaPresentationDescription>() {
                @Override
                public void onSingleManifest(final MediaPresentationDescription mpd) {
                    if (released) {
                        return;
                    }
                    // Static manifests, and live ones without a UTC timing element, use the device
                    // clock with offset 0.
                    if (!mpd.dynamic || mpd.utcTiming == null) {
                        onManifest(mpd, 0);
                        return;
                    }
                    HeadTimingElementResolver.resolveTimingElement(manifestDataSource, mpd.utcTiming,
                            SystemClock.elapsedRealtime(), new UtcTimingElementResolver.UtcTimingCallback() {
                                @Override
                                public void onTimestampResolved(UtcTimingElement utcTiming, long offset) {
                                    onManifest(mpd, offset);
                                }

                                @Override
                                public void onTimestampError(UtcTimingElement utcTiming, IOException e) {
                                    // A clock sync failure is only logged; playback continues with
                                    // offset 0.
                                    internalErrorListener.onInternalError(e);
                                    onManifest(mpd, 0);
                                }
                            });
                }

                @Override
                public void onSingleManifestError(IOException e) {
                    // A failed first manifest load goes to the core listener's fatal error path.
                    if (!released) {
                        coreListener.onError(e);
                    }
                }
            });
        }

        private boolean isLocal() {
            return playOptions.getLocalFileStorage() != null;
        }

        private File[] localDirs() {
            // Directories searched for the recording's files, in the options' order.
            String[] paths = playOptions.getLocalFileStorage();
            File[] dirs = new File[paths.length];
            for (int i = 0; i < paths.length; i++) {
                dirs[i] = new File(paths[i]);
            }
            return dirs;
        }

        private void onManifest(MediaPresentationDescription mpd, long elapsedRealtimeOffset) {
            if (released) {
                return;
            }
            manifest = mpd;
            String licence = playOptions.getVideoFile().getContentId();
            // A content id marks protected content; the DRM manager is built once and reused for
            // later manifests.
            if (licence != null && drm == null) {
                try {
                    drm = StreamingDrmSessionManager.newWidevineInstance(handler.getLooper(),
                            new WidevineDrmCallback(licence, playOptions.getVideoSessionId()), null, handler, this);
                } catch (UnsupportedDrmException e) {
                    // Without Widevine support no renderers are built and playback stops here.
                    coreListener.onError(e);
                    return;
                }
                // protected HD only on hardware-secured (L1) devices
                filterHd = !"L1".equals(drm.getPropertyString("securityLevel"));
            }
            List<Format> formats = new ArrayList<>();
            // Only period 0 is read.
            for (AdaptationSet set : mpd.getPeriod(0).adaptationSets) {
                if (set.type == AdaptationSet.TYPE_VIDEO) {
                    for (Representation r : set.representations) {
                        // Example: with filterHd set, a protected 1920×1080 format is dropped
                        // while 1280×720 stays; unprotected sets keep all their formats.
                        if (!(filterHd && set.hasContentProtection() && (r.format.width > 1280 || r.format.height > 720))) {
                            formats.add(r.format);
                        }
                    }
                }
            }
            // Highest bitrate first, so the first fixed quality is the best one.
            Collections.sort(formats, new Comparator<Format>() {
                @Override
                public int compare(Format a, Format b) {
                    return b.bitrate - a.bitrate;
                }
            });
            videoQualities.clear();
            for (Format f : formats) {
                // Each quality entry carries the format's id, mime type, bitrate and size.
                videoQualities.add(MediaFormat.createVideoFormat(f.id, f.mimeType, f.bitrate, MediaFormat.NO_VALUE,
                        -1, f.width, f.height, null));
            }
            if (videoQualities.size() > 1) {
                // The Auto entry copies the top format but is adaptive, so evaluatorFor uses the
                // options' cap for it instead of a fixed bitrate.
                videoQualities.add(0, videoQualities.get(0).copyAsAdaptive("auto"));
            }
            // The evaluator is rebuilt for the stored index, since the bitrate behind an index can
            // change with a new manifest.
            evaluator.delegate = evaluatorFor(selectedQuality);
            // Saved before buildRenderers, which passes it to both chunk sources.
            this.elapsedRealtimeOffset = elapsedRealtimeOffset;
            buildRenderers();
        }

        private void buildRenderers() {
            List<Subtitle> subtitles = getSubtitles();
            hasText = !subtitles.isEmpty();
            // Two renderers, or three with subtitles; buffering waits for 2 500 ms at start and 5
            // 000 ms after a stall unless the options set other values.
            player = ExoPlayer.Factory.newInstance(hasText ? 3 : 2,
                    playOptions.getMinBufferMs() != null ? playOptions.getMinBufferMs() : 2500,
                    playOptions.getMinRebufferMs() != null ? playOptions.getMinRebufferMs() : 5000);
            player.addListener(this);
            // Video and audio share one load control, each registering its own buffer size.
            LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));

            DashChunkSource videoChunks = new DashChunkSource(manifestFetcher,
                    DefaultDashTrackSelector.newVideoInstance(context, false, filterHd), dataSource(RENDERER_VIDEO),
                    evaluator, LIVE_EDGE_LATENCY_MS, elapsedRealtimeOffset, handler, this, RENDERER_VIDEO);
            ChunkSampleSource videoSource = new ChunkSampleSource(videoChunks, loadControl,
                    VIDEO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, handler, this, RENDERER_VIDEO);
            videoRenderer = new MediaCodecVideoTrackRenderer(context, videoSource, MediaCodecSelector.DEFAULT,
                    MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000, drm, true, handler, this, 50);

            // Audio chunks get no evaluator; a quality choice affects video only.
            DashChunkSource audioChunks = new DashChunkSource(manifestFetcher,
                    DefaultDashTrackSelector.newAudioInstance(), dataSource(RENDERER_AUDIO), null,
                    LIVE_EDGE_LATENCY_MS, elapsedRealtimeOffset, handler, this, RENDERER_AUDIO);
            ChunkSampleSource audioSource = new ChunkSampleSource(audioChunks, loadControl,
                    AUDIO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, handler, this, RENDERER_AUDIO);
            TrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(audioSource, MediaCodecSelector.DEFAULT,
                    drm, true);

            if (hasText) {
                // Each subtitle becomes its own WebVTT source whose track id is its list index,
                // matching the values setTextTrack takes.
                SampleSource[] textSources = new SampleSource[subtitles.size()];
                for (int i = 0; i < textSources.length; i++) {
                    Subtitle s = subtitles.get(i);
                    textSources[i] = new SingleSampleSource(Uri.parse(s.getUrl()), dataSource(RENDERER_TEXT),
                            MediaFormat.createTextFormat(Integer.toString(i), "text/vtt", MediaFormat.NO_VALUE,
                                    TrackRenderer.MATCH_LONGEST_US, s.getLanguage()));
                }
                player.prepare(videoRenderer, audioRenderer, new TextTrackRenderer(textSources, this, handler.getLooper()));
                // Applies the stored subtitle choice again, e.g. after stop() and prepare().
                player.setSelectedTrack(RENDERER_TEXT, textTrack < 0 ? ExoPlayer.TRACK_DISABLED : textTrack);
            } else {
                player.prepare(videoRenderer, audioRenderer);
            }
            // A rebuild while in the background keeps video disabled.
            if (backgrounded) {
                player.setSelectedTrack(RENDERER_VIDEO, ExoPlayer.TRACK_DISABLED);
            }
            // Hands over the current surface, or null when none exists yet.
            pushSurface(false);
            player.setPlayWhenReady(playWhenReady);
        }

        private DataSource dataSource(int renderer) {
            // Streams are read over HTTP and measured by the bandwidth meter; recordings read each
            // renderer's data from local storage by content id.
            if (!isLocal()) {
                return new DefaultUriDataSource(context, bandwidthMeter, USER_AGENT);
            }
            String id = playOptions.getLocalContentId();
            if (renderer == RENDERER_VIDEO) {
                return new CacheDataSourcePlayVideo(localDirs(), id);
            }
            return renderer == RENDERER_AUDIO ? new CacheDataSourcePlayAudio(localDirs(), id)
                    : new CacheDataSourcePlayText(localDirs(), id);
        }

        private FormatEvaluator evaluatorFor(int quality) {
            // An index beyond the list, e.g. one stored before the list shrank, is treated like
            // Auto.
            MediaFormat chosen = quality < videoQualities.size() ? videoQualities.get(quality) : null;
            Long maxBitrate;
            if (chosen == null || chosen.adaptive) {
                // The options' cap is in kbps: 3 000 becomes 3 000 000 bits per second; a fixed
                // quality caps at its own bitrate, e.g. 1 500 000.
                maxBitrate = playOptions.getMaxBitrate() == null ? null : playOptions.getMaxBitrate() * 1000;
            } else {
                maxBitrate = (long) chosen.bitrate;
            }
            // Live manifests use the evaluator's live minimum duration before it raises quality.
            return manifest.dynamic ? new QualityChangingAdaptiveEvaluator(bandwidthMeter,
                    QualityChangingAdaptiveEvaluator.DEFAULT_MIN_DURATION_FOR_QUALITY_INCREASE_FOR_LIVE_MS, maxBitrate)
                    : new QualityChangingAdaptiveEvaluator(bandwidthMeter, maxBitrate);
        }

        private void pushSurface(boolean blocking) {
            if (player == null || videoRenderer == null) {
                return;
            }
            Surface s = surface == null ? null : surface.getSurface();
            if (blocking) {
                // Waits until the playback thread has applied the surface; used when the surface
                // is going away.
                player.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, s);
            } else {
                player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, s);
            }
        }

        /**
         * The live window in player time (ms): the available range, shortened to the timeshift
         * duration when one is set; null before it is known.
         */
        private long[] liveWindow() {
            if (window == null) {
                return null;
            }
            long start = window[0];
            // Example: window 0–3 600 000 ms with a timeshift of 1 800 000 000 µs (1 800 000 ms)
            // becomes 1 800 000–3 600 000; no timeshift keeps the full range.
            long shiftMs = playOptions.getTimeshiftDurationUs() / 1000;
            if (shiftMs > 0) {
                start = Math.max(start, window[1] - shiftMs);
            }
            return new long[] {start, window[1]};
        }

        @Override
        public void setSurface(SurfaceHolder holder, boolean partialClearSurface) {
            super.setSurface(holder, partialClearSurface);
            // Blocking only when the surface is removed.
            pushSurface(holder == null);
        }

        @Override
        public void setInfoListener(InfoListener listener) {
            infoListener = listener;
        }

        @Override
        public void setCaptionListener(ObvoLorSubtitlesLayout listener) {
            captionListener = listener;
        }

        @Override
        public ObvoLorSubtitlesLayout getCaptionListener() {
            return captionListener;
        }

        @Override
        public void seekTo(long millis) {
            if (player != null) {
                player.seekTo(millis);
            }
        }

        @Override
        public void release() {
            // Set first so callbacks of fetches still running stop at their released checks.
            released = true;
            if (player != null) {
                player.release();
                player = null;
            }
        }

        /**
         * Ends playback and frees the renderers; prepare() builds them again.
         */
        @Override
        public void stop() {
            // Unlike release(), manifest and settings are kept so prepare() can rebuild the
            // player.
            if (player != null) {
                player.release();
                player = null;
            }
        }

        @Override
        public void prepare() {
            // Does nothing before the manifest arrives, since onManifest builds the renderers
            // then, or while a player already exists.
            if (manifest != null && player == null) {
                buildRenderers();
            }
        }

        @Override
        public long getLiveWindow() {
            long[] w = liveWindow();
            // -1 while the window is unknown; e.g. a window of 1 800 000–3 600 000 gives 1 800 000
            // ms.
            return w == null ? -1 : w[1] - w[0];
        }

        @Override
        public int getSelectedVideoQuality() {
            return selectedQuality;
        }

        @Override
        public long getAvailabilityStartTime() {
            return manifest == null ? 0 : manifest.availabilityStartTime;
        }

        @Override
        public long getPosition() {
            return player == null ? 0 : player.getCurrentPosition();
        }

        @Override
        public float getLivePosition() {
            long[] w = liveWindow();
            // An empty or reversed window gives 0, which also avoids a division by zero below.
            if (w == null || w[1] <= w[0]) {
                return 0;
            }
            // Example: window 1 800 000–3 600 000 and position 2 700 000 give 0.5; positions
            // outside the window clamp to 0 or 1.
            return Math.max(0, Math.min(1, (float) (getPosition() - w[0]) / (w[1] - w[0])));
        }

        /**
         * Added to the position it gives the wall-clock time of live streams.
         */
        @Override
        public long getPresentationTimeOffset() {
            // Only for live streams; with a period start of 0 the offset is the availability start
            // time.
            return isLiveMode() ? manifest.availabilityStartTime + manifest.getPeriod(0).startMs : 0;
        }

        @Override
        public List<MediaFormat> getVideoQualityList() {
            // A copy, so callers can't change the list evaluatorFor reads.
            return new ArrayList<>(videoQualities);
        }

        @Override
        public void onVideoQualityChoosen(int quality) {
            // Ignored before the manifest, when neither the list nor the evaluator exists.
            if (manifest == null || quality < 0 || quality >= videoQualities.size()) {
                return;
            }
            selectedQuality = quality;
            // Takes effect at the video chunk source's next evaluation, without rebuilding the
            // player.
            evaluator.delegate = evaluatorFor(quality);
        }

        /**
         * At the live edge, or the stream is not live.
         */
        @Override
        public boolean isLive() {
            long[] w = liveWindow();
            // Up to 20 000 ms behind the window end still counts as live.
            return !isLiveMode() || w == null || w[1] - getPosition() <= 2 * LIVE_EDGE_LATENCY_MS;
        }

        @Override
        public boolean isLiveMode() {
            return manifest != null && manifest.dynamic;
        }

        @Override
        public List<Subtitle> getSubtitles() {
            return playOptions.getVideoFile().getSubtitles();
        }

        @Override
        public int getTextTrack() {
            return textTrack;
        }

        @Override
        public void setTextTrack(int value) {
            textTrack = value;
            // Without a text renderer only the value is stored, for a later rebuild.
            if (player != null && hasText) {
                player.setSelectedTrack(RENDERER_TEXT, value < 0 ? ExoPlayer.TRACK_DISABLED : value);
            }
            if (value < 0) {
                // Clears cues already on screen when subtitles are turned off.
                onCues(Collections.<Cue>emptyList());
            }
        }

        @Override
        public List<String> getAudioTracks() {
            List<String> tracks = new ArrayList<>();
            int count = player == null ? 0 : player.getTrackCount(RENDERER_AUDIO);
            for (int i = 0; i < count; i++) {
                MediaFormat f = player.getTrackFormat(RENDERER_AUDIO, i);
                // The language code serves as the id when known, otherwise the track id.
                tracks.add(f.language != null ? f.language : f.trackId);
            }
            return tracks;
        }

        @Override
        public int getAudioTrack() {
            return player == null ? -1 : player.getSelectedTrack(RENDERER_AUDIO);
        }

        @Override
        public void setAudioTrack(int value) {
            if (player != null) {
                player.setSelectedTrack(RENDERER_AUDIO, value);
            }
        }

        @Override
        public void playWhenReady() {
            playWhenReady(true);
        }

        @Override
        public void playWhenReady(boolean value) {
            playWhenReady = value;
            // Stored even without a player; buildRenderers applies it.
            if (player != null) {
                player.setPlayWhenReady(value);
            }
        }

        @Override
        public boolean getPlayWhenReady() {
            return playWhenReady;
        }

        /**
         * A backgrounded player keeps its audio and stops feeding video.
         */
        @Override
        public void setBackgrounded(boolean value) {
            backgrounded = value;
            if (player != null) {
                // TRACK_DEFAULT restores the renderer's default video track.
                player.setSelectedTrack(RENDERER_VIDEO, value ? ExoPlayer.TRACK_DISABLED : ExoPlayer.TRACK_DEFAULT);
            }
        }

        @Override
        public boolean getBackgrounded() {
            return backgrounded;
        }

        @Nullable
        @Override
        public Integer getBitrate() {
            return videoFormat == null ? null : videoFormat.bitrate;
        }

        @Override
        public void seekLiveTo(float seekPercentage) {
            long[] w = liveWindow();
            if (w != null) {
                // Example: window 1 800 000–3 600 000 and 0.25 seek to 2 250 000.
                seekTo(w[0] + (long) (seekPercentage * (w[1] - w[0])));
            }
        }

        @Override
        public void seekLive() {
            long[] w = liveWindow();
            if (w != null) {
                // Example: a window ending at 3 600 000 seeks to 3 590 000; a window shorter than
                // 10 000 ms seeks to its start.
                seekTo(Math.max(w[0], w[1] - LIVE_EDGE_LATENCY_MS));
            }
        }

        // MediaPlayerControl; live positions count from the window start

        @Override
        public void start() {
            playWhenReady(true);
        }

        @Override
        public void pause() {
            playWhenReady(false);
        }

        @Override
        public int getDuration() {
            // Live duration is the window length; an unknown duration is 0. The int cast holds
            // values up to 2 147 483 647 ms.
            long[] w = isLiveMode() ? liveWindow() : null;
            if (w != null) {
                return (int) (w[1] - w[0]);
            }
            long duration = player == null ? ExoPlayer.UNKNOWN_TIME : player.getDuration();
            return duration == ExoPlayer.UNKNOWN_TIME ? 0 : (int) duration;
        }

        @Override
        public int getCurrentPosition() {
            long[] w = isLiveMode() ? liveWindow() : null;
            // Example: position 2 700 000 in window 1 800 000–3 600 000 gives 900 000.
            return (int) (getPosition() - (w != null ? w[0] : 0));
        }

        @Override
        public void seekTo(int pos) {
            long[] w = isLiveMode() ? liveWindow() : null;
            // The reverse of getCurrentPosition: 900 000 in that window seeks to 2 700 000.
            seekTo((w != null ? w[0] : 0) + pos);
        }

        @Override
        public boolean isPlaying() {
            // Reports the intent to play, so buffering also counts as playing.
            return player != null && player.getPlayWhenReady();
        }

        @Override
        public int getBufferPercentage() {
            return player == null ? 0 : player.getBufferedPercentage();
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getAudioSessionId() {
            return 0;
        }

        // ExoPlayer.Listener

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            coreListener.onStateChanged(playWhenReady, playbackState);
            if (playbackState == ExoPlayer.STATE_BUFFERING && infoListener != null) {
                // While buffering, the info listener also gets the buffered percentage.
                infoListener.onBufferingUpdate(player.getBufferedPercentage());
            }
            if (playbackState == ExoPlayer.STATE_READY && !prepared) {
                prepared = true;
                stateListener.onPlayerPrepared();
            }
        }

        @Override
        public void onPlayWhenReadyCommitted() {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            coreListener.onError(error);
        }

        // video renderer

        @Override
        public void onDroppedFrames(int count, long elapsed) {
            getLogger().log("dropped frames " + count);
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            // Displayed ratio = width × pixel ratio / height, e.g. 1440×1080 with pixel ratio
            // 1.333 gives about 1.78; a zero height gives 1.
            coreListener.onVideoSizeChanged(width, height, height == 0 ? 1 : width * pixelWidthHeightRatio / height);
        }

        @Override
        public void onDrawnToSurface(Surface surface) {
            getLogger().log("first frame drawn");
        }

        @Override
        public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
            internalErrorListener.onInternalError(e);
        }

        @Override
        public void onCryptoError(MediaCodec.CryptoException e) {
            internalErrorListener.onInternalError(e);
        }

        @Override
        public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
            getLogger().log("decoder " + decoderName);
        }

        // chunk sources

        @Override
        public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format,
                                  long mediaStartTimeMs, long mediaEndTimeMs) {
        }

        @Override
        public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format,
                                    long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
        }

        @Override
        public void onLoadCanceled(int sourceId, long bytesLoaded) {
        }

        @Override
        public void onLoadError(int sourceId, IOException e) {
            internalErrorListener.onInternalError(e);
        }

        @Override
        public void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs) {
        }

        @Override
        public void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs) {
            // Only video format changes update the bitrate reported to the tracker.
            if (sourceId == RENDERER_VIDEO) {
                videoFormat = format;
                getLogger().log("video format " + format);
            }
        }

        /**
         * The first window of a stream started "with start window" moves playback to its start.
         */
        @Override
        public void onAvailableRangeChanged(int sourceId, TimeRange availableRange) {
            if (sourceId != RENDERER_VIDEO) {
                return;
            }
            // The bounds are read into a fresh array, in ms, for each change.
            window = availableRange.getCurrentBoundsMs(new long[2]);
            if (!windowStartApplied) {
                windowStartApplied = true;
                // Only the first range can trigger the start seek.
                if (isLiveMode() && playOptions.isWithStartWindow()) {
                    // liveWindow() can't be null here, as window was just set; with a timeshift
                    // the seek goes to the shortened start.
                    seekTo(liveWindow()[0]);
                }
            }
        }

        // DRM and manifest refreshes

        @Override
        public void onDrmKeysLoaded() {
            getLogger().log("drm keys loaded");
        }

        @Override
        public void onDrmSessionManagerError(Exception e) {
            internalErrorListener.onInternalError(e);
        }

        @Override
        public void onManifestRefreshStarted() {
        }

        @Override
        public void onManifestRefreshed() {
        }

        @Override
        public void onManifestError(IOException e) {
            internalErrorListener.onInternalError(e);
        }

        @Override
        public void onCues(List<Cue> cues) {
            if (captionListener != null) {
                captionListener.onCues(cues);
            }
        }
    }

    /**
     * Lets the quality choice replace the adaptive evaluator of a running stream.
     */
    private static class SwitchableEvaluator implements FormatEvaluator {
        /**
         * volatile so a delegate set on the handler thread is seen by whichever thread calls
         * evaluate.
         */
        volatile FormatEvaluator delegate;

        @Override
        public void enable() {
            // A delegate must be present: onManifest sets it before the renderers are built.
            delegate.enable();
        }

        @Override
        public void disable() {
            delegate.disable();
        }

        @Override
        public void evaluate(List<? extends MediaChunk> queue, long playbackPositionUs, Format[] formats,
                             Evaluation evaluation) {
            delegate.evaluate(queue, playbackPositionUs, formats, evaluation);
        }
    }
}
