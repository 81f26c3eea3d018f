/*
 * Hosts one ObvoLorPlayer on a SurfaceView and connects it to the app's media controller and to
 * the parent that parent() finds. AndroidAnnotations injects views, beans and arguments, then
 * calls setup. setup builds the controller, applies details pushed so far, builds PlayOptions from
 * the arguments, starts the player and keeps the video session alive. Player callbacks drive the
 * buffering spinner, a one-time seek to the bookmark, the frame's aspect ratio, and the end and
 * error reports. Resume and pause toggle background mode and a once-per-second bitrate label;
 * onDestroyView releases the player.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import carbon.widget.ProgressBar;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlayer;
import com.prilatro.obvolor.player.controller.StyledMediaController;

import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

import pl.obvolor.player.ObvoLorPlayer;
import pl.obvolor.player.models.PlaybackError;
import pl.obvolor.player.models.VideoFile;
import pl.obvolor.player.tracker.Session;
import pl.obvolor.player.tracker.TrackerConfig;
import pl.obvolor.player.utils.PlayOptions;
import pl.prilatro.obvolor.portal.BuildConfig;
import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.managers.EpgDetailsManager;
import pl.prilatro.obvolor.portal.managers.LoginManager;
import pl.prilatro.obvolor.portal.managers.PlayerConfigurationManager;
import pl.prilatro.obvolor.portal.managers.RecordingsManager;
import pl.prilatro.obvolor.portal.managers.VideoSessionKeeper;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.models.Tracking;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToStringHelper;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.RecordingButton;
import pl.prilatro.obvolor.portal.views.VectraTvInvisibleMediaController;
import pl.prilatro.obvolor.portal.views.VectraTvStyledMediaController;

import timber.log.Timber;

/**
 * Plays one stream on its surface with the app's media controller. The hosting fragment (or
 * activity) implements PlayerFragmentParent; details it pushes before the controller exists are
 * kept and applied once it is built.
 */
