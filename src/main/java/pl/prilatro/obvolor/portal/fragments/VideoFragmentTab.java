/*
 * Runs the full-screen live channel screen: it stacks child fragments for channel details (two
 * layouts), a remote-control panel and, once a stream configuration arrives, the video player. On
 * resume it registers on the event bus, asks EpgDetailsManager for programme details and asks
 * PlayerConfigurationManager for a live configuration under a random request tag. The replies come
 * back as bus events. A matching StateChanged builds the PlayerFragment. Changed fills the
 * details, favourite button and parental check, and schedules a reload for when the current
 * programme ends. On pause it unregisters, cancels that reload and removes the player, so each
 * resume starts the load-then-play path again.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Configuration;
import android.os.Handler;
import android.support.annotation.NonNull;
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
import pl.prilatro.obvolor.portal.activities.MainActivity;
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
import pl.prilatro.obvolor.portal.utils.ParentalControlFetcher;
import pl.prilatro.obvolor.portal.utils.ToStringHelper;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.FavoriteButton;

import timber.log.Timber;

/**
 * The player and remote-control child fragments call back into this class through the two parent
 * interfaces it implements.
 */
@EFragment(R.layout.fragment_video_tab)
public class VideoFragmentTab extends BaseFragment implements PlayerFragment.PlayerFragmentParent, RemoteControlFragment.RemoteControlParent {

	@Bean
	protected CurrentTimeProvider currentTimeProvider;
	@Bean
	protected PlayerConfigurationManager playerConfigurationManager;
	@Bean
	protected EpgDetailsManager epgDetailsManager;
	@Bean
	protected LiveRecommendationsManager liveRecommendationsManager;
	@Bean
	protected ItemSizeResolver itemSizeResolver;
	@Bean
	protected EventBus bus;

	/**
	 * Child fragments are looked up by these tags in setup. After recreation the restored
	 * instances are then reused instead of being added a second time.
	 */
	private static final String TAG_VIDEO = "video_fragment";
	private static final String TAG_DETAILS = "details_fragment";
	private static final String TAG_DETAILS_TAB = "details_fragment_tab";
	private static final String TAG_REMOTE = "remote_ctrl_tag";

	/**
	 * productId is replaced by showChannel, so every bus event and manager call checks against its
	 * current value rather than the original argument.
	 */
	@FragmentArg
	protected Integer productId;
	@FragmentArg
	protected String productType;

	@ViewById
	protected FavoriteButton favorite;
	@ViewById
	protected Toolbar toolbar;
	@ViewById
	protected View remoteFrame;
	@ViewById
	protected View tabDetailsFrame;
	@ViewById
	protected FrameLayout frame;
	@ViewById
	protected TextView channelUnavailable;
	@ViewById
	protected ImageView unavailableCover;
	@ViewById
	protected ImageView channelUnavailableInfo;



	@Bean
	protected RestClient restClient;
    @Bean
    protected ToastUtils toastUtils;

	@Bean
	protected ParentalControlFetcher parentalControlFetcher;

	private Epg epg;
	private EpgProgram program;

	private PlayerFragment playerFragment;
	private ChannelDetailsFragment channelDetailsFragment;
    private ChannelDetailsFragmentTab channelDetailsFragmentTab;
	private RemoteControlFragment remoteControlFragment;

	/**
	 * Eight random characters that mark this screen's configuration requests. The value is kept in
	 * instance state so replies to a request made before recreation still match, and showChannel
	 * replaces it so replies for the previous channel are ignored.
	 */
	@InstanceState
	protected String playerConfRequestTag;
	/**
	 * play() sets this flag, and while it is true an EPG change does not trigger another
	 * configuration request.
	 */
	@InstanceState
	protected boolean playedOnce;
	@InstanceState
	protected boolean errorMessageDisplayed;
	/**
	 * Allows a single automatic retry after a fatal decoder error. The flag is kept in instance
	 * state so recreating the fragment does not grant another retry.
	 */
	@InstanceState
	protected boolean error13dispatched;

