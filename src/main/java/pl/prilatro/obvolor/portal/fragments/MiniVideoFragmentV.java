/*
 * Small live-video preview. A long press, when enabled, or a pending request restored on resume
 * asks PlayerConfigurationManager for a configuration, tagged with a fresh random string. The
 * matching StateChanged event then puts a PlayerFragment into frame and shows a cover that stops
 * it on tap. Starting or clicking a preview posts RemoveOtherMiniVideos, so every other preview
 * kills its player. Killing a player also releases its server video session in the background.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.LongClick;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.RandomStringUtils;
import org.greenrobot.eventbus.Subscribe;

import pl.obvolor.player.models.PlaybackError;
import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.PlayerConfigurationManager;
import pl.prilatro.obvolor.portal.models.PlayerConfiguration;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@EFragment(R.layout.mini_video_fragment)
public class MiniVideoFragmentV extends BaseFragment implements PlayerFragment.PlayerFragmentParent {

    private static final String TAG_VIDEO = "video_fragment";

    @ViewById
    protected View mainContainer;

    @ViewById
    protected View clickCover;

    @ViewById
    protected View channelUnavailable;

    @ViewById
    protected FrameLayout frame;

    /**
     * These fields survive recreation. A non-empty playerConfRequestTag marks a pending play
     * request, which update resumes.
     */
    @InstanceState
    protected String playerConfRequestTag;
    @InstanceState
    protected Integer productId;
    @InstanceState
    protected String productType;
    @InstanceState
    protected String videoSessionId;

    @Bean
    protected EventBus bus;
    @Bean
    protected ToastUtils toastUtils;
    @Bean
    protected PlayerConfigurationManager playerConfigurationManager;
    @Bean
    protected ItemSizeResolver itemSizeResolver;
    @Bean
    protected RestClient restClient;

    private PlayerFragment playerFragment;

    private View.OnClickListener onClickListener;
    /**
     * Gates the long press: while false, nothing plays on a long press.
     */
    private boolean playEnabled;

    /**
     * Set by a long press to swallow the click that still follows when the long-click handler
     * returns false.
     */
    boolean cancelNextClickEvent;
    /**
     * Set when a click is handed to the listener. The next StateChanged that finds a configuration
     * ready is then skipped once instead of starting playback.
     */
    boolean cancelNextConfigLoaderEvent;

    /**
     * Lets this instance's own RemoveOtherMiniVideos handler tell that the signal came from
     * itself.
     */
    private boolean amIEmittingCloseOthersSignal;

    public void setPlayEnabled(boolean enabled) {
        playEnabled = enabled;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @AfterViews
    protected void setup() {
    }

    @Click
    protected void clickCover(View v) {
        // A tap on the cover stops playback first, then acts like a normal click.
        killPlayer();
        passSingleClick(v);
    }

    protected void removeOtherMiniVideos() {
        // The flag is true only during the post call, so it screens out this instance's own
        // handler only when the bus delivers before post returns.
        amIEmittingCloseOthersSignal = true;
        bus.post(new RemoveOtherMiniVideos());
        amIEmittingCloseOthersSignal = false;
    }

    @Subscribe
    public void onEvent (RemoveOtherMiniVideos event) {
        if (amIEmittingCloseOthersSignal) return;

        // Clearing the tag stops update from restarting playback on the next resume.
        playerConfRequestTag = null;
        killPlayer();
    }

    public static class RemoveOtherMiniVideos {}

    @LongClick(R.id.main_container)
    protected boolean onLongClick() {
        if (!playEnabled) {
            return false;
        }

        log("MVA long");
        cancelNextClickEvent = true;
        // Returning false leaves the press unconsumed, so Android still delivers a click on
        // release. cancelNextClickEvent makes onSingleClick drop that click.
        play();
        return false;
    }

    @Click(R.id.main_container)
    protected void onSingleClick(View v) {
        if (cancelNextClickEvent) {
            cancelNextClickEvent = false;
            return;
        }
        log("MVA click");

        passSingleClick(v);
    }

    private void passSingleClick(View v) {
        removeOtherMiniVideos();
        if (onClickListener != null) {
            cancelNextConfigLoaderEvent = true;
            onClickListener.onClick(v);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // An orientation change can switch setVideoSize between its fill-parent branch and its
        // aspect branches, so the frame is sized again.
        onVideoSizeChanged();
    }

    @Override
    public void onVideoSizeChanged() {
        if (playerFragment == null) return;
        log("video countPrograms changed w " + playerFragment.getVideoWidth() + " " + playerFragment.getVideoHeight());
        setVideoSize(playerFragment.getVideoWidth(), playerFragment.getVideoHeight());
    }

    @Override
    public void onPlaybackFinished() {
        // do nothing
    }

    @Override
    public void onError(PlaybackError error) {
        killPlayer();
    }

    private void killPlayer() {
        killVideoSession();
        log("kill player");

        Fragment player = getChildFragmentManager().findFragmentByTag(TAG_VIDEO);
        if (player != null) {
            // commitAllowingStateLoss keeps the removal from throwing if it runs after the
            // fragment's state was saved.
            getChildFragmentManager()
                    .beginTransaction()
                    .remove(player)
                    .commitAllowingStateLoss();
        }

        if (clickCover != null) {
            clickCover.setVisibility(View.GONE);
        }
    }

    private void killVideoSession() {
        if (videoSessionId == null) {
            return;
        }

        // The id is cleared right after the request is queued, so repeated kills send at most one
        // removal per session.
        killVideoSessionBkg(videoSessionId);
        videoSessionId = null;
    }

    @Background
    void killVideoSessionBkg(String videoSessionId) {
        try {
            // Runs off the main thread through the @Background override. Any failure is dropped,
            // so a kill never surfaces an error.
            restClient.getApi().removeVideoSession(videoSessionId);
        } catch (Exception e) {
        }
    }

    private void setVideoSize(float videoWidth, float videoHeight) {
        log("frame before " + frame.getWidth() + " " + frame.getHeight());
        log("video size " + videoWidth + " " + videoHeight);
        log("container size " + mainContainer.getWidth() + " " + mainContainer.getHeight());

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) frame.getLayoutParams();

        // In landscape on a non-tablet, the frame simply fills its parent, whatever the video's
        // shape.
        boolean _16x9 = itemSizeResolver.isLandscape() && !isTablet();

        if (_16x9) {
            log("option 1");
            lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
        } else {
            // These are float divisions, so a zero height gives Infinity or NaN instead of
            // throwing. The next check routes that case away before the ratio is used.
            float videoAr = videoWidth / videoHeight;
            float viewAr = mainContainer.getWidth() / (float) mainContainer.getHeight();

            if (videoHeight == 0) {
                log("option 2");
                // Only the height changes here, and it is set to the resolver's width. The width
                // and margins keep their earlier values.
                lp.height = itemSizeResolver.getWidth();
            } else {
                log("videoAr=" + videoAr + ", viewAr=" + viewAr);
                // Both branches fill the container and split the overflow evenly as negative
                // margins, which centres and crops the video. Example: a 400x400 video in a
                // 400x200 container gives videoAr 1.0 < viewAr 2.0, so width 400, height 400, and
                // top and bottom margins (200 - 400) / 2 = -100.
                if (videoAr < viewAr) {
                    log("option 3");
                    lp.width = mainContainer.getWidth();
                    lp.height = (int) (lp.width / videoAr);

                    lp.rightMargin = 0;
                    lp.leftMargin = 0;

                    lp.topMargin = (mainContainer.getHeight() - lp.height) / 2;
                    lp.bottomMargin = lp.topMargin;
                } else {
                    // Example: an 800x400 video in a 300x300 container gives videoAr 2.0 >= viewAr
                    // 1.0, so height 300, width 600, and left and right margins (300 - 600) / 2 =
                    // -150.
                    log("option 4");
                    lp.height = mainContainer.getHeight();
                    lp.width = (int) (lp.height * videoAr);

                    lp.leftMargin = (mainContainer.getWidth() - lp.width) / 2;
                    lp.rightMargin = lp.leftMargin;

                    lp.topMargin = 0;
                    lp.bottomMargin = 0;
                }
            }
        }


        frame.setLayoutParams(lp);
        log("set frame " + lp.width + " " + lp.height + " " + "margins " + lp.leftMargin + ", " + lp.topMargin + " " + lp.rightMargin + " " + lp.bottomMargin);
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);

        update();
    }


    private void update() {
        log("updated details");

        // With no pending request there is nothing to resume. With one, playback is requested
        // again unless the error recorded for this product is DeviceLimit.
        if (TextUtils.isEmpty(playerConfRequestTag)) {
            return;
        }

        if (playerConfigurationManager.getError(productId) == PlayerConfigurationManager.ErrorType.DeviceLimit) {
            // do nothing
        } else {
            play();
        }
    }

    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    @Override
    public void onPlayerAttached() {
    }

    @Override
    public void share() {

    }

    @Override
    public void remoteClicked() {

    }

    @Override
    public void onInfoClicked() {
    }

    @Override
    public void onAttach(Context activity) {
        log("attached");
        super.onAttach(activity);
    }

    @Subscribe
    public void onEvent(PlayerConfigurationManager.StateChanged event) {
        // The tag changes on every play call, so events for other products, or for this preview's
        // earlier requests, are ignored.
        if (!event.isEqual(productId, playerConfRequestTag)) {
            return;
        }

        if (playerConfigurationManager.isLoading(productId)) {
            return;
        }

        if (playerConfigurationManager.has(productId)) {
            if (cancelNextConfigLoaderEvent) {
                cancelNextConfigLoaderEvent = false;
                return;
            }

            play(playerConfigurationManager.get(productId));

            channelUnavailable.setVisibility(View.GONE);
        } else if (playerConfigurationManager.hasError()) {
            PlayerConfigurationManager.ErrorType errorType = playerConfigurationManager.getError(productId);
            if (errorType != PlayerConfigurationManager.ErrorType.DeviceLimit) {
                toastUtils.showErrorDialog(getActivity(), playerConfigurationManager.getError());
            }
        } else {
            PlayerConfigurationManager.ErrorType errorType = playerConfigurationManager.getError(productId);
            if (errorType == PlayerConfigurationManager.ErrorType.DeviceLimit) {
                channelUnavailable.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setup(int productId, String productType) {
        // productId is an int and this.productId an Integer, so != unboxes and compares the
        // values. A change of product stops the current player first.
        if (this.productId != null && productId != this.productId) {
            killPlayer();
        }

        this.productId = productId;
        this.productType = productType;

        log("XXCV setup " + productId + " " + productType);

        if (isFirstRun()) {
            // On the first run, the stored error for this product is cleared, so an old
            // DeviceLimit does not hold back update.
            playerConfigurationManager.clearError(productId);
        }
    }

    private void play() {
        removeOtherMiniVideos();

        // A fresh tag of eight random characters per request lets onEvent match only the latest
        // response.
        playerConfRequestTag = RandomStringUtils.random(8);
        // Only LIVE products load a configuration. Any other type leaves the new tag pending with
        // no request sent.
        switch (productType) {
            case "LIVE":
                playerConfigurationManager.loadForLive(productId, playerConfRequestTag);
                break;
            default:
                break;
        }
    }

    private void play(PlayerConfiguration playerConfiguration) {
        // Kept so that killPlayer can release this session on the server.
        videoSessionId = playerConfiguration.getVideoSessionId();
        startMoviePlayerFrom(productId);
    }

    private void startMoviePlayerFrom(int productId) {
        PlayerConfiguration playerConfiguration = playerConfigurationManager.get(productId);
        switch (productType) {
            case "LIVE":
                // Reads the configuration again from the manager by productId. The player is built
                // for live playback, without timeshift and with its controller hidden.
                playerFragment = PlayerFragment_.builder()
                        .url(restClient.getLivePlaylistUrl(productId, playerConfiguration.getVideoSessionId()))
                        .live(true)
                        .timeshift(false)
                        .timeshiftStart(playerConfiguration.getTimeshiftStart())
                        .timeshiftStartDate(playerConfiguration.getStartMillis())
                        .productId(productId)
                        .videoSessionId(playerConfiguration.getVideoSessionId())
                        .rating(playerConfiguration.getDisplayRating())
                        .sessionTimeout(playerConfiguration.getVideoSession().getSessionTimeLeft())
                        .maxBitrate(128L)
                        .manifestMaxBitrate(400_000L)
                        .invisibleController(true)
                        .mediaType(PlayerFragment.MediaType.Live)
                        .build();
                // Replacing rather than adding keeps at most one player in frame, and the tag lets
                // killPlayer find it.
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.frame, playerFragment, TAG_VIDEO)
                        .commit();

                // The visible cover now takes taps, so the next tap stops the player through
                // clickCover.
                clickCover.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void log(String msg) {
    }
}