@EFragment(R.layout.fragment_player)
public class PlayerFragment extends BaseFragment
        implements ObvoLorPlayer.PlayerListener, VectraTvStyledMediaController.ControllerCallback {

    /**
     * Catchup is passed as a flag to the styled controller; only Live can show the record buttons.
     */
    public enum MediaType {Live, Catchup}

    /**
     * Looked up again on every use through parent(), so each call is skipped when no parent
     * implements it.
     */
    public interface PlayerFragmentParent {
        void onVideoSizeChanged();

        void onError(PlaybackError error);

        void share();

        void onPlayerAttached();

        void remoteClicked();

        void onPlaybackFinished();

        void onInfoClicked();
    }

    @ViewById
    protected SurfaceView playersurface;
    @ViewById
    protected AspectRatioFrameLayout videoFrame;
    @ViewById
    protected TextView bitrate;
    @ViewById
    protected ProgressBar buffer;
    @ViewById
    protected View surfaceContainer;

    @Bean
    protected LoginManager loginManager;
    @Bean
    protected RecordingsManager recordingsManager;
    @Bean
    protected RestClient restClient;
    @Bean
    protected CurrentTimeProvider currentTimeProvider;
    @Bean
    protected EpgDetailsManager epgDetailsManager;
    @Bean
    protected ItemSizeResolver itemSizeResolver;
    @Bean
    protected PlayerConfigurationManager playerConfigurationManager;
    @Bean
    protected VideoSessionKeeper videoSessionKeeper;
    @Bean
    protected EventBus bus;
    @Bean
    protected Strings strings;
    @Bean
    protected ToastUtils toastUtils;

    @FragmentArg
    protected boolean invisibleController;
    @FragmentArg
    protected String url;
    @FragmentArg
    protected MediaType mediaType;
    @FragmentArg
    protected String title;
    /**
     * Survives recreation as instance state. It is the VideoFile's third argument and the
     * tracker's fallback product id.
     */
    @FragmentArg
    @InstanceState
    protected Integer productId;
    /**
     * Seconds from the start where playback begins.
     */
    @FragmentArg
    protected Integer bookmark;
    @FragmentArg
    protected Integer minBuffer;
    @FragmentArg
    protected Integer minRebuffer;
    @FragmentArg
    protected Long manifestMaxBitrate;
    @FragmentArg
    protected Boolean live;
    @FragmentArg
    protected Boolean hd;
    @FragmentArg
    protected Boolean timeshift;
    @FragmentArg
    protected Long timeshiftStart;
    @FragmentArg
    protected Long timeshiftStartDate;
    @FragmentArg
    protected Long maxBitrate;
    @FragmentArg
    protected int orientation;
    @FragmentArg
    protected String tracking;
    @FragmentArg
    protected Integer timeshiftDurationSeconds;
    @FragmentArg
    protected String videoSessionId;
    @FragmentArg
    protected Integer rating;
    @FragmentArg
    protected long sessionTimeout;

    /**
     * 16:9 until the stream reports its size.
     */
    @InstanceState
    protected float videoWidth = 960;
    /**
     * Both sizes are saved as instance state, so a recreated fragment starts with the last known
     * aspect ratio.
     */
    @InstanceState
    protected float videoHeight = 540;

    /**
     * Null before setup and after onDestroyView; the lifecycle methods check for that.
     */
    private ObvoLorPlayer player;
    private VectraTvStyledMediaController controller;
    /**
     * Set at the first READY state, so the bookmark seek and the first controller show happen
     * once.
     */
    private boolean started;

    /**
     * Details pushed by the parent are stored here. applyDetails can then apply them whenever the
     * controller exists, including one built later.
     */
    private String programTitle;
    private String programInfo;
    private float programProgress = -1;
    /**
     * Tells a pushed programme info, which may hold nulls, apart from none at all.
     */
    private boolean programInfoSet;
    /**
     * Null until the parent decides, and showShare is not called before then.
     */
    private Boolean shareShown;
    /**
     * A null id means no favourite state has been pushed yet.
     */
    private Integer favouriteId;
    private boolean favourite;
    private EpgProgram program;
    private boolean hideRecord;

    /**
     * Handler of the thread that creates the fragment; it runs the bitrate polling.
     */
    final Handler handler = new Handler();
    /**
     * Reposts itself every 1000 ms. onResume starts it and onPause removes it, so the label
     * updates only while resumed.
     */
    final Runnable bitrateUpdater = new Runnable() {
        @Override
        public void run() {
            updateBitrate();
            handler.postDelayed(this, 1000);
        }
    };

    @AfterViews
    protected void setup() {
        log("setup " + mediaType + " " + url);
        controller = invisibleController ? new VectraTvInvisibleMediaController(getActivity())
                : new VectraTvStyledMediaController(getActivity(), mediaType == MediaType.Catchup);
        // Record buttons get the programme only while the controller view is being built.
        if (program != null) {
            controller.setProgramId(program.getId());
        }
        controller.setAnchorView(surfaceContainer);
        controller.setControllerCallback(this);
        controller.setActionListener(new StyledMediaController.ActionListener() {
            @Override
            public void onBackPressed() {
                // A detached fragment has no activity to go back in.
                if (getActivity() == null) {
                    return;
                }
                // Tablets get free rotation back; phones return to portrait before leaving the
                // player.
                if (isTablet()) {
                    getMainActivity().unlockOrientation();
                } else {
                    getMainActivity().lockOrientationPortrait();
                }
                getActivity().onBackPressed();
            }
        });
        // The info button appears on tablets only.
        controller.showInfoButton(isTablet());
        // Both need controller to be set, so they follow its creation.
        updateOrientation();
        applyDetails();

        // The spinner stays visible until the first state that is neither preparing nor buffering.
        buffer.setVisibility(View.VISIBLE);
        // Uses the saved sizes, so after recreation the frame keeps its shape before the stream
        // reports one.
        videoFrame.setAspectRatio(videoWidth / videoHeight);
        surfaceContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that arrive after onDestroyView find no controller.
                if (controller == null) {
                    return;
                }
                if (controller.isShowing()) {
                    controller.hide();
                } else {
                    controller.show();
                }
            }
        });

        player = new ObvoLorPlayer(getActivity(), playersurface);
        player.setPlayerListener(this);
        player.setMediaController(controller);
        // The tracking argument is unwrapped into a Tracking object. Without it, no tracker
        // session is attached.
        if (tracking != null) {
            player.setEventsTracker(new Session(buildTrackerConfig(ToStringHelper.unwrap(tracking))));
        }
        player.start(buildPlayOptions());
        // Starts the keep-alive for videoSessionId with sessionTimeout. onDestroy stops it unless
        // the activity is only changing configuration.
        videoSessionKeeper.startKeepingAlive(videoSessionId, sessionTimeout);

        // The parent learns of the player only after it has been started.
        if (parent() != null) {
            parent().onPlayerAttached();
        }
    }

    private PlayOptions buildPlayOptions() {
        // The URL is read as a JSON playlist. The session id goes on the file and into the
        // options.
        VideoFile videoFile = new VideoFile(Uri.parse(url), VideoFile.TYPE_JSON, productId == null ? null : productId.toString());
        videoFile.setVideoSessionId(videoSessionId);
        // Nullable arguments are passed on as given. Timeshift counts only when it is TRUE, so
        // null means off. Hardware decoding is turned off once
        // ObvoLorPlayer.hasHardwareDecoderError reports true, and Timber logging follows debug
        // builds.
        PlayOptions.Builder builder = PlayOptions.builder()
                .withVideoFile(videoFile)
                .withVideoSessionId(videoSessionId)
                .withMaxBitrate(maxBitrate)
                .withManifestMaxBitrate(manifestMaxBitrate)
                .withMinBufferMs(minBuffer)
                .withMinRebufferMs(minRebuffer)
                .withTimeshiftStart(timeshiftStart)
                .withTimeshiftStartDate(timeshiftStartDate)
                // after the start, which turns timeshift on by itself
                .withHasTimeshift(Boolean.TRUE.equals(timeshift))
                .withHardwareDecoding(!ObvoLorPlayer.hasHardwareDecoderError(getActivity()))
                .withTimberLog(BuildConfig.DEBUG);
        // A missing duration is simply not set.
        if (timeshiftDurationSeconds != null) {
            builder.withTimeshiftDuration(timeshiftDurationSeconds, TimeUnit.SECONDS);
        }
        return builder.build();
    }

    private TrackerConfig buildTrackerConfig(Tracking t) {
        // The subscriber id falls back to the logged-in user. The terminal is Tablet or Phone,
        // depending on the device type.
        TrackerConfig config = TrackerConfig.create(getActivity())
                .setSessionId(t.getSessionId())
                .setEndpointUrl(t.getUrl())
                .setCustomData(t.getCustomParams())
                .setSubscriberId(t.getSubscriberId() != null ? t.getSubscriberId() : loginManager.getUserId())
                .setTerminal(isTablet() ? TrackerConfig.Terminal.Tablet : TrackerConfig.Terminal.Phone);
        if (t.getCustomerId() != null) {
            config.setCustomerId(t.getCustomerId());
        }
        // The tracking content id wins over productId; with neither, no product id is set.
        Integer contentId = t.getContentId() != null ? t.getContentId() : productId;
        if (contentId != null) {
            config.setProductId(contentId);
        }
        return config;
    }

    private PlayerFragmentParent parent() {
        // A parent fragment takes precedence over the activity. null means nobody listens, and
        // every caller then skips the call.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof PlayerFragmentParent) {
            return (PlayerFragmentParent) parentFragment;
        }
        if (getActivity() instanceof PlayerFragmentParent) {
            return (PlayerFragmentParent) getActivity();
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Leaves background mode and starts the bitrate poll; player is null once the view is
        // gone.
        if (player != null) {
            player.setBackgrounded(false);
        }
        handler.post(bitrateUpdater);
    }

    @Override
    public void onPause() {
        // Polling stops before the player is backgrounded, mirroring onResume.
        handler.removeCallbacks(bitrateUpdater);
        if (player != null) {
            player.setBackgrounded(true);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Drops the bitrate poll and anything else posted before the player is released.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            // Clearing the references turns later callbacks and setters into no-ops through their
            // null checks.
            player = null;
        }
        controller = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // A fragment recreated after rotation goes on with the same video session.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            videoSessionKeeper.stop(videoSessionId);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation changes handled in place re-run the toolbar and centering choice.
        updateOrientation();
    }

    /**
     * In landscape the video fills the screen, so the controller shows its own toolbar.
     */
    private void updateOrientation() {
        if (controller == null) {
            return;
        }
        controller.showToolbar(itemSizeResolver.isLandscape());
        controller.setControlsToCenter(itemSizeResolver.isLandscape());
    }

    private void updateBitrate() {
        if (bitrate == null || player == null) {
            return;
        }
        Integer bps = player.getBitrate();
        // Uses integer division: 2500000 bps shows "2500 kbps", and an unknown bitrate clears the
        // label.
        bitrate.setText(bps == null ? "" : bps / 1000 + " kbps");
    }

    // player

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        log("state " + playWhenReady + " " + playbackState);
        if (buffer != null) {
            // Shown only while preparing or buffering, hidden in every other state.
            buffer.setVisibility(playbackState == ExoPlayer.STATE_PREPARING || playbackState == ExoPlayer.STATE_BUFFERING
                    ? View.VISIBLE : View.GONE);
        }
        if (playbackState == ExoPlayer.STATE_READY && !started) {
            started = true;
            // Converts seconds to milliseconds, so a bookmark of 90 seeks to 90000. A null or 0
            // bookmark means no seek.
            if (bookmark != null && bookmark > 0) {
                player.getPlayerControls().seekTo((int) TimeUnit.SECONDS.toMillis(bookmark));
            }
            // The invisible controller is never shown or activated here.
            if (!invisibleController && controller != null) {
                controller.setActive();
                controller.show();
            }
        }
        // Reported on every ENDED state, not only the first.
        if (playbackState == ExoPlayer.STATE_ENDED && parent() != null) {
            parent().onPlaybackFinished();
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float ratio) {
        log("video size " + width + "x" + height + " " + ratio);
        // A zero height or a non-positive ratio would give a degenerate aspect, so such reports
        // are ignored.
        if (height == 0 || ratio <= 0) {
            return;
        }
        // Width is derived from height and ratio, not taken from the reported width: height 720
        // with ratio 1.7778 gives 1280.
        videoWidth = height * ratio;
        videoHeight = height;
        if (videoFrame != null) {
            videoFrame.setAspectRatio(ratio);
        }
        if (parent() != null) {
            parent().onVideoSizeChanged();
        }
    }

    @Override
    public void onError(PlaybackError error) {
        Timber.e("playback error " + error);
        // Hides the spinner and passes the error on; the player is not released here.
        if (buffer != null) {
            buffer.setVisibility(View.GONE);
        }
        if (parent() != null) {
            parent().onError(error);
        }
    }

    // controller

    @Override
    public void remoteClicked() {
        if (parent() != null) {
            parent().remoteClicked();
        }
    }

    @Override
    public void toggleFullscreen() {
        getMainActivity().toggleFullscreen();
    }

    @Override
    public boolean isFullscreenLocked() {
        // False while detached, since there is no activity to ask.
        return getActivity() != null && getMainActivity().isLandscapeLocked();
    }

    @Override
    public void share() {
        if (parent() != null) {
            parent().share();
        }
    }

    @Override
    public void showInfo() {
        if (parent() != null) {
            parent().onInfoClicked();
        }
    }

    // details pushed by the parent

    public float getVideoWidth() {
        return videoWidth;
    }

    public float getVideoHeight() {
        return videoHeight;
    }

    public void setTitle(String title) {
        // Stored even before setup; applyDetails sends it once the controller exists.
        this.title = title;
        applyDetails();
    }

    /**
     * A negative progress hides the programme progress bar.
     */
    public void setProgramInfo(String title, String info, float progress) {
        programTitle = title;
        programInfo = info;
        programProgress = progress;
        // Marks that info was pushed, even when title and info are null.
        programInfoSet = true;
        applyDetails();
    }

    public void showShare(boolean show) {
        shareShown = show;
        applyDetails();
    }

    public void setFavourite(int productId, boolean favourite) {
        favouriteId = productId;
        this.favourite = favourite;
        applyDetails();
    }

    /**
     * A live programme may be recorded from the controller when its channel allows it; hideRecord
     * (false from every screen) turns that off.
     */
    public void setProgramId(EpgProgram program, boolean hideRecord) {
        this.program = program;
        this.hideRecord = hideRecord;
        // Without a controller, only the fields are stored, and setup passes the id on later.
        if (controller != null && program != null) {
            controller.setProgramId(program.getId());
            // the controller hands the id to its record buttons only while it builds its view
            ((RecordingButton) controller.findViewById(R.id.record)).setProgramId(program.getId());
            ((RecordingButton) controller.findViewById(R.id.record2)).setProgramId(program.getId());
        }
        // Re-evaluates visibility, since both the programme and hideRecord may have changed.
        updateRecordButtons();
    }

    private void applyDetails() {
        if (controller == null) {
            return;
        }
        // Only details actually pushed are sent, so calling this again re-sends the same values.
        if (title != null) {
            controller.setTitle(title);
        }
        if (programInfoSet) {
            controller.setProgramInfo(programTitle, programInfo, programProgress);
        }
        if (shareShown != null) {
            controller.showShare(shareShown);
        }
        if (favouriteId != null) {
            controller.setFavorite(favouriteId, favourite);
        }
        updateRecordButtons();
    }

    private void updateRecordButtons() {
        if (controller == null) {
            return;
        }
        // Shown only for a live stream with a known programme, recordings enabled, the channel's
        // live data allowing recording, and hideRecord false.
        boolean show = !hideRecord && mediaType == MediaType.Live && program != null && recordingsManager.isEnabled()
                && program.getLive() != null && program.getLive().isRecordingEnabled();
        // Recordable while the programme's end lies after the provider's current time. One ending
        // 1000 ms from now still counts; one that has ended does not.
        boolean recordable = program != null && program.getTill() != null
                && program.getTill().getTime() > currentTimeProvider.currentTimeMillis();
        controller.updateRecordButtonsState(show, recordable, R.drawable.ic_rec_inactive_36);
    }

    @Override
    protected void log(String txt) {
        // Prefixes every line with "PLAYERFR ".
        Timber.i("PLAYERFR " + txt);
    }
}
