/*
 * Shows a catch-up program screen: it loads the program's details by id and shows its cover image,
 * share and play buttons and a child details fragment. When playback starts, it requests a player
 * configuration and embeds a player fragment in the video frame. onResume registers on the event
 * bus and asks the details manager to load, and the details Changed event stores the program,
 * refreshes the views and autoplays once unless a device-limit or parental-control error is
 * recorded. play() asks the configuration manager to load under a random request tag, and only a
 * StateChanged event matching both that tag and the video id builds the player. Playback errors go
 * through onError, which shows dialogs, reports to Crashlytics and retries a decoder failure once
 * after two seconds.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.common.base.Joiner;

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
import pl.prilatro.obvolor.portal.managers.EpgProgramRecommendationsManager;
import pl.prilatro.obvolor.portal.managers.PlayerConfigurationManager;
import pl.prilatro.obvolor.portal.managers.ProgramDetailsManager;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.models.PlayerConfiguration;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver;
import pl.prilatro.obvolor.portal.utils.ToStringHelper;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.ClockView;
import pl.prilatro.obvolor.portal.views.FavoriteButton;
import pl.prilatro.obvolor.portal.views.ProgressBar;
import pl.prilatro.obvolor.portal.views.RecordingButton;
import pl.prilatro.obvolor.portal.views.ReminderButton;

import timber.log.Timber;

@EFragment(R.layout.fragment_catchup)
public class CatchupFragment
        extends BaseFragment
        implements PlayerFragment.PlayerFragmentParent {
    /**
     * Tag under which the details child fragment is looked up after the fragment is recreated.
     */
    private static final String TAG_DETAILS = "details_fragment";
    /**
     * The player child is added under this tag so onPlaybackFinished can find and remove it.
     */
    private static final String TAG_VIDEO = "video_fragment";

    /**
     * Created with the fragment, so its callbacks run on the thread that built the fragment; used
     * for the delayed decoder retry.
     */
    final Handler handler = new Handler();
    @Bean
    protected EventBus bus;
    @Bean
    protected EpgProgramRecommendationsManager recommendationsManager;
    @ViewById
    protected Toolbar toolbar;
    @ViewById
    protected ImageView image;
    @ViewById
    protected ImageView unavailableCover;
    @ViewById
    protected FrameLayout frame;
    @ViewById
    protected ImageView play;
    @ViewById
    protected ImageView share;
    @ViewById
    protected RecordingButton record;
    @ViewById
    protected ReminderButton timer;
    @ViewById
    protected ClockView time;
    @ViewById
    protected TextView channelUnavailable;
    @ViewById
    protected ImageView channelUnavailableInfo;
    @ViewById
    protected View imageLoader;
    @ViewById
    protected View loading;
    @ViewById
    protected FavoriteButton favorite;
    @ViewById
    protected ViewGroup buttonsContainer;
    @ViewById
    protected View separator1;
    @ViewById
    protected View separator2;
    @ViewById
    protected ProgressBar progress;
    @ViewById
    protected View gradientCircle;
    @ViewById
    protected ViewGroup header;
    @Bean
    protected CurrentTimeProvider currentTimeProvider;
    @Bean
    protected ProgramDetailsManager programDetailsManager;
    @Bean
    protected ImageLoaderBridge imageLoaderBridge;
    @Bean
    protected ToastUtils toastUtils;
    @Bean
    protected RestClient restClient;
    /**
     * True during the two-second window between a decoder failure and its automatic retry, and
     * kept across recreation.
     */
    @InstanceState
    protected boolean errorMessageDisplayed;
    @Bean
    protected ItemSizeResolver itemSizeResolver;

    @FragmentArg
    protected String shareUrl;

    @Bean
    protected PlayerConfigurationManager playerConfigurationManager;

    /**
     * Set by play(); while true, later details events do not autoplay again.
     */
    @InstanceState
    protected boolean loadedOnce;
    private EpgProgram program;
    private ProgramInfoFragment programInfoFragment;
    private PlayerFragment playerFragment;
    /**
     * Program id passed as an argument; it is also used as the video id for configuration lookups.
     */
    @FragmentArg
    @InstanceState
    protected Integer productId;
    /**
     * Key for every configuration-manager call and event filter here; copied from productId in
     * setup.
     */
    Integer videoId;

    /**
     * Saved in instance state so that, after recreation, configuration events answering an earlier
     * request still match this fragment.
     */
    @InstanceState
    protected String playerConfRequestTag;

    @AfterViews
    protected void setup() {
        record.setVisibility(View.GONE);
        timer.setVisibility(View.GONE);
        time.setVisibility(View.GONE);

        // Assigned first because clearError(videoId) below and all later configuration lookups key
        // on it.
        videoId = productId;
        if (isFirstRun()) {
            playerConfigurationManager.clearError();
        }
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_36);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation: tablets release the orientation lock, phones lock back to
                // portrait, then the activity handles back.
                if (isTablet()) {
                    getMainActivity().unlockOrientation();
                } else {
                    getMainActivity().lockOrientationPortrait();
                }
                getMainActivity().onBackPressed();
            }
        });

        // The tag is generated only when none was restored, so a recreated fragment keeps matching
        // its pending request.
        if (playerConfRequestTag == null) {
            playerConfRequestTag = RandomStringUtils.random(8);
        }

        // Looks up the details fragment in the child manager and builds one for productId only
        // when none is found.
        programInfoFragment = (ProgramInfoFragment) getChildFragmentManager()
                .findFragmentByTag(TAG_DETAILS);
        if (programInfoFragment == null) {
            programInfoFragment = ProgramInfoFragment_.builder()
                    .programId(productId)
                    .build();
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.details_frame, programInfoFragment)
                    .commit();
        }

        // Asks any other mini video player to remove itself while this screen shows video.
        bus.post(new MiniVideoFragmentV.RemoveOtherMiniVideos());
        // Starts with a 16:9 frame until the player reports real sizes; for example, a portrait
        // width of 1080 gives a height of 1080 / 1.777… = 607.
        setVideoSize(960, 540);

        // On a first run, loadedOnce is reset so the first details event can autoplay, and any
        // stored error for this video is cleared.
        if (isFirstRun()) {
            loadedOnce = false;
            playerConfigurationManager.clearError(videoId);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onVideoSizeChanged();
    }

    @Override
    public void onVideoSizeChanged() {
        if (playerFragment == null) {
            return;
        }
        log("video countPrograms changed w " + playerFragment.getVideoWidth() + " " + playerFragment.getVideoHeight());
        setVideoSize(playerFragment.getVideoWidth(), playerFragment.getVideoHeight());
    }

    private void logException(Exception exception) {
        if (exception == null) {
            return;
        }
        Crashlytics.logException(exception);
    }

    /**
     * Toggles between dialogs: set when a dialog is shown and cleared, with the error swallowed,
     * on the next error that reaches a check. Not saved across recreation.
     */
    boolean errorShown = false;

    /**
     * Returns early when detached because every branch below needs the activity or string
     * resources.
     */
    @Override
    public void onError(PlaybackError error) {
        log("error " + error.getCode() + " " + error.getMsg());
        if (getActivity() == null || !isAdded()) {
            return;
        }
        if (error.getException() != null) {
            log("error " + error.getException().getMessage());
            // Matched case-insensitively on the exception message. The first match shows a dialog
            // and sets errorShown, a second one only clears it, and a third shows the dialog
            // again.
            if (error.getException().getMessage() != null && error.getException().getMessage().toLowerCase().contains("unable to connect")) {
                if (errorShown) {
                    errorShown = false;
                    return;
                }
                // Dismissing the no-network dialog leaves the screen through the activity's back
                // handling.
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
        // Only errors with an unknown code are reported with their exception; logException ignores
        // a null one.
        if (error.getCode() == PlaybackError.CODE_UNKNOWN) {
            logException(error.getException());
        }
        if (error.getType() == PlaybackError.TYPE_FATAL) {
            // Fatal decoder errors are reported with the current hardware-decoding setting
            // attached.
            if (error.getCode() == PlaybackError.CODE_DECODER) {
                logException(new NotifyDeveloperException("Decoder error, hardDeco=" + PlayOptions.isHardwareDecoding(), error.getException()));

                // Only one automatic retry: error13dispatched is saved in instance state, so a
                // second decoder failure falls through to the dialog. The retry clears the static
                // forceDecoderError flag and calls play(), which loads the configuration again.
                if (!error13dispatched) {
                    Timber.i("fall13 recreate " + MediaCodecTrackRenderer.forceDecoderError);
                    toastUtils.dev("Recreate!");
                    error13dispatched = true;
                    errorMessageDisplayed = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            errorMessageDisplayed = false;
                            MediaCodecTrackRenderer.forceDecoderError = false;
                            play();
                        }
                    }, 2000);
                    return;
                }
                Timber.i("fall13 NO recreate " + MediaCodecTrackRenderer.forceDecoderError);
                toastUtils.dev("NO Recreate. can't fix 13");
            }
            // Any RuntimeException while building or showing the dialog is swallowed, and
            // errorShown then stays unchanged.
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
            } catch (RuntimeException ignore) {
            }

        }
    }

    /**
     * Set once the decoder retry has been scheduled, so the retry happens at most once per saved
     * fragment state.
     */
    @InstanceState
    protected boolean error13dispatched;


    /**
     * In landscape both dimensions become -1 (MATCH_PARENT). In portrait the width is kept and the
     * height is the resolver width divided by width/height, so 1920x800 on a 1080 width gives 1080
     * / 2.4 = 450. A zero height yields a square frame of the resolver width. The toolbar is
     * hidden in landscape.
     */
    private void setVideoSize(float width, float height) {
        if (frame == null) {
            return;
        }
        log("frame before " + frame.getWidth() + " " + frame.getHeight());
        ViewGroup.LayoutParams params = frame.getLayoutParams();
        if (itemSizeResolver.isLandscape()) {
            params.height = -1;
            params.width = -1;
        } else {
            float ratio = width / height;
            // Checked before the division result is used, so a zero height never reaches the cast.
            if (height == 0) {
                params.height = itemSizeResolver.getWidth();
            } else {
                params.height = (int) (itemSizeResolver.getWidth() / ratio);
            }
        }
        log("set frame countPrograms " + params.width + " " + params.height);
        frame.setLayoutParams(params);

        toolbar.setVisibility(itemSizeResolver.isLandscape() ? View.GONE : View.VISIBLE);
    }

    /**
     * Prefixes every message so this screen's log lines can be filtered together.
     */
    @Override
    protected void log(String text) {
        Timber.i("VIDA2 " + text);
    }

    /**
     * Registers before loadDetails so a Changed event posted by the load can reach this fragment.
     * update() shows whatever program is already held, which is null on the first resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        loadDetails();
        update();
    }

    private void loadDetails() {
        log("load details");
        programDetailsManager.loadDetails(productId);
    }

    protected EpgProgram getProgram() {
        return program;
    }

    /**
     * Handles only events for this productId and reads the program only once it is loaded. A
     * negative program id hides the favorite button. A recorded device-limit or parental-control
     * error stops autoplay, so the error cover stays up until the user retries.
     */
    @Subscribe
    public void onEvent(ProgramDetailsManager.Changed changed) {
        log("epg program details changed " + programDetailsManager.isLoading(productId) + " " + programDetailsManager.isLoaded(productId));
        if (changed.getId() == productId) {
            if (programDetailsManager.isLoaded(productId)) {
                program = programDetailsManager.get(productId);
                update();

                if (program.getId() < 0) {
                    favorite.setVisibility(View.GONE);
                }

                updateDetails();

                if (playerConfigurationManager.getError(videoId) == PlayerConfigurationManager.ErrorType.DeviceLimit ||
                        (playerConfigurationManager.getError(videoId) == PlayerConfigurationManager.ErrorType.ParentalControl)) {
                    return;
                }

                // Autoplay happens once per fragment state: play() sets loadedOnce, and playCount
                // only numbers the developer toast.
                if (!loadedOnce && autoplay && program != null) {
                    toastUtils.dev("Play " + (++playCount));
                    play();
                }
            }
        }
    }

    /**
     * Pushes titles to the toolbar and, when both a player and a program exist, to the player. The
     * player's subtitle joins the time range and genre with " | ", skipping nulls, so a program
     * without a genre shows only the time text.
     */
    private void updateDetails() {

        log("UPDD playerFragment=" + playerFragment + ", getProgram=" + getProgram());

        toolbar.setTitle(getCurrentToolbarTitle());
        if (playerFragment != null && getProgram() != null) {
            // Tablets show the bare program title; phones show the same "<live title>: <title>"
            // text as the toolbar.
            playerFragment.setTitle(isTablet() ? getProgram().getTitle() : getCurrentToolbarTitle());

            String subtitle = Joiner.on(" | ")
                    .skipNulls()
                    .join(
                            ToStringHelper.formatSinceTillTime(getProgram().getSince(), getProgram().getTill()),
                            getProgram().getGenre()
                    );
            playerFragment.setProgramInfo(getProgram().getTitle(), subtitle, -1);
            playerFragment.showShare(getProgram().hasShareUrl());
        }
    }

    /**
     * Null until details load, which leaves the toolbar title empty.
     */
    private String getCurrentToolbarTitle() {
        return getProgram() != null ? getProgram().getLiveTitle() + ": " + getProgram().getTitle() : null;
    }

    @Subscribe
    public void onEvent(EpgProgramRecommendationsManager.Changed ev) {
        log("epg recom details changed " + recommendationsManager.isLoading(productId) + " " + recommendationsManager.isLoaded(productId));
        if (ev.getId() == productId) {
            recommendationsManager.isLoaded(productId);
        }
    }

    /**
     * Refreshes the toolbar, share and play buttons and the cover image from the held program, and
     * shows the spinner during the image load. The unavailable cover is updated even when there is
     * no program yet.
     */
    private void update() {
        log("updated details");


        toolbar.setTitle(getCurrentToolbarTitle());

        recommendationsManager.isLoaded(productId);


        if (getProgram() != null) {
            share.setVisibility(getProgram().hasShareUrl() ? View.VISIBLE : View.GONE);
            play.setVisibility(getProgram().isCatchupAvailable() ? View.VISIBLE : View.GONE);
            imageLoader.setVisibility(View.VISIBLE);
            imageLoaderBridge.loadAnyImage(image, getProgram(), new ImageLoaderBridge.ImageLoadedCallback() {
                // Both callbacks null-check views because the load can finish after the views are
                // gone.
                @Override
                public void onSuccess() {
                    if (imageLoader == null) {
                        return;
                    }
                    imageLoader.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    // An error hides the spinner like success does, then replaces the image with
                    // the stub drawable.
                    onSuccess();
                    if (image != null) {
                        image.setImageResource(R.drawable.stub);
                    }
                }
            });

            updateButtons();
        }

        updateUnavailableCover();
    }

    /**
     * Callers reach this only with a non-null program. The timer gets the program id and whether
     * the program starts after the current time.
     */
    private void updateButtons() {
        if (timer == null) {
            return;
        }
        getProgram().getTill().getTime();
        timer.setProgramId(getProgram().getId(), getProgram().getSince().getTime() > currentTimeProvider.currentTimeMillis());

        share.setVisibility(getProgram().hasShareUrl() ? View.VISIBLE : View.GONE);

        boolean anyButtonVisible = false;
        for (int i = 0; i < buttonsContainer.getChildCount(); i++) {
            if (buttonsContainer.getChildAt(i).getVisibility() == View.VISIBLE) {
                anyButtonVisible = true;
                break;
            }
        }
        // INVISIBLE rather than GONE keeps the row's space when no button is shown.
        buttonsContainer.setVisibility(anyButtonVisible ? View.VISIBLE : View.INVISIBLE);
        // Each separator appears only when the buttons on its sides are shown.
        separator2.setVisibility(record.getVisibility() == View.VISIBLE && share.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        separator1.setVisibility(play.getVisibility() == View.VISIBLE || timer.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    /**
     * Unregisters while paused so no event updates views until onResume registers again.
     */
    @Override
    public void onPause() {
        handler.removeCallbacks(null);

        bus.unregister(this);
        super.onPause();
    }

    /**
     * The cover is refreshed for every configuration event. Playback starts only for this video
     * and request tag, and only once loading has finished and a configuration exists.
     */
    @Subscribe
    public void onEvent(PlayerConfigurationManager.StateChanged ev) {
        updateUnavailableCover();

        log("pconf changed " + playerConfigurationManager.isLoading(videoId));
        if (!ev.isEqual(videoId, playerConfRequestTag)) {
            log("pconf: not my req");
            return;
        }
        if (playerConfigurationManager.isLoading(videoId)) {
            return;
        }
        if (playerConfigurationManager.has(videoId)) {
            log("pconf playCount PROD ID " + videoId);
            play(playerConfigurationManager.get(videoId));
            channelUnavailable.setVisibility(View.GONE);
        }
    }

    /**
     * Only numbers the developer toast shown on autoplay.
     */
    int playCount = 0;

    /**
     * Marks the screen as played and requests a catch-up configuration; the result arrives through
     * the StateChanged event, not as a return value.
     */
    private void play() {
        loadedOnce = true;
        playerConfigurationManager.loadForCatchup(videoId, playerConfRequestTag);
    }

    /**
     * Delegates to startMoviePlayerFrom with the current videoId.
     */
    private void play(PlayerConfiguration conf) {
        startMoviePlayerFrom(videoId);
    }

    /**
     * Needs a loaded configuration for the id; the caller checks has() first. It builds a non-live
     * catch-up player without timeshift from the configuration's session id, tracking data, rating
     * and remaining session time.
     */
    private void startMoviePlayerFrom(int id) {
        PlayerConfiguration conf = playerConfigurationManager.get(id);

        String url = restClient.getCatchupPlaylistUrl(id, conf.getVideoSessionId());
        playerFragment = PlayerFragment_.builder()
                .url(url)
                .live(false)
                .tracking(conf.getTracking().serialize())
                .timeshift(false)
                .timeshiftStart(null)
                .timeshiftStartDate(null)
                .productId(id)
                .videoSessionId(conf.getVideoSessionId())
                .rating(conf.getDisplayRating())
                .sessionTimeout(conf.getVideoSession().getSessionTimeLeft())
                .mediaType(PlayerFragment.MediaType.Catchup)
                .build();
        playerFragment.setProgramId(getProgram(), false);
        // Replacing the frame's content under TAG_VIDEO swaps out any earlier player.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.frame, playerFragment, TAG_VIDEO)
                .commit();
    }

    /**
     * Does nothing without a program. It shares a link built from the program's title, description
     * and share URL, adding an image only when one is found, after passing it through fixUrl.
     */
    @Override
    @Click
    public void share() {
        if (getProgram() == null) {
            return;
        }
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        builder.setContentTitle(getProgram().getTitle());
        builder.setContentDescription(getProgram().getDescription());
        builder.setContentUrl(Uri.parse(getProgram().getShareUrl()));

        String imageUrl = imageLoaderBridge.pickAnyImage(getProgram());
        if (!TextUtils.isEmpty(imageUrl)) {
            builder.setImageUrl(Uri.parse(ImageLoaderBridge.fixUrl(imageUrl)));
        }

        new ShareDialog(getActivity()).show(builder.build());
    }

    @Click(R.id.play)
    protected void playClicked() {
        play();
    }

    /**
     * Titles can be pushed only once a player exists, so they are sent again when it attaches.
     */
    @Override
    public void onPlayerAttached() {
        updateDetails();
    }

    @Override
    public void remoteClicked() {

    }

    /**
     * Event posted to the bus when this fragment is destroyed.
     */
    public class VideoFragmentDestroyed {

    }

    /**
     * Removes the player child if present and drops the reference, so size and title updates skip
     * the player afterwards.
     */
    @Override
    public void onPlaybackFinished() {
        Fragment frag = getChildFragmentManager().findFragmentByTag(TAG_VIDEO);
        if (frag != null) {
            getChildFragmentManager().beginTransaction()
                    .remove(frag)
                    .commit();
        }

        playerFragment = null;
    }

    @Override
    public void onDestroy() {
        bus.post(new VideoFragmentDestroyed());
        super.onDestroy();
    }

    /**
     * Leaves the cover unchanged while a configuration is loading. On an error it shows the cover
     * icon and the manager's error text. A device-limit error for this video switches to the eye
     * icon and shows the info button; without an error, all three views are hidden.
     */
    private void updateUnavailableCover() {
        if (playerConfigurationManager.isLoading(videoId)) {
            return;
        }
        log("conf man has error " + playerConfigurationManager.hasError() + ", type " + playerConfigurationManager.getError(videoId));
        if (playerConfigurationManager.hasError()) {
            unavailableCover.setImageResource(R.drawable.ic_channel_una_36);
            unavailableCover.setVisibility(View.VISIBLE);
            channelUnavailable.setVisibility(View.VISIBLE);
            channelUnavailable.setText(playerConfigurationManager.getError());

            if (playerConfigurationManager.getError(videoId) != PlayerConfigurationManager.ErrorType.ParentalControl && playerConfigurationManager.getError(videoId) == PlayerConfigurationManager.ErrorType.DeviceLimit) {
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
     * The info button clears this video's stored error and requests playback again.
     */
    @Click
    protected void channelUnavailableInfo() {
        playerConfigurationManager.clearError(videoId);
        play();
    }

    /**
     * When true, the first loaded details event starts playback on its own.
     */
    boolean autoplay = true;

    @Override
    public void onInfoClicked() {
    }
}
