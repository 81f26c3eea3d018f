/*
 * Hosts a live channel screen that pairs a player child fragment with a channel-details child
 * fragment and keeps both fed from several managers. On resume it registers on the event bus,
 * requests programme details and a player configuration, and reacts to the managers' change
 * events. A configuration answer matching this screen's request tag builds and attaches the
 * player. A details answer updates the toolbar, favourite button and player, then schedules the
 * next details reload for the end of the current programme. On pause the bus is dropped, the
 * pending reload is cancelled and the player fragment is removed, so each resume starts a fresh
 * player.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Configuration;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer.MediaCodecTrackRenderer;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.RandomStringUtils;
import org.greenrobot.eventbus.Subscribe;

import pl.obvolor.player.exceptions.NotifyDeveloperException;
import pl.obvolor.player.models.PlaybackError;
import pl.obvolor.player.utils.PlayOptions;
import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.managers.EpgDetailsManager;
import pl.prilatro.obvolor.portal.managers.LiveRecommendationsManager;
import pl.prilatro.obvolor.portal.managers.PlayerConfigurationManager;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.models.PlayerConfiguration;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.FavoriteButton;

import timber.log.Timber;

@EFragment(R.layout.fragment_video)
public class VideoFragment
        extends BaseFragment implements PlayerFragment.PlayerFragmentParent {

    /**
     * Tags let the child fragments be found again in the child fragment manager after the parent
     * is recreated, instead of adding duplicates.
     */
    private static final String TAG_DETAILS = "details_fragment";
    private static final String TAG_VIDEO = "video_fragment";

    /**
     * Kept both as an argument and as saved state, so it survives recreation; every manager lookup
     * in this class is keyed by it.
     */
    @FragmentArg
    @InstanceState
    protected Integer productId;

    /**
     * Only the value "LIVE" leads anywhere in play() and startMoviePlayerFrom(); any other type
     * makes both do nothing.
     */
    @FragmentArg
    protected String productType;

    @ViewById
    protected Toolbar toolbar;

    @ViewById
    protected FrameLayout frame;

    @ViewById
    protected FavoriteButton favorite;

    @ViewById
    protected TextView channelUnavailable;

    @ViewById
    protected ImageView channelUnavailableInfo;

    @ViewById
    protected ImageView unavailableCover;

    @Bean
    protected EpgDetailsManager epgDetailsManager;

    @Bean
    protected LiveRecommendationsManager liveRecommendationsManager;

    @Bean
    protected PlayerConfigurationManager playerConfigurationManager;

    @Bean
    protected RestClient restClient;

    @Bean
    protected EventBus bus;

    @Bean
    protected ItemSizeResolver itemSizeResolver;

    @Bean
    protected ToastUtils toastUtils;

    @Bean
    protected CurrentTimeProvider currentTimeProvider;

    /**
     * Reused from the child fragment manager by tag when present; created once in setup()
     * otherwise.
     */
    private ChannelDetailsFragment channelDetailsFragment;

    /**
     * First programme of the loaded EPG, taken as the one airing now; null until details arrive or
     * when the EPG has no programmes.
     */
    private EpgProgram program;

    private Epg epg;

    /**
     * Random tag created once and kept in saved state, so configuration events for requests made
     * before a recreation are still recognised as this screen's own.
     */
    @InstanceState
    protected String playerConfRequestTag;

    private PlayerFragment playerFragment;

    /**
     * Saved state, so the single decoder-error retry is not granted again after the fragment is
     * recreated.
     */
    @InstanceState
    protected boolean error13dispatched;
    @InstanceState
    protected boolean loadedOnce;

    /**
     * Runs once the views are injected, before onResume() loads details and starts playback.
     */
    @AfterViews
    protected void setup() {
        if (isFirstRun()) {
            playerConfigurationManager.clearError();
        }
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_36);
        // Tablets get free rotation back and phones are forced to portrait before going back, so
        // the previous screen is not left in the player's orientation.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTablet()) {
                    getMainActivity().unlockOrientation();
                } else {
                    getMainActivity().lockOrientationPortrait();
                }
                getMainActivity().onBackPressed();
            }
        });
        if (playerConfRequestTag == null) {
            playerConfRequestTag = RandomStringUtils.random(8);
        }
        // Reuses the details fragment restored by the child fragment manager; replacing it again
        // would discard its state.
        channelDetailsFragment = (ChannelDetailsFragment) getChildFragmentManager().findFragmentByTag(TAG_DETAILS);
        if (channelDetailsFragment == null) {
            channelDetailsFragment = ChannelDetailsFragment_.builder()
                                                            .build();
            getChildFragmentManager().beginTransaction()
                                     .replace(R.id.details_frame, channelDetailsFragment)
                                     .commit();
        }

        // Skips a second request when recommendations for this product are already on the way.
        if (!liveRecommendationsManager.isLoading(productId)) {
            log("load recom");
            liveRecommendationsManager.loadRecommendations(productId);
        }
        // Posted so any other mini video player closes while this full screen one is active.
        bus.post(new MiniVideoFragmentV.RemoveOtherMiniVideos());
        // Starts with a 16:9 frame until the player reports the real video size.
        setVideoSize(960.0F, 540.0F);
        reset();
    }

    /**
     * Only on a first run are loadedOnce and this product's stored configuration error cleared; a
     * recreated fragment keeps both.
     */
    private void reset() {
        if (isFirstRun()) {
            loadedOnce = false;
            playerConfigurationManager.clearError(productId);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onVideoSizeChanged();
    }

    /**
     * Called by the player when the stream size changes and from onConfigurationChanged(), so the
     * frame is resized on rotation too.
     */
    @Override
    public void onVideoSizeChanged() {
        if (playerFragment == null) {
            return;
        }
        log("video countPrograms changed w " + playerFragment.getVideoWidth() + " " + playerFragment.getVideoHeight());
        setVideoSize(playerFragment.getVideoWidth(), playerFragment.getVideoHeight());
    }

    private void logException(Exception e) {
        if (e == null) {
            return;
        }
        Crashlytics.logException(e);
    }

    /**
     * Handles player errors in a fixed order: connection failures first, then logging, then fatal
     * errors with a single decoder retry, while non-fatal errors are ignored.
     */
    @Override
    public void onError(final PlaybackError error) {
        log("error " + error.getCode() + " " + error.getMsg());
        if (getActivity() == null || !isAdded()) {
            return;
        }
        if (error.getException() != null) {
            log("error " + error.getException().getMessage());
            // A failed connection is shown as a no-network dialog whose dismissal leaves the
            // screen; any exception message containing that text qualifies.
            if (error.getException().getMessage() != null &&
                    error.getException().getMessage().toLowerCase().contains("unable to connect")) {

                // When a dialog is already flagged as shown, this call only clears the flag and
                // shows nothing, so the next such error shows a dialog again.
                if (errorShown) {
                    errorShown = false;
                    return;
                }
                toastUtils.showErrorDialog(getActivity(), getString(R.string.no_network_error), new ToastUtils.OnDismiss() {
                    @Override
                    public void dismiss() {
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().onBackPressed();
                    }
                });
                errorShown = true;
                return;
            }
        }
        // Unknown codes are sent to Crashlytics; logException() drops a null exception.
        if (error.getCode() == PlaybackError.CODE_UNKNOWN) {
            logException(error.getException());
        }
        if (error.getType() == PlaybackError.TYPE_FATAL) {
            // code 13: decoder error, retried once after recreating the player
            if (error.getCode() == PlaybackError.CODE_DECODER) {
                logException(new NotifyDeveloperException("Decoder error, hardDeco=" + PlayOptions.isHardwareDecoding(), error.getException()));
                if (!error13dispatched) {
                    Timber.i("fall13 recreate " + MediaCodecTrackRenderer.forceDecoderError);
                    toastUtils.dev("Recreate!");
                    error13dispatched = true;
                    errorMessageDisplayed = true;
                    // After 2000 ms the forced decoder error flag in the renderer is cleared and a
                    // new configuration is requested, which leads to a new player once it arrives.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            errorMessageDisplayed = false;
                            MediaCodecTrackRenderer.forceDecoderError = false;
                            play();
                        }
                    }, 2000);
                    return;
                } else {
                    Timber.i("fall13 NO recreate " + MediaCodecTrackRenderer.forceDecoderError);
                    toastUtils.dev("NO Recreate. can't fix 13");
                }

            }
            // A RuntimeException thrown while building or showing the dialog, for example with a
            // detached activity, ends the handler quietly.
            try {
                if (errorShown) {
                    errorShown = false;
                    return;
                }
                new MaterialDialog.Builder(getActivity())
                        .content(error.getMsg())
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.text_accent)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            }
                        })
                        .show();
                errorShown = true;
            } catch (RuntimeException e) {
                return;
            }

        } else {
            return;
        }
    }

    /**
     * Landscape fills the parent in both directions; portrait keeps the frame width and sets the
     * height from the aspect ratio. Example: 960x540 gives a ratio of about 1.78, so a resolved
     * width of 1080 gives a height of (int)(1080 / 1.78) = 607.
     */
    private void setVideoSize(float width, float height) {
        if (frame == null) {
            return;
        }
        log("frame before " + frame.getWidth() + " " + frame.getHeight());
        ViewGroup.LayoutParams layoutParams = frame.getLayoutParams();
        if (itemSizeResolver.isLandscape()) {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            float aspectRatio = width / height;
            // A zero height is caught after the ratio is computed, and the frame is made square
            // from the resolved width.
            if (height == 0) {
                layoutParams.height = itemSizeResolver.getWidth();
            } else {
                layoutParams.height = (int) (itemSizeResolver.getWidth() / aspectRatio);
            }
        }
        log("set frame countPrograms " + layoutParams.width + " " + layoutParams.height);
        frame.setLayoutParams(layoutParams);
        // The toolbar is hidden in landscape so the video can take the whole screen.
        toolbar.setVisibility(itemSizeResolver.isLandscape() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void log(String txt) {
        Timber.i("VIDA2 " + txt);
    }

    /**
     * Registration comes before the requests so their change events are not missed; play() also
     * sets loadedOnce.
     */
    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        loadDetails();
        play();
        update();
    }

    /**
     * The result arrives later as an EpgDetailsManager.Changed event, handled in onEvent().
     */
    private void loadDetails() {
        log("load details");
        epgDetailsManager.loadDetails(productId);
    }

    protected Epg getEpg() {
        return epg;
    }

    protected EpgProgram getProgram() {
        return program;
    }

    /**
     * Events for other products are ignored. For this product the details fragment and titles are
     * refreshed, the favourite button is set up, a reload is timed to the end of the current
     * programme, and playback may start.
     */
    @Subscribe
    public void onEvent(EpgDetailsManager.Changed changer) {
        log("epg program details changed " + epgDetailsManager.isLoading(productId) + " "
                + epgDetailsManager.isLoaded(productId));
        if (changer.getId() == productId) {
            epg = epgDetailsManager.getProductDetails(productId);
            if (epg != null) {
                channelDetailsFragment.setEpg(epg);
            }
            update();

            // Default reload period of 60 s, used when the EPG is missing or has no programmes.
            long time = 60 * 1000;
            if (epg != null && epg.countPrograms() > 0) {
                program = epg.getEpgProgrammes().get(0);

                // A negative programme id hides the favourite button.
                if (program.getId() < 0) {
                    favorite.setVisibility(View.GONE);
                } else {
                    favorite.setProductAndValue(epg.getId(), null, epg.isFavorite());
                    favorite.setVisibility(View.VISIBLE);
                }

                // Reload 2 s after the programme ends. Example: ending 30 s from now gives 30000 +
                // 2000 = 32000 ms; if it ended more than 2 s ago the result is not positive and
                // 10000 ms is used.
                time = program.getTill().getTime() - currentTimeProvider.currentTimeMillis() + 2000;
                Timber.i("reload period " + time);
                if (time <= 0) {
                    time = 10000;
                }
                Timber.i("reload period 2 " + time);
            }
            updateDetails();
            scheduleReload(time);
            // Playback starts only when loadedOnce is false, details are loaded, and the stored
            // error is neither DeviceLimit nor ParentalControl; play is a counter shown in
            // developer toasts.
            if (playerConfigurationManager.getError(productId) != PlayerConfigurationManager.ErrorType.DeviceLimit &&
                    playerConfigurationManager.getError(productId) != PlayerConfigurationManager.ErrorType.ParentalControl &&
                    !loadedOnce && getEpg() != null) {
                toastUtils.dev("Play " + (++play));
                play();
            }
        }
    }

    /**
     * The player gets title, share visibility, favourite state and programme only when both the
     * player and the EPG exist; onPlayerAttached() calls this again so a player added before
     * details arrive still receives them.
     */
    private void updateDetails() {
        log("UPDD playerFragment=" + playerFragment + ", getEpg=" + getEpg() + ", getProgram=" + getProgram());
        toolbar.setTitle(getCurrentToolbarTitle());
        if (playerFragment != null && getEpg() != null) {
            playerFragment.setTitle(getCurrentToolbarTitle());
            playerFragment.showShare(getEpg().hasShareUrl());
            playerFragment.setFavourite(getEpg().getId(), getEpg().isFavorite());
            playerFragment.setProgramId(getProgram(), false);
        }
    }

    /**
     * Gives "channel: programme" when both are known and the channel title when only the EPG is
     * known; a programme without an EPG, or no EPG at all, gives null.
     */
    @Nullable
    private String getCurrentToolbarTitle() {
        if (getProgram() != null) {
            if (getEpg() != null) {
                return getEpg().getTitle() + ": " + getProgram().getTitle();
            }
        } else if (getEpg() != null) {
            return getEpg().getTitle();
        }
        return null;
    }

    /**
     * Cancelling first keeps a single pending reload, so repeated detail events do not stack
     * timers.
     */
    private void scheduleReload(long time) {
        log("reload in " + time);
        cancelReload();
        handler.postDelayed(reloader, time);
    }

    int play = 0;

    /**
     * Bound to the looper of the thread that constructs the fragment; used for both the reload
     * timer and the decoder retry delay.
     */
    final Handler handler = new Handler();

    final Runnable reloader = new Runnable() {
        @Override
        public void run() {
            loadDetails();
        }
    };

    private void cancelReload() {
        handler.removeCallbacks(reloader);
    }

    /**
     * Recommendations reach the details fragment only for this product and only once fully loaded.
     */
    @Subscribe
    public void onEvent(LiveRecommendationsManager.Changed changed) {
        log("epg recom details changed " + liveRecommendationsManager.isLoading(productId) + " "
                + liveRecommendationsManager.isLoaded(productId));
        if (changed.getId() == productId && liveRecommendationsManager.isLoaded(productId)) {
            channelDetailsFragment.setRecommendations(liveRecommendationsManager.getRecommendations(productId));
        }
    }

    /**
     * Applied on resume and after each details change; recommendations loaded before the listener
     * was registered are pushed here.
     */
    private void update() {
        log("updated details");
        toolbar.setTitle(getCurrentToolbarTitle());
        if (liveRecommendationsManager.isLoaded(productId)) {
            channelDetailsFragment.setRecommendations(liveRecommendationsManager.getRecommendations(productId));
        }
        updateUnavailableCover();
    }

    /**
     * The player is torn down on every pause and rebuilt by the next resume through play().
     */
    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
        cancelReload();
        killPlayer();
    }

    /**
     * The cover is refreshed for every configuration change, even ones for other requests, before
     * the tag filter applies.
     */
    @Subscribe
    public void onEvent(PlayerConfigurationManager.StateChanged changed) {
        updateUnavailableCover();
        log("pconf changed " + playerConfigurationManager.isLoading(productId));
        if (!changed.isEqual(productId, playerConfRequestTag)) {
            log("pconf: not my req");
            return;
        }
        if (playerConfigurationManager.isLoading(productId)) {
            return;
        }
        // A finished request with a stored configuration starts the player and hides the
        // unavailable text; a finished request without one leaves the cover to show the error.
        if (playerConfigurationManager.has(productId)) {
            log("pconf playCount PROD ID " + productId);
            play(playerConfigurationManager.get(productId));
            channelUnavailable.setVisibility(View.GONE);
        }
    }

    /**
     * Only a type equal to "LIVE" sets match to 0 and asks the manager for a live configuration
     * under this screen's tag; the answer comes back as a StateChanged event.
     */
    private void play() {
        loadedOnce = true;
        String type = productType;
        char match = 65535;
        switch (type.hashCode()) {
            case 2337004:
                if (type.equals("LIVE")) {
                    match = 0;
                    break;
                }
                break;
        }
        switch (match) {
            case 0:
                playerConfigurationManager.loadForLive(productId, playerConfRequestTag);
                break;
            default:
                break;
        }
    }

    private void play(PlayerConfiguration configuration) {
        startMoviePlayerFrom(productId);
    }

    /**
     * Reads the configuration stored for the product from the manager and builds a live player
     * with a one-hour timeshift window, the session id and the remaining session time, then puts
     * it into the video frame under TAG_VIDEO.
     */
    private void startMoviePlayerFrom(int productId) {
        PlayerConfiguration configuration = playerConfigurationManager.get(productId);
        String type = productType;
        char match = 65535;
        switch (type.hashCode()) {
            case 2337004:
                if (type.equals("LIVE")) {
                    match = 0;
                    break;
                }
                break;
        }
        switch (match) {
            case 0:
                playerFragment = PlayerFragment_.builder()
                                                .url(restClient.getLivePlaylistUrl(productId,
                                                        configuration.getVideoSessionId()))
                                                .live(true)
                                                .tracking(configuration.getTracking().serialize())
                                                .timeshiftDurationSeconds(60 * 60)
                                                .timeshift(configuration.isTimeshiftAvailable())
                                                .timeshiftStart(configuration.getTimeshiftStart())
                                                .timeshiftStartDate(configuration.getStartMillis())
                                                .productId(productId)
                                                .videoSessionId(configuration.getVideoSessionId())
                                                .rating(configuration.getDisplayRating())
                                                .sessionTimeout(configuration.getVideoSession()
                                                                             .getSessionTimeLeft())
                                                .mediaType(PlayerFragment.MediaType.Live)
                                                .build();
                // Set before the transaction so the player has the current programme as soon as it
                // is attached.
                playerFragment.setProgramId(program, false);
                getChildFragmentManager().beginTransaction()
                                         .replace(R.id.frame, playerFragment, TAG_VIDEO)
                                         .commit();
                break;
            default:
                break;
        }
    }

    /**
     * The reference is cleared first so updateDetails() and onVideoSizeChanged() stop using the
     * old player. The removal commits at once and is allowed after state is saved, since this runs
     * from onPause().
     */
    private void killPlayer() {
        playerFragment = null;
        Fragment fragment = getChildFragmentManager().findFragmentByTag(TAG_VIDEO);
        if (fragment != null) {
            getChildFragmentManager().beginTransaction()
                                     .remove(fragment)
                                     .commitNowAllowingStateLoss();
        }
    }

    @Override
    public void remoteClicked() {

    }

    /**
     * Sharing is delegated to the details fragment, which holds the shareable content.
     */
    @Override
    public void share() {
        if (channelDetailsFragment != null) {
            channelDetailsFragment.share();
        }
    }

    @Override
    public void onPlayerAttached() {
        updateDetails();
    }

    /**
     * Ending playback leaves the screen, unless the fragment is no longer attached to an activity.
     */
    @Override
    public void onPlaybackFinished() {
        if (getActivity() == null) {
            return;
        }
        getActivity().onBackPressed();
    }

    /**
     * Posted on the bus from onDestroy() so other components learn that this screen is gone.
     */
    public class VideoFragmentDestroyed {

    }

    @Override
    public void onDestroy() {
        bus.post(new VideoFragmentDestroyed());
        super.onDestroy();
    }

    /**
     * Nothing changes while this product's configuration is still loading. With an error, the
     * cover and error text are shown; a DeviceLimit error also swaps the icon and shows the info
     * button.
     */
    private void updateUnavailableCover() {
        if (playerConfigurationManager.isLoading(productId)) {
            return;
        }
        if (playerConfigurationManager.hasError()) {
            unavailableCover.setImageResource(R.drawable.ic_channel_una_36);
            unavailableCover.setVisibility(View.VISIBLE);
            channelUnavailable.setVisibility(View.VISIBLE);
            channelUnavailable.setText(playerConfigurationManager.getError());
            if (playerConfigurationManager.getError(productId) != PlayerConfigurationManager.ErrorType.ParentalControl &&
                    playerConfigurationManager.getError(productId) == PlayerConfigurationManager.ErrorType.DeviceLimit) {
                unavailableCover.setImageResource(R.drawable.ic_channel_eye_36);
                channelUnavailableInfo.setVisibility(View.VISIBLE);
            }
        } else {
            channelUnavailableInfo.setVisibility(View.GONE);
            channelUnavailable.setVisibility(View.GONE);
            unavailableCover.setVisibility(View.GONE);
        }
    }

    /**
     * Clicking the info button clears this product's error and requests a configuration again.
     */
    @Click
    protected void channelUnavailableInfo() {
        playerConfigurationManager.clearError(productId);
        play();
    }

    /**
     * Not saved state, unlike the flags around it, so it is false again after recreation.
     */
    boolean errorShown;

    @InstanceState
    protected boolean errorMessageDisplayed;

    @Override
    public void onInfoClicked() {

    }
}