	/**
	 * This flag is not saved. Once an error dialog has been shown, the next error that reaches
	 * either check only clears the flag and returns without a dialog.
	 */
	boolean errorShown;

	/**
	 * A counter read only by the developer toast in the EPG handler.
	 */
	int play = 0;

	@AfterViews
	protected void setup() {
		// A fresh screen drops the global configuration error, and later the error for this
		// product, so a stale error does not show the unavailable cover.
		if (isFirstRun()) {
			playerConfigurationManager.clearError();
		}

		toolbar.setNavigationIcon(R.drawable.ic_arrow_left_36);
		// Back navigation unlocks orientation on tablets and forces portrait on phones before
		// popping this screen.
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

		// The tag is created only when none was restored, which keeps matching replies to earlier
		// requests.
		if (playerConfRequestTag == null) {
			playerConfRequestTag = RandomStringUtils.random(8);
		}

        // The child fragment is found by tag first, so it is created and committed only when
        // nothing was restored.
        channelDetailsFragment = (ChannelDetailsFragment) getChildFragmentManager().findFragmentByTag(TAG_DETAILS);
		if (channelDetailsFragment == null) {
			channelDetailsFragment = ChannelDetailsFragment_.builder().build();
			getChildFragmentManager()
					.beginTransaction()
					.replace(R.id.details_frame, channelDetailsFragment, TAG_DETAILS)
					.commit();
		}

        channelDetailsFragmentTab = (ChannelDetailsFragmentTab) getChildFragmentManager().findFragmentByTag(TAG_DETAILS_TAB);
        if (channelDetailsFragmentTab == null) {
            channelDetailsFragmentTab = ChannelDetailsFragmentTab_.builder().build();
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.tab_details_frame, channelDetailsFragmentTab, TAG_DETAILS_TAB)
                    .commit();
        }

		// Recommendations are requested only when not already loading. The result arrives as
		// LiveRecommendationsManager.Changed.
		if (!liveRecommendationsManager.isLoading(productId)) {
			log("load recom");
			liveRecommendationsManager.loadRecommendations(productId);
		}

		bus.post(new MiniVideoFragmentV.RemoveOtherMiniVideos());

		// A 16:9 default is used until the player reports real dimensions. For example, a screen
		// width of 1080 gives a frame height of 1080 / (960 / 540) = 607.
		float width = 960;
		float height = 540;

		setVideoSize(width, height);

		if (isFirstRun()) {
			playedOnce = false;
			playerConfigurationManager.clearError(productId);
		}

		// The remote panel is added rather than replaced into its frame.
		remoteControlFragment = (RemoteControlFragment) getChildFragmentManager().findFragmentByTag(TAG_REMOTE);
		if (remoteControlFragment == null) {
			remoteControlFragment = RemoteControlFragment_.builder().build();
			getChildFragmentManager()
					.beginTransaction()
					.add(R.id.remote_frame, remoteControlFragment, TAG_REMOTE)
					.commit();
		}

	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		onVideoSizeChanged();
	}

	/**
	 * Called by the player when its dimensions change and on every configuration change. Before a
	 * player exists the frame keeps its current size.
	 */
	@Override
	public void onVideoSizeChanged() {
		if (playerFragment == null) {
			return;
		}
		log("video countPrograms changed w " + playerFragment.getVideoWidth() + " " + playerFragment.getVideoHeight());
		setVideoSize(playerFragment.getVideoWidth(), playerFragment.getVideoHeight());
	}

	/**
	 * Playback errors can carry no exception, so null is skipped instead of being reported.
	 */
	private void logException(Exception e) {
		if (e == null) {
			return;
		}
		Crashlytics.logException(e);
	}

	@Override
	public void onError(PlaybackError error) {
		log("error " + error.getCode() + " " + error.getMsg());
		// Every branch below needs an attached activity to show a dialog or go back.
		if (getActivity() == null || !isAdded()) {
			return;
		}
		if (error.getException() != null) {
			log("error " + error.getException().getMessage());
			// A connection failure is detected by a case-insensitive search of the exception
			// message. Its dialog closes the screen when dismissed.
			if (error.getException().getMessage() != null && error.getException().getMessage().toLowerCase().contains("unable to connect")) {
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

		// Errors with an unknown code are reported to Crashlytics whatever their type.
		if (error.getCode() == PlaybackError.CODE_UNKNOWN) {
			logException(error.getException());
		}

		// Only fatal errors go on to a retry or a dialog, while other types end after logging.
		if (error.getType() == PlaybackError.TYPE_FATAL) {
			// The first fatal decoder error waits 2000 ms, resets the renderer's forced-error flag
			// and requests a new configuration through play(). A second one falls through to the
			// error dialog.
			if (error.getCode() == PlaybackError.CODE_DECODER) {
				logException(new NotifyDeveloperException("Decoder error, hardDeco=" + PlayOptions.isHardwareDecoding(), error.getException()));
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
				} else {
					Timber.i("fall13 NO recreate " + MediaCodecTrackRenderer.forceDecoderError);
					toastUtils.dev("NO Recreate. can't fix 13");
				}
			}
			// Any RuntimeException from building or showing the dialog is dropped.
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
							@Override public void onClick (@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

							}
						})
						.show();
				errorShown = true;
			} catch (RuntimeException e) {}
		}
	}

	/**
	 * In portrait, the frame height follows the screen width divided by the video aspect ratio,
	 * while the width is left as it is. In landscape, the frame fills its parent and the toolbar
	 * is hidden.
	 */
	private void setVideoSize(float width, float height) {
		if (frame == null) {
			return;
		}
		log("frame before " + frame.getWidth() + " " + frame.getHeight());
		ViewGroup.LayoutParams params = frame.getLayoutParams();
				int w = itemSizeResolver.getWidth();
		// Example: with a screen width of 1080 and a 1920x800 video, the ratio is 2.4 and h is
		// 450.
		int h = (int) ((float) w / (width / height));

		if (itemSizeResolver.isLandscape()) {
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		} else {
			// A zero height would make the ratio infinite and h zero, so a square frame is used
			// instead.
			if (height == 0) {
				params.height = itemSizeResolver.getWidth();
			} else {
				params.height = h;
			}
		}
		log("set frame countPrograms " + params.width + " " + params.height);

		frame.setLayoutParams(params);
		toolbar.setVisibility(itemSizeResolver.isLandscape() ? View.GONE : View.VISIBLE);
		// Leaving landscape hides the remote panel and the programme details.
		if (!itemSizeResolver.isLandscape()) {
			closeRemoteControl();
			closeProgramDetail();
        }
    }

	private void closeProgramDetail() {
        tabDetailsFrame.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void log(String msg) {
		Timber.i("VIDA2 " + msg);
	}

	/**
	 * The fragment registers on the bus before loading, so the Changed and StateChanged replies
	 * are received. play() then requests a fresh configuration, because onPause removed the
	 * player.
	 */
	@Override
	public void onResume() {
		super.onResume();
		bus.register(this);
		loadDetails();
		update();
		play();
	}

	/**
	 * The result arrives as EpgDetailsManager.Changed, which also schedules the next call.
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
	 * Events for other products are ignored. Details go to both detail fragments. If no
	 * DeviceLimit or ParentalControl error is recorded and nothing has been requested yet, a
	 * configuration request is made.
	 */
	@Subscribe
	public void onEvent(EpgDetailsManager.Changed e) {
		log("epg program details changed " + epgDetailsManager.isLoading(productId) + " " + epgDetailsManager.isLoaded(productId));
		if (e.getId() == productId) {
			epg = epgDetailsManager.getProductDetails(productId);
			if (epg != null) {
				channelDetailsFragment.setEpg(epg);
                channelDetailsFragmentTab.setEpg(epg);
				log("get conf error=" + playerConfigurationManager.getError(productId) + ", playedOnce=" + playedOnce);
				if (    playerConfigurationManager.getError(productId) != PlayerConfigurationManager.ErrorType.DeviceLimit
						&& playerConfigurationManager.getError(productId) != PlayerConfigurationManager.ErrorType.ParentalControl) {
					if (!playedOnce) {
                        toastUtils.dev("Play " + (++play));
						play();
					}
				}
			}

			update();

			long time = 60000;

			if (epg != null && epg.countPrograms() > 0) {
				// The first programme in the list is treated as the one now on air.
				program = epg.getEpgProgrammes().get(0);
				// A negative programme id hides the favourite button and skips the parental check.
				if (program.getId() < 0) {
					favorite.setVisibility(View.GONE);
				} else {
					favorite.setProductAndValue(epg.getId(), null, epg.isFavorite());
					favorite.setVisibility(View.VISIBLE);
					parentalControlFetcher.checkEpgProgramme(program.getId(), new ParentalControlFetcher.OnParentalProtectedContentNotifier() {
						@Override
						public void onParentalControlRequired (int programId) {
							// The check answers asynchronously, so the callback does nothing once
							// views are gone or the fragment is detached.
							if (favorite == null || getActivity() == null) {
								return;
							}
							// Leaves this screen and asks for the PIN, which then shows this
							// channel again. The activity is taken first, as the pop detaches
							// this fragment.
							MainActivity mainActivity = getMainActivity();
							mainActivity.getSupportFragmentManager().popBackStackImmediate();
							mainActivity.showParentPin(ParentPinFragment.PostAction.showChannel, epg.getId());
						}
					});
				}

				// Reload 2 seconds after the programme ends. Example: ending in 30 000 ms gives 32
				// 000. If the end is already more than 2 s past, the delay is 10 000 ms. With no
				// details or no programmes it stays 60 000 ms.
				time = program.getTill().getTime() - currentTimeProvider.currentTimeMillis();
				time += 2000;
				if (time <= 0) {
					time = 10000;
				}
			}
			updateDetails();
			scheduleReload(time);
		}

	}

	/**
	 * Pushes the channel and programme data to the toolbar and, when present, to the player. Both
	 * onPlayerAttached and the EPG handler call it, whichever comes last.
	 */
	private void updateDetails() {
		log("UPD playerFragment=" + playerFragment + ", getEpg=" + getEpg() + ", getProgram=" + getProgram());
		toolbar.setTitle(getCurrentToolbarTitle());
		if (playerFragment != null) {
			if (getEpg() != null) {
				playerFragment.setTitle(getCurrentToolbarTitle());
				playerFragment.setFavourite(getEpg().getId(), getEpg().isFavorite());
				playerFragment.showShare(getEpg().hasShareUrl());
			}

			if (getProgram() != null) {
				playerFragment.setProgramId(program, false);
				String title = program.getTitle();
				// skipNulls drops a missing genre, leaving only the time range.
				String subtitle = Joiner
						.on(" | ")
						.skipNulls()
						.join(ToStringHelper.formatSinceTillTime(program.getSince(), program.getTill()),
						program.getGenre());
				// Progress is the fraction of the programme elapsed. Example: since 10:00, till
				// 11:00, now 10:15 gives 900 000 / 3 600 000 = 0.25.
				double totalDuration = program.getTill().getTime() - program.getSince().getTime();
				double progress = (currentTimeProvider.currentTimeMillis() - program.getSince().getTime()) /
						totalDuration;
				playerFragment.setProgramInfo(title, subtitle, (float) progress);

			}
		}
	}

	private String getCurrentToolbarTitle() {
		if (getEpg() != null) {
			return getEpg().getTitle();
		}
		return null;
	}

	/**
	 * Any pending reload is removed first, so only one stays queued on the handler.
	 */
	private void scheduleReload(long time) {
		log("reload in " + time);
		cancelReload();
		handler.postDelayed(reloader, time);
	}

	private void cancelReload() {
		handler.removeCallbacks(reloader);
	}

	@Subscribe
	public void onEvent(LiveRecommendationsManager.Changed e) {
		log("epg recom details changed " + liveRecommendationsManager.isLoading(productId) + " " + liveRecommendationsManager.isLoaded(productId));
		// Both detail layouts get the list, but only once loading for the current product has
		// finished.
		if (e.getId() == productId && liveRecommendationsManager.isLoaded(productId)) {
			channelDetailsFragment.setRecommendations(liveRecommendationsManager.getRecommendations(productId));
            channelDetailsFragmentTab.setRecommendations(liveRecommendationsManager.getRecommendations(productId));
		}
	}

	/**
	 * Recommendations are applied here as well as in the event handler, because a load may have
	 * finished while the fragment was unregistered.
	 */
	private void update() {
		log("updated details");
		toolbar.setTitle(getCurrentToolbarTitle());
		if (liveRecommendationsManager.isLoaded(productId)) {
			channelDetailsFragment.setRecommendations(liveRecommendationsManager.getRecommendations(productId));
            channelDetailsFragmentTab.setRecommendations(liveRecommendationsManager.getRecommendations(productId));
		}

		updateUnavailableCover();
	}

	@Override
	public void onPause() {
		// The fragment unregisters first so no reply builds a player during pause. The reload is
		// cancelled and the player removed, and onResume starts over.
		bus.unregister(this);
		super.onPause();
		cancelReload();
		killPlayer();
	}

	@Subscribe
	public void onEvent(PlayerConfigurationManager.StateChanged e) {
		// The cover is refreshed for every configuration event, including other products' events.
		updateUnavailableCover();
		log("pconf changed " + playerConfigurationManager.isLoading(productId));
		// Only a reply to this screen's current product and tag may start playback.
		if (!e.isEqual(productId, playerConfRequestTag)) {
			log("pconf: not my req");
		} else {
			if (playerConfigurationManager.isLoading(productId)) {
			}
			else {
				log("STTTA hasError()=" + playerConfigurationManager.hasError() + ", getError()=" + playerConfigurationManager.getError());
				// A finished load with a stored configuration starts the player and hides the
				// unavailable text.
				if (playerConfigurationManager.has(productId)) {
					log("pconf playCount PROD ID " + productId);
					play(playerConfigurationManager.get(productId));
					channelUnavailable.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Nothing changes while loading. The text comes from the global error, while the icon and info
	 * button depend on the error for this product. DeviceLimit gets the eye icon and the retry
	 * button.
	 */
	private void updateUnavailableCover() {
		if (playerConfigurationManager.isLoading(productId)) {
		} else if (playerConfigurationManager.hasError()) {
			unavailableCover.setImageResource(R.drawable.ic_channel_una_36);
			unavailableCover.setVisibility(View.VISIBLE);
			channelUnavailable.setVisibility(View.VISIBLE);
			channelUnavailable.setText(playerConfigurationManager.getError());
			if (playerConfigurationManager.getError(productId) == PlayerConfigurationManager.ErrorType.ParentalControl) {

			} else if (playerConfigurationManager.getError(productId) == PlayerConfigurationManager.ErrorType.DeviceLimit) {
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
	 * The flag is set for every product type, but only LIVE sends a request. The reply arrives as
	 * StateChanged.
	 */
	private void play() {
		playedOnce = true;
		switch (productType) {
			case "LIVE":
				playerConfigurationManager.loadForLive(productId, playerConfRequestTag);
				break;
		}
	}

	/**
	 * The passed configuration is unused, and startMoviePlayerFrom reads it again by id.
	 */
	private void play(PlayerConfiguration conf) {
		startMoviePlayerFrom(productId);
	}

	private void startMoviePlayerFrom(int productId) {
		PlayerConfiguration conf = playerConfigurationManager.get(productId);
		switch (productType) {
			case "LIVE":
				// The player is built with a one-hour timeshift window and session data from the
				// configuration. Using replace on the frame drops any earlier player with the same
				// tag.
				playerFragment = PlayerFragment_.builder()
						.url(restClient.getLivePlaylistUrl(productId, conf.getVideoSessionId()))
						.live(true)
						.tracking(conf.getTracking().serialize())
						.timeshiftDurationSeconds(60*60)
						.timeshift(conf.isTimeshiftAvailable())
						.timeshiftStart(conf.getTimeshiftStart())
						.timeshiftStartDate(conf.getStartMillis())
                        .productId(productId)
                        .videoSessionId(conf.getVideoSessionId())
                        .rating(conf.getDisplayRating())
                        .sessionTimeout(conf.getVideoSession().getSessionTimeLeft())
						.mediaType(PlayerFragment.MediaType.Live)
						.build();
				// The current programme is set before the commit, so the player has it when
				// attached.
				playerFragment.setProgramId(program, false);
				getChildFragmentManager()
						.beginTransaction()
						.replace(R.id.frame, playerFragment, TAG_VIDEO)
						.commit();
				break;
		}
	}

	@Override
	public void share() {
		// Sharing goes only through the phone-layout details fragment.
		if(channelDetailsFragment != null) {
			channelDetailsFragment.share();
		}
	}

	@Override
	public void onPlayerAttached() {
		updateDetails();
	}

	/**
	 * One handler carries both the EPG reload and the decoder retry. cancelReload removes only the
	 * reload, so a queued retry still runs.
	 */
	final Handler handler = new Handler();
	final Runnable reloader = new Runnable() {
		@Override
		public void run() {
			loadDetails();
		}
	};

	@Override
	public void remoteClicked() {
				showRemoteControl();
	}

	private void showRemoteControl() {
		remoteFrame.setVisibility(View.VISIBLE);

	}

	@Override
	public void onInfoClicked() {
		showRemoteControl();
		showProgramInfo();
	}

	@Override
	public void onPlaybackFinished() {
		if (getActivity() == null) {
			return;
		}
		getActivity().onBackPressed();
	}

	private void showProgramInfo() {
		tabDetailsFrame.setVisibility(View.VISIBLE);
	}

	@Override
	public void showChannel(int id) {
		// Selecting the current channel changes nothing. Otherwise the screen switches in place:
		// new id, new tag and cleared error, then the player is removed, a configuration is
		// requested and details and recommendations are reloaded.
		if(id == productId) {
			return;
		}
        toastUtils.dev("show live " + id);
		productId = id;
		playerConfRequestTag = RandomStringUtils.random(8);
		playedOnce = false;
		playerConfigurationManager.clearError(productId);

		killPlayer();
		if (playerConfigurationManager.getError(productId) != PlayerConfigurationManager.ErrorType.DeviceLimit &&
				playerConfigurationManager.getError(productId) != PlayerConfigurationManager.ErrorType.ParentalControl) {
			play();
		}

		if (!liveRecommendationsManager.isLoading(productId)) {
			log("load recom");
			liveRecommendationsManager.loadRecommendations(productId);
		}
		closeProgramDetail();
		closeRemoteControl();
		loadDetails();
		update();
	}

	@Override
	public int getCurrentChannelId() {
		return productId;
	}


	/**
	 * Posted on the bus when the fragment is destroyed, for any listener that tracks this screen.
	 */
	public class VideoFragmentDestroyed {}
	@Override
	public void onDestroy() {
		bus.post(new VideoFragmentDestroyed());
		super.onDestroy();
	}

	/**
	 * The reference is cleared first so size callbacks stop reaching the old player. The removal
	 * commits at once, allowing state loss, so it works during onPause and finishes before a new
	 * player is added.
	 */
	private void killPlayer() {
		playerFragment = null;
		Fragment fragment = getChildFragmentManager().findFragmentByTag(TAG_VIDEO);
		if (fragment != null) {
			getChildFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
		}
	}

	public boolean isRemoteOpen() {
		// This returns false before the views are bound.
		if (remoteFrame == null) {
			return false;
		}
		return remoteFrame.getVisibility() == View.VISIBLE;
	}


	@Override
	public void onCloseRemoteControl() {
		closeRemoteControl();
		closeProgramDetail();
	}

	private void closeRemoteControl() {
		remoteFrame.setVisibility(View.INVISIBLE);
	}

	@Click
	protected void channelUnavailableInfo () {
		playerConfigurationManager.clearError(productId);
		play();
	}
}
