/*
 * A playback control overlay for a video player. It has play/pause, a seek bar that works both for
 * on-demand media and for a time-shifted live window, and toolbar back navigation. It also has
 * pop-up panels for video quality, subtitles, audio tracks and volume. setMediaPlayer binds the
 * player, setAnchorView inflates the layout and attaches the overlay to the anchor at the bottom,
 * and setActive must run before show() does anything. After that, each interaction calls
 * show(timeout), which refreshes the widgets and restarts the hide timer. MessageHandler drives
 * both the timed FADE_OUT and a once-a-second SHOW_PROGRESS refresh loop, and it stops that loop
 * while a bar is dragged (mDragging) or the overlay is hidden.
 */
package com.prilatro.obvolor.player.controller;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import carbon.widget.FrameLayout;
import carbon.widget.ImageView;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaFormat;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import pl.obvolor.player.MultiaudioController;
import pl.obvolor.player.ObvoLorPlayer;
import pl.obvolor.player.SubtitlesController;
import pl.obvolor.player.players.exo.ExoPlayerUtils;
import pl.obvolor.player.widget.CustomMediaController;
import pl.prilatro.obvolor.player.controller.adapter.VideoQualityAdapter;
import pl.prilatro.obvolor.player.controller.adapter.decorator.SpaceItemDecoration;

import timber.log.Timber;

public class StyledMediaController extends FrameLayout implements CustomMediaController {
	/**
	 * Time in ms the overlay stays up after an interaction before FADE_OUT hides it; panels use
	 * 5/3 of it, i.e. 5000 ms.
	 */
	protected static final int sDefaultTimeout = 3000;
	/**
	 * Message codes for MessageHandler: FADE_OUT hides the overlay, SHOW_PROGRESS refreshes bars
	 * and labels and reschedules itself.
	 */
	protected static final int FADE_OUT = 1;
	protected static final int SHOW_PROGRESS = 2;
	/**
	 * Seek bar scale in live mode: progress / LIVE_RANGE_MAX is the fraction of the live window,
	 * so progress 250 means 0.25.
	 */
	protected static final int LIVE_RANGE_MAX = 1000;
	/**
	 * No-op listener used whenever none is set, so the toolbar back button can call actionListener
	 * without a null check.
	 */
	protected final ActionListener defActionListener = new ActionListener() {
		@Override
		public void onBackPressed() {

		}
	};
	/**
	 * Pattern for the live time label built by formatTime; it uses the device's default time zone.
	 */
	protected final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	protected Context mContext;
	protected ActionListener actionListener = defActionListener;
	/**
	 * True while the main or volume seek bar is dragged; setProgress then returns early and the
	 * refresh loop does not reschedule, so the thumb is not pulled back under the finger.
	 */
	protected boolean mDragging;
	/**
	 * Created with the no-argument Handler constructor, so messages run on the Looper of the
	 * thread that built the controller.
	 */
	protected Handler mHandler = new MessageHandler(this);
	protected View mRoot;
	/**
	 * Anchor that the overlay adds itself to; hide() returns early and show() skips its first-show
	 * setup while this is null.
	 */
	protected ViewGroup mAnchor;
	protected SeekBar mProgress;
	protected TextView mEndTime, mCurrentTime;
	/**
	 * mFormatter writes into this builder; stringForTime empties it before each format so results
	 * do not pile up.
	 */
	protected StringBuilder mFormatBuilder;
	protected Formatter mFormatter;
	protected ImageView mPauseButton;
	protected MediaController.MediaPlayerControl mediaPlayerControl;
	@LayoutRes
	protected int controllerLayout = R.layout.smp_media_controller;
	protected Toolbar toolbar;
	protected View mQualitySettingsFrame;
	protected ImageView mSettings;
	protected RecyclerView videoQualityList;
	@ColorRes
	protected int subtitlesSelectedColor = R.color.smp_subtitles_text_selected;
	@ColorRes
	protected int subtitlesNotSelectedColor = R.color.smp_subtitles_text_not_selected;
	@ColorRes
	protected int multiaudioSelectedColor = R.color.smp_subtitles_text_selected;
	@ColorRes
	protected int multiaudioNotSelectedColor = R.color.smp_subtitles_text_not_selected;
	@DrawableRes
	protected int liveOffIcon = R.drawable.smp_ic_live_off_24;
	@DrawableRes
	protected int liveOnIcon = R.drawable.smp_ic_live_on_24;
	protected ImageView live, hd;
	/**
	 * Stays true until onStateChanged first finds the bottom bar visible; after that, state
	 * changes no longer touch the bar.
	 */
	protected boolean needToHideBottombar = true;
	/**
	 * Gate set only by setActive; until then show() returns early and isShowing() is false.
	 */
	boolean active;
	@DrawableRes
	protected int playDrawable = R.drawable.smp_ic_play_24;
	@DrawableRes
	protected int pauseDrawable = R.drawable.smp_ic_pause_24;
	@LayoutRes
	protected int qualityItemView = R.layout.smp_item_video_quality;
	@Nullable
	protected VerticalSeekBar volSeekBar;
	@Nullable
	protected ImageView volumeButton;
	@Nullable
	protected View volFrame;
	protected OnSeekLive onSeekLive;
	protected OnReplayLive onReplayLive;
	protected ObvoLorPlayer player;
	@ColorRes
	protected int selectedColor = R.color.smp_video_quality_text_selected;
	@ColorRes
	protected int notSelectedColor = R.color.smp_video_quality_text_not_selected;
	@StringRes
	protected int noSubtitlesText = R.string.no_subtitles_text;
	protected View subtitlesFrame;
	protected ListView subtitlesList;
	protected View audioTracksFrame;
	protected ListView audioTracksList;
	/**
	 * True when playback sits at the live edge; setProgress then pins the bar to LIVE_RANGE_MAX
	 * instead of reading the live position.
	 */
	protected boolean isWindowEndOnLive = false;
	/**
	 * Maps subtitle language ids to display names for the subtitle rows; nothing in this class
	 * adds entries.
	 */
	protected final HashMap<String, String> languageMap = new HashMap<>();
	protected AudioManager audioManager;
	protected ImageView subtitles, audioTracks;
	/**
	 * Toggles playback, then restarts the hide timer; show() also refreshes the icon, which the
	 * pause branch of doPauseResume does not.
	 */
	protected View.OnClickListener mPauseListener = new View.OnClickListener() {
		public void onClick(View v) {
			doPauseResume();
			show(sDefaultTimeout);
		}
	};
	/**
	 * Calls doToggleFullscreen and restarts the hide timer; initControllerView does not attach it
	 * to any view.
	 */
	protected View.OnClickListener mFullscreenListener = new View.OnClickListener() {
		public void onClick(View v) {
			doToggleFullscreen();
			show(sDefaultTimeout);
		}
	};

	protected View bottomBar;
	/**
	 * In on-demand mode, progress 0..1000 maps linearly onto the duration; in live mode, it maps
	 * onto LIVE_RANGE_MAX as a window fraction.
	 */
	protected SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStartTrackingTouch(SeekBar bar) {
			// Shows for one hour (3600000 ms) so the overlay cannot fade mid-drag. Removing
			// SHOW_PROGRESS stops the loop from overwriting the thumb.
			show(3600000);

			mDragging = true;
			mHandler.removeMessages(SHOW_PROGRESS);
		}

		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			if (mediaPlayerControl == null) {
				return;
			}

			if (!fromUser) {
				// We're not interested in programmatically generated changes to
				// the progress bar's position.
				return;
			}

			player.disableWindowStart();

			if (isLiveMode()) {
				log("live seek");
				updateLiveButtonState();
				updateLiveTime();
			} else {
				log("vod seek");
				long duration = mediaPlayerControl.getDuration();
				// Only the label follows the drag; the real seek waits for onStopTrackingTouch.
				// Example: duration 600000 ms at progress 250 gives 150000 ms, shown as 02:30.
				long newposition = (duration * progress) / 1000L;

				if (mCurrentTime != null) {
					mCurrentTime.setText(stringForTime((int) newposition));
				}
			}

			progressChanged(progress);
		}

		public void onStopTrackingTouch(SeekBar bar) {
			mDragging = false;
			if (isLiveMode()) {
				log("live seek");
				// Example: progress 500 seeks to 0.5 of the live window.
				player.seekLiveTo(((float) bar.getProgress() / LIVE_RANGE_MAX));
				updateLiveButtonState();
				updateLiveTime();
			} else {
				log("vod seek");
				long duration = mediaPlayerControl.getDuration();
				// Same mapping as during the drag, now sent to seekTo; the long product avoids int
				// overflow before the cast back.
				long newposition = (duration * bar.getProgress()) / 1000L;
				mediaPlayerControl.seekTo((int) newposition);
				if (mCurrentTime != null) {
					mCurrentTime.setText(stringForTime((int) newposition));
				}
			}

			// Refreshes the bar and icon and restarts the hide timer. The explicit SHOW_PROGRESS
			// restarts the loop that onStartTrackingTouch stopped.
			setProgress();
			updatePausePlay();
			show(sDefaultTimeout);

			mHandler.sendEmptyMessage(SHOW_PROGRESS);
		}
	};
	/**
	 * A tap while the quality panel is open closes every panel. Otherwise the panel opens with a
	 * list of (label, index) pairs built from the player's video formats.
	 */
	protected View.OnClickListener mSettingsListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mQualitySettingsFrame.getVisibility() == View.VISIBLE) {
				hideAllFrames();
				return;
			}
			hideAllFrames();
			if (mQualitySettingsFrame.getVisibility() == View.VISIBLE) {
				mQualitySettingsFrame.setVisibility(View.GONE);
			} else {
				mQualitySettingsFrame.setVisibility(View.VISIBLE);

				List<MediaFormat> videoQualityClosedList = player.getVideoQualityList();
				List<Pair<String, Integer>> videoQualityList = new ArrayList<>();

				// A null max bitrate means no filter. Otherwise a format is kept when bitrate/1000
				// is at most maxBitrate, so maxBitrate is compared in kbps: 2500000 becomes 2500
				// and is kept when maxBitrate is 2500 or more.
				Long maxBitrate = player.getMaxBitrate();
				if (maxBitrate != null) {
					for (MediaFormat mf : videoQualityClosedList) {
						Log.e("MediaFormat", "bitrate " + (mf.bitrate / 1000));
						if (mf.bitrate / 1000 <= maxBitrate) {
							String trackName = ExoPlayerUtils.buildTrackName(mf);
							// An "Auto" track keeps its name. Other labels take the text between
							// the first 'x' and the first ','. A name like 1280x720,... at 2500000
							// bps becomes "720p (2500kbps)". The Integer is the format's position
							// in the player's full list, so filtering does not shift indices.
							if ("Auto".equalsIgnoreCase(trackName)) {
								videoQualityList.add(new Pair<String, Integer>(trackName, videoQualityClosedList.indexOf(mf)));
							} else {
								videoQualityList.add(
										new Pair<String, Integer>(trackName.substring(trackName.indexOf("x") + 1, trackName.indexOf(",")) + "p (" + mf.bitrate / 1000 + "kbps)", videoQualityClosedList.indexOf(mf)));
							}
						}
					}
				} else {
					for (MediaFormat mf : videoQualityClosedList) {
						String trackName = ExoPlayerUtils.buildTrackName(mf);
						if ("Auto".equalsIgnoreCase(trackName)) {
							videoQualityList.add(new Pair<String, Integer>(trackName, videoQualityClosedList.indexOf(mf)));
						} else {
							videoQualityList.add(
									new Pair<String, Integer>(trackName.substring(trackName.indexOf("x") + 1, trackName.indexOf(",")) + "p (" + mf.bitrate / 1000 + "kbps)", videoQualityClosedList.indexOf(mf)));
						}
					}
				}

				VideoQualityAdapter adapter = new VideoQualityAdapter(getContext(), videoQualityList, player.getSelectedVideoQuality(), new OnClickListener() {
					@Override
					public void onClick(View view) {
						// The row view's tag carries the format index, which is passed to the
						// player.
						int position = (int) (view.getTag());
						player.onVideoQualityChoosen(position);
					}
				}, player.isPlayingLocal());

				// Resource ids are resolved to ARGB ints here because the adapter takes colours,
				// not resource ids.
				adapter.selectedColor = ContextCompat.getColor(getContext(), selectedColor);
				adapter.notSelectedColor = ContextCompat.getColor(getContext(), notSelectedColor);

				adapter.itemView = qualityItemView;

				StyledMediaController.this.videoQualityList.setAdapter(adapter);
				// Keeps the open panel visible for 5000 ms instead of 3000.
				show(sDefaultTimeout * 5 / 3);
			}
		}
	};
	/**
	 * With more than one language, the button opens or closes the list panel. With zero or one, it
	 * toggles subtitles on or off directly.
	 */
	protected final OnClickListener subtitlesListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			hideAllFrames();
			if (player.getSubtitlesController().getAvailableLanguages().size() > 1) {
				if (subtitlesFrame.getVisibility() == View.VISIBLE) {
					subtitlesFrame.setVisibility(GONE);
				} else {
					subtitlesFrame.setVisibility(VISIBLE);
				}
			} else {
				if (player.getSubtitlesController().isEnabled()) {
					player.getSubtitlesController().disable();
				} else {
					player.getSubtitlesController().enable();
				}
			}
			show(sDefaultTimeout);
		}
	};
	protected int subtitlesItemLayout = R.layout.smp_subtitles_item;
	protected int multiaudioItemLayout = R.layout.smp_subtitles_item;
	/**
	 * Opens the audio track panel only when the player has more than one track; otherwise it just
	 * closes panels and restarts the hide timer.
	 */
	protected final OnClickListener audioTracksListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			hideAllFrames();
			if (player.getMultiAudioController().getAvailableTracks().size() > 1) {
				if (audioTracksFrame.getVisibility() == View.VISIBLE) {
					audioTracksFrame.setVisibility(GONE);
				} else {
					audioTracksFrame.setVisibility(VISIBLE);
				}
			}

			show(sDefaultTimeout);
		}
	};

	public StyledMediaController(Context context) {
		this(context, false);
	}

	/**
	 * Starts hidden. The AudioManager is kept for the volume bar's STREAM_MUSIC reads and writes.
	 */
	public StyledMediaController(Context context, boolean useFastForward) {
		super(context);
		setVisibility(GONE);
		mContext = context;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * toolbar is set in initControllerView, so this works only after setAnchorView or inflation
	 * has run.
	 */
	public void setTitle(String title) {
		toolbar.setTitle(title);
	}

	public void setOnReplayLiveCallback(OnReplayLive callback) {
		this.onReplayLive = callback;
	}

	/**
	 * Null restores the no-op default, so actionListener is never null.
	 */
	public void setActionListener(ActionListener actionListener) {
		if (actionListener == null) {
			this.actionListener = defActionListener;
		} else {
			this.actionListener = actionListener;
		}
	}

	public TextView getCurrentTime() {
		return mCurrentTime;
	}

	/**
	 * Returns the music stream volume as a 0..1 fraction, e.g. level 7 of 15 gives about 0.467.
	 */
	protected float getVolume() {
		return (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		// Initialises widgets only if a layout was already inflated into mRoot; otherwise
		// setAnchorView does it.
		if (mRoot != null)
			initControllerView(mRoot);
	}

	@Override
	public void setMediaPlayer(ObvoLorPlayer player) {
		this.player = player;
		mediaPlayerControl = player.getPlayerControls();
		updatePausePlay();
		updateFullScreen();
	}

	@Override
	public View getViewById(int id) {
		return findViewById(id);
	}

	@Override
	public void setAnchorView(View view) {
		// The cast requires the anchor to be a ViewGroup, else ClassCastException.
		mAnchor = (ViewGroup) view;
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// Clears old children so repeated setAnchorView calls do not stack layouts.
		removeAllViews();
		View v = makeControllerView();
		addView(v, frameParams);

		// Must follow makeControllerView, which sets toolbar.
		toolbar.setNavigationIcon(R.drawable.smp_ic_arrow_back_white_36dp);
		toolbar.setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				actionListener.onBackPressed();
			}
		});
		android.widget.FrameLayout.LayoutParams tlp = new android.widget.FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		mAnchor.addView(this, tlp);
		setVisibility(GONE);
		// Does nothing until setActive; the overlay stays GONE until then.
		show();
	}

	/**
	 * Create the view that holds the widgets that control playback. Derived
	 * classes can override this to create their own.
	 * 
	 * @return The controller view.
	 */
	protected View makeControllerView() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the layout's root params are dropped; setAnchorView supplies
		// MATCH_PARENT when adding it.
		mRoot = inflater.inflate(controllerLayout, null);
		initControllerView(mRoot);
		return mRoot;
	}

	protected void initControllerView(View v) {
		// Settings button, quality frame and quality list are required, since they are used
		// without checks. Pause, progress, volume, subtitle and audio widgets are optional.
		bottomBar = findId(v, R.id.bottom_bar);
		// play-pause
		mPauseButton = (ImageView) findId(v, R.id.pause);
		if (mPauseButton != null) {
			mPauseButton.requestFocus();
			mPauseButton.setOnClickListener(mPauseListener);
		}

		// settings
		mSettings = (ImageView) findId(v, R.id.settings);
		mSettings.setOnClickListener(mSettingsListener);
		mQualitySettingsFrame = findId(v, R.id.quality_frame);

		videoQualityList = (RecyclerView) findId(v, R.id.quality_list_video);
		videoQualityList.setLayoutManager(new LinearLayoutManager(getContext()));
		videoQualityList.addItemDecoration(new SpaceItemDecoration((int) Utils.dpFromPx(getContext(), 20)));

		mProgress = (SeekBar) findId(v, R.id.mediacontroller_progress2);
		if (mProgress != null) {
			mProgress.setOnSeekBarChangeListener(mSeekListener);
			// A scale of 1000 makes progress per mille of the duration, which setProgress and
			// mSeekListener both assume; updateMode switches to LIVE_RANGE_MAX for live.
			mProgress.setMax(1000);
		}

		mEndTime = (TextView) findId(v, R.id.time);
		mCurrentTime = (TextView) findId(v, R.id.time_current);
		mFormatBuilder = new StringBuilder();
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

		// The volume widgets may be absent, so every later use checks them for null.
		volSeekBar = (VerticalSeekBar) v.findViewById(R.id.volSeekBar);
		volFrame = v.findViewById(R.id.volFrame);
		if (volFrame != null) {
			volFrame.setVisibility(View.GONE);
		}
		volumeButton = (ImageView) v.findViewById(R.id.vol);
		if (volumeButton != null) {
			volumeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// A layout with the volume button must also contain volFrame, which is used
					// here without a check.
					if (volFrame.getVisibility() == View.VISIBLE) {
						volFrame.setVisibility(View.GONE);
					} else {
						volFrame.setVisibility(View.VISIBLE);
						show(sDefaultTimeout * 5 / 3);
					}
				}
			});
		}

		if (volSeekBar != null) {
			// Volume bar scale 0..1000. Example: progress 500 with max stream volume 15 gives (0.5
			// * 15) = 7.5, truncated to 7.
			volSeekBar.setMax(1000);
			volSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
					if (b) {
						log("progress: " + i);
						float stream = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
						int newVol = (int) (((float) i / volSeekBar.getMax()) * stream);
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// Same one-hour hold as the main seek bar. Sharing mDragging also pauses the
					// refresh loop.
					show(3600 * 1000);

					mDragging = true;
					mHandler.removeMessages(SHOW_PROGRESS);
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					mDragging = false;
					show(sDefaultTimeout);

					// Restarting the loop lets updateVolumeBar resync the thumb to the actual
					// stream volume.
					mHandler.sendEmptyMessage(SHOW_PROGRESS);
				}
			});
		}

		live = (ImageView) v.findViewById(R.id.live);
		hd = (ImageView) v.findViewById(R.id.hd);

		subtitles = (ImageView) findId(v, R.id.subtitles);
		if (subtitles != null) {
			subtitles.setOnClickListener(subtitlesListener);
			subtitlesList = (ListView) findId(v, R.id.subtitles_list);
			subtitlesFrame = findId(v, R.id.subtitles_frame);

			// Rows other than the last map position i to language i in the controller's list.
			subtitlesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					// the last item toggles subtitles on and off
					if (i == subtitlesList.getAdapter().getCount() - 1) {
						if (player.getSubtitlesController().isEnabled()) {
							player.getSubtitlesController().disable();
						} else {
							player.getSubtitlesController().enable();
						}
					} else {
						SubtitlesController.Language language = player.getSubtitlesController()
								.getAvailableLanguages().get(i);
						player.getSubtitlesController().setCurrentLanguage(language.getId());
					}
					show(sDefaultTimeout);
				}
			});

			// The count is languages + 1 for the trailing toggle row, and 0 with no player. With 2
			// languages there are 3 rows and row 2 shows noSubtitlesText.
			subtitlesList.setAdapter(new BaseAdapter() {
				@Override
				public int getCount() {
					if (player == null) {
						return 0;
					}
					return player.getSubtitlesController().getAvailableLanguages().size() + 1;
				}

				@Override
				public Object getItem(int i) {
					return null;
				}

				@Override
				public long getItemId(int i) {
					return i;
				}

				@Override
				public View getView(int i, View convertView, ViewGroup viewGroup) {
					if (convertView == null) {
						convertView = LayoutInflater.from(getContext()).inflate(subtitlesItemLayout, viewGroup, false);
					}
					TextView text = (TextView) convertView.findViewById(R.id.text);
					// Resets the colour on every bind because recycled rows keep the previous
					// row's colour.
					text.setTextColor(Color.WHITE);
					if (i == getCount() - 1) {
						text.setText(noSubtitlesText);
						// The toggle row is highlighted while subtitles are disabled.
						if (!player.getSubtitlesController().isEnabled()) {
							text.setTextColor(ContextCompat.getColor(getContext(), subtitlesSelectedColor));
						}
					} else {
						SubtitlesController.Language language = player.getSubtitlesController().getAvailableLanguages().get(i);
						text.setText(language.getName());
						if (languageMap.containsKey(language.getId()) && language.getId() != null) {
							text.setText(languageMap.get(language.getId().toLowerCase()));
						}
						if (language.isCurrent()) {
							text.setTextColor(ContextCompat.getColor(getContext(), subtitlesSelectedColor));
						}
					}

					return convertView;
				}
			});
		}

		// Read from mRoot rather than v, so mRoot must be set before this runs; makeControllerView
		// and onFinishInflate both ensure it.
		toolbar = (Toolbar) mRoot.findViewById(R.id.toolbar);

		audioTracks = (ImageView) findId(v, R.id.audio_tracks);
		if (audioTracks != null) {
			log("AUTRC button found - configure");
			audioTracks.setOnClickListener(audioTracksListener);
			audioTracksList = (ListView) findId(v, R.id.audio_tracks_list);
			audioTracksFrame = findId(v, R.id.audio_tracks_frame);

			audioTracksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					log("AUTRC set track " + i);
					// The row position goes straight to setCurrentTrack, matching the adapter's
					// order over getAvailableTracks.
					player.getMultiAudioController().setCurrentTrack(i);
					show(sDefaultTimeout);
				}
			});

			audioTracksList.setAdapter(new BaseAdapter() {
				@Override
				public int getCount() {
					if (player == null) {
						return 0;
					}
					return player.getMultiAudioController().getAvailableTracks().size();
				}

				@Override
				public Object getItem(int i) {
					return null;
				}

				@Override
				public long getItemId(int i) {
					return i;
				}

				@Override
				public View getView(int i, View convertView, ViewGroup viewGroup) {
					if (convertView == null) {
						convertView = LayoutInflater.from(getContext()).inflate(multiaudioItemLayout, viewGroup, false);
					}
					TextView text = (TextView) convertView.findViewById(R.id.text);

					MultiaudioController.AudioTrack track = player.getMultiAudioController().getAvailableTracks().get(i);
					String name = getAudioTrackName(i, track.getId());

					text.setText(name);

					// Both branches set a colour because recycled rows keep the old one.
					if (track.isCurrent()) {
						text.setTextColor(ContextCompat.getColor(getContext(), multiaudioSelectedColor));
					} else {
						text.setTextColor(ContextCompat.getColor(getContext(), multiaudioNotSelectedColor));
					}

					return convertView;
				}
			});
		}
	}

	/**
	 * Exact, case-sensitive match on the track id. "pol"/"pl" and "eng"/"en" get localized names;
	 * an empty, null or other id falls back to the index, so track 2 with id "PL" shows "2".
	 */
	protected String getAudioTrackName(int index, String id) {
		if (TextUtils.isEmpty(id)) {
			return index + "";
		}

		switch (id) {
			case "pol":
			case "pl":
				return getResources().getString(R.string.smc_lang_pl);
			case "eng":
			case "en":
				return getResources().getString(R.string.smc_lang_en);
			default:
				return index + "";
		}
	}

	public void showLive(boolean show) {
		live.setVisibility(show ? VISIBLE : GONE);
	}

	/**
	 * Makes the live icon visible and records the live-edge state that setProgress reads.
	 */
	public void setLive(boolean onLive) {
		showLive(true);
		live.setImageResource(onLive ? liveOnIcon : liveOffIcon);
		this.isWindowEndOnLive = onLive;
	}

	public void showHd(boolean show) {
		hd.setVisibility(show ? VISIBLE : GONE);
	}

	public void setHd(boolean isHd) {
		showHd(true);
		// Always shows the HD icon, switching only its drawable.
		hd.setImageResource(isHd ? R.drawable.smp_ic_hd_24 : R.drawable.smp_ic_hd_off_24);
	}

	@Override
	public void show() {
		// Returns early until setActive has run.
		if (!active) {
			return;
		}
		show(sDefaultTimeout);
	}

	protected void disableUnsupportedButtons() {
		if (mediaPlayerControl == null) {
			return;
		}

		try {
			// Only ever disables the button; re-enabling happens only through setEnabled.
			if (mPauseButton != null && !mediaPlayerControl.canPause()) {
				mPauseButton.setEnabled(false);
			}
		} catch (IncompatibleClassChangeError ex) {
			// An older interface without canPause(); assume the media can be
			// paused and leave the button enabled.
		}
	}

	public void setActive() {
		// One-way switch; nothing in this class sets active back to false.
		active = true;
	}

	@Override
	public void show(int timeout) {
		if (!active) {
			return;
		}
		// First-show setup runs only when the overlay is not visible and has an anchor: refresh
		// the bar, focus pause, disable unsupported buttons, then become visible.
		if (!isShowing() && mAnchor != null) {
			setProgress();
			if (mPauseButton != null) {
				mPauseButton.requestFocus();
			}
			disableUnsupportedButtons();

			setVisibility(VISIBLE);
		}
		updatePausePlay();
		updateFullScreen();

		// Kicks the refresh loop on every call so labels update at once.
		mHandler.sendEmptyMessage(SHOW_PROGRESS);

		Message msg = mHandler.obtainMessage(FADE_OUT);
		// A timeout of 0 schedules no new fade but leaves any pending FADE_OUT queued. Otherwise
		// the old one is removed first, so only the latest counts: show(3000), then show(5000) one
		// second later, hides at 6 s.
		if (timeout != 0) {
			mHandler.removeMessages(FADE_OUT);
			mHandler.sendMessageDelayed(msg, timeout);
		}
		// Refreshes subtitle and audio buttons and their lists each time the overlay is shown or
		// touched.
		updateSubtitles();
		updateAudioTracks();
	}

	protected void updateMode() {
		// On-demand mode: end time, bar and pause visible, live icon hidden. Live without shift:
		// end time and current time gone, bar and pause invisible. With shift: bar and live icon
		// visible and the bar rescaled to LIVE_RANGE_MAX.
		boolean isLive = isLiveMode();
		boolean canShift = canShift();
		mEndTime.setVisibility(isLive ? GONE : VISIBLE);

		if (isLive && !canShift) {
			// Only hides the current time; nothing here shows it again.
			mCurrentTime.setVisibility(GONE);
		}

		mProgress.setVisibility(isLive ? View.INVISIBLE : VISIBLE);
		live.setVisibility(GONE);
		if (canShift) {
			mProgress.setVisibility(VISIBLE);
			live.setVisibility(VISIBLE);
		}
		// The pause button mirrors the bar, so it disappears with the bar on live streams without
		// shift.
		mPauseButton.setVisibility(mProgress.getVisibility());

		if (isLive && canShift) {
			updateLiveButtonState();
			mProgress.setMax(LIVE_RANGE_MAX);

			live.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (onSeekLive != null) {
						onSeekLive.seekLive();
					} else {
						player.seekLive();
					}
					updateLiveButtonState();
				}
			});
		}
		updateLiveTime();
	}

	public void setOnSeekLive(@Nullable OnSeekLive callback) {
		this.onSeekLive = callback;
	}

	protected boolean canShift() {
		return player.canShift();
	}

	protected void updateLiveButtonState() {
		// Icon and the isWindowEndOnLive flag both follow player.isLive, keeping setProgress
		// consistent with the icon.
		live.setImageResource(player.isLive() ? liveOnIcon : liveOffIcon);
		isWindowEndOnLive = player.isLive();
	}

	@Override
	public boolean isShowing() {
		// Reports false before setActive even if the view is visible.
		return active && getVisibility() == VISIBLE;
	}

	@Override
	public void pause() {
		doPause();
	}

	@Override
	public void onPlaybackStarted() {
		updateMode();
	}

	@Override
	public void onPlaybackEnd() {

	}

	@Override
	public void hide() {
		// Returns early before setAnchorView. Otherwise it hides panels and stops the refresh
		// loop; IllegalArgumentException is caught and logged.
		if (mAnchor == null) {
			return;
		}

		try {
			setVisibility(GONE);
			hideAllFrames();
			mHandler.removeMessages(SHOW_PROGRESS);
		} catch (IllegalArgumentException ex) {
			Log.w("MediaController", "already removed");
		}
	}

	protected void hideAllFrames() {
		if (volFrame != null) {
			volFrame.setVisibility(GONE);
		}
		if (subtitlesFrame != null) {
			subtitlesFrame.setVisibility(GONE);
		}
		if (audioTracksFrame != null) {
			audioTracksFrame.setVisibility(GONE);
		}
		if (mQualitySettingsFrame != null) {
			mQualitySettingsFrame.setVisibility(GONE);
		}
	}

	/**
	 * Example: 3725000 ms is 3725 s, shown as "1:02:05"; 65000 ms is "01:05" because hours are
	 * omitted when zero.
	 */
	protected String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		mFormatBuilder.setLength(0);
		if (hours > 0) {
			return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			return mFormatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}

	protected String formatTime(long msTime) {
		// updateLiveTime passes getCurrentPosition() * 1000, so the division cancels and Date gets
		// getCurrentPosition() as epoch ms, formatted HH:mm:ss.
		msTime = msTime / 1000;
		return sdf.format(new Date(msTime));
	}

	protected int setProgress() {
		// Returns 0 without touching the UI while dragging or unbound; otherwise it returns the
		// position in ms, which MessageHandler uses to time the next tick.
		if (mediaPlayerControl == null || mDragging) {
			return 0;
		}
		int position = mediaPlayerControl.getCurrentPosition();
		int duration = mediaPlayerControl.getDuration();
		if (mProgress != null) {
			if (isLiveMode()) {
				log("isWindowEndOnLive=" + isWindowEndOnLive);
				// Example: live position 0.42 sets 420; 0.95 gives 950, above 900, so the bar is
				// left as is.
				if (isWindowEndOnLive) {
					mProgress.setProgress(LIVE_RANGE_MAX);
				} else if (player.getLivePosition() * LIVE_RANGE_MAX > LIVE_RANGE_MAX - 100) {
					// close to the live edge: leave the progress as it is
				} else {
					mProgress.setProgress((int) (player.getLivePosition() * LIVE_RANGE_MAX));
				}
			} else {
				// Skipped for zero or unknown duration. Example: 90000 ms of 600000 gives 150.
				if (duration > 0) {
					// use long to avoid overflow
					long pos = 1000L * position / duration;
					mProgress.setProgress((int) pos);
				}
				int percent = mediaPlayerControl.getBufferPercentage();
				// Buffer percent 0..100 is scaled to the 0..1000 bar, e.g. 37% gives 370.
				mProgress.setSecondaryProgress(percent * 10);
			}
		}

		if (mEndTime != null)
			mEndTime.setText(stringForTime(duration));
		if (mCurrentTime != null) {
			if (isLiveMode()) {
				updateLiveTime();
			} else {
				mCurrentTime.setText(stringForTime(position));
			}
		}

		return position;
	}

	protected void updateLiveTime() {
		if (!isLiveMode()) {
			return;
		}
		// Rebuilds the live clock from player.getCurrentPosition via formatTime.
		mCurrentTime.setText(formatTime(player.getCurrentPosition() * 1000L));
	}

	protected boolean isLiveMode() {
		// Requires player to be set.
		return player.isLiveMode();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch restarts the hide timer and is consumed, so it does not reach views below the
		// overlay.
		show(sDefaultTimeout);
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		show(sDefaultTimeout);
		return false;
	}

	@Override
	public void onStateChanged(boolean playWhenReady, int playbackState) {
		if (needToHideBottombar) {
			Log.e("StyledMediaController", "onStateChanged " + playbackState);
			// The bottom bar is invisible only while buffering. Once it has been made visible, the
			// flag stops all further handling here.
			boolean hide = playbackState == ExoPlayer.STATE_BUFFERING;
			// If the layout has no bottom bar, the flag never clears and every state change is
			// logged.
			if (bottomBar != null) {
				bottomBar.setVisibility(hide ? View.INVISIBLE : VISIBLE);
				if (bottomBar.getVisibility() == VISIBLE) {
					needToHideBottombar = false;
				}
			}
		}
	}

	@Override
	public void setPrevNextListeners(View.OnClickListener next, OnClickListener prev) {

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// With no bound control, every key is swallowed.
		if (mediaPlayerControl == null) {
			return true;
		}

		int keyCode = event.getKeyCode();
		// Actions fire only on the first down event, but the up and repeat events are still
		// consumed.
		final boolean uniqueDown = event.getRepeatCount() == 0
				&& event.getAction() == KeyEvent.ACTION_DOWN;
		if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
				|| keyCode == KeyEvent.KEYCODE_SPACE) {
			if (uniqueDown) {
				doPauseResume();
				show(sDefaultTimeout);
				if (mPauseButton != null) {
					mPauseButton.requestFocus();
				}
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
			if (uniqueDown && !mediaPlayerControl.isPlaying()) {
				mediaPlayerControl.start();
				updatePausePlay();
				show(sDefaultTimeout);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
			if (uniqueDown && mediaPlayerControl.isPlaying()) {
				mediaPlayerControl.pause();
				updatePausePlay();
				show(sDefaultTimeout);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
			// Volume keys go to default dispatch without restarting the hide timer.
			return super.dispatchKeyEvent(event);
		} else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			if (uniqueDown) {
				hide();
			}
			return true;
		}

		// Any other key restarts the hide timer before default dispatch.
		show(sDefaultTimeout);
		return super.dispatchKeyEvent(event);
	}

	public void updatePausePlay() {
		if (mRoot == null || mPauseButton == null || mediaPlayerControl == null) {
			return;
		}

		// The icon shows the action a tap would take: pause while playing, play otherwise.
		if (mediaPlayerControl.isPlaying()) {
			mPauseButton.setImageResource(pauseDrawable);
		} else {
			mPauseButton.setImageResource(playDrawable);
		}
	}

	protected void doPauseResume() {
		if (mediaPlayerControl == null) {
			return;
		}

		if (mediaPlayerControl.isPlaying()) {
			mediaPlayerControl.pause();
		} else {
			if (isLiveMode()) {
				// A live stream without time shift seeks to the live edge after starting, so
				// resuming does not play from the old position.
				if (canShift()) {
					mediaPlayerControl.start();
				} else {
					mediaPlayerControl.start();
					player.seekLive();
				}
			} else {
				mediaPlayerControl.start();
			}
			updatePausePlay();
		}
	}

	protected void doPause() {
		if (mediaPlayerControl == null) {
			return;
		}

		// Pauses only if playing, but refreshes the icon either way.
		if (mediaPlayerControl.isPlaying()) {

			mediaPlayerControl.pause();

		}
		updatePausePlay();
	}

	protected void doToggleFullscreen() {
		if (mediaPlayerControl == null) {
			return;
		}

	}

	public void updateFullScreen() {
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (mPauseButton != null) {
			mPauseButton.setEnabled(enabled);
		}
		if (mProgress != null) {
			mProgress.setEnabled(enabled);
		}
		// Runs after the enable, so setEnabled(true) cannot re-enable pause for media that cannot
		// pause.
		disableUnsupportedButtons();
		super.setEnabled(enabled);
	}

	protected void progressChanged(int progressVal) {

	}

	protected void updateVolumeBar() {
		if (volumeButton == null || volSeekBar == null) {
			return;
		}

		// Called on each SHOW_PROGRESS tick, so outside volume changes show within about a second.
		// Example: volume 0.4 gives progress 400 and the middle icon; below 0.03 gives the mute
		// icon; 0.5 and up gives the full icon.
		float volume = getVolume();
		int progress = (int) (volSeekBar.getMax() * volume);
		volSeekBar.setProgress(progress);
		if (volume < 0.03F) {
			volumeButton.setImageResource(R.drawable.smp_ic_vol0_24);
		} else if (volume < 0.5F) {
			volumeButton.setImageResource(R.drawable.smp_ic_vol1_24);
		} else {
			volumeButton.setImageResource(R.drawable.smp_ic_vol2_24);
		}
	}

	protected void log(String str) {
		Timber.v("SMC "+ str);
	}

	protected <T extends View> T findId(View root, @IdRes int id) {
		// Unchecked cast: a wrong view type fails with ClassCastException where the result is
		// assigned, not here.
		return (T) root.findViewById(id);
	}

	/**
	 * Uses subtitlesList without a check, so a layout with the subtitles button must include the
	 * list.
	 */
	protected void updateSubtitles() {
		if (subtitles == null) {
			return;
		}

		if (player.getSubtitlesController().isAvailable()) {
			if (player.getSubtitlesController().isEnabled()) {
				subtitles.setImageResource(R.drawable.smp_subtitles_24_active);
			} else {
				subtitles.setImageResource(R.drawable.smp_subtitles_24);
			}
		} else {
			// Hides the button when subtitles are unavailable; this method never makes it visible
			// again.
			subtitles.setVisibility(View.GONE);
		}

		((BaseAdapter) subtitlesList.getAdapter()).notifyDataSetChanged();
	}

	protected void updateAudioTracks() {
		if (audioTracks == null) {
			return;
		}

		// Hidden when the controller is unavailable or has at most one track; this method never
		// shows it again.
		if (!player.getMultiAudioController().isAvailable() || player.getMultiAudioController().getAvailableTracks().size() <= 1) {
			log("AUTRC una");
			audioTracks.setVisibility(View.GONE);
		}

		((BaseAdapter) audioTracksList.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Set through setOnSeekLive to replace player.seekLive on the live button.
	 */
	public interface OnSeekLive {
		void seekLive();
	}

	public interface OnReplayLive {
		void onReplay();
	}

	/**
	 * Receives the toolbar navigation click.
	 */
	public interface ActionListener {
		void onBackPressed();
	}

	protected class MessageHandler extends Handler {
		/**
		 * Weak reference, so delayed messages queued on the Looper do not hold the controller.
		 */
		protected final WeakReference<StyledMediaController> mView;

		MessageHandler(StyledMediaController view) {
			mView = new WeakReference<StyledMediaController>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			StyledMediaController view = mView.get();
			// Drops every message while the controller is gone or no player is bound.
			if (view == null || view.mediaPlayerControl == null) {
				return;
			}

			int pos;
			switch (msg.what) {
				case FADE_OUT:
					view.hide();
					break;
				case SHOW_PROGRESS:
					view.updateVolumeBar();
					pos = view.setProgress();
					// Re-applies the mode layout on every tick, so a switch between live and
					// on-demand shows while the overlay is up.
					updateMode();
					if (!view.mDragging && view.isShowing() && view.mediaPlayerControl.isPlaying()) {
						msg = obtainMessage(SHOW_PROGRESS);
						// Aligns ticks to whole seconds of position: 12345 ms gives a delay of 655
						// ms. The loop continues only while not dragging, showing and playing; the
						// next show() restarts it.
						sendMessageDelayed(msg, 1000 - (pos % 1000));
					}
					break;
			}
		}
	}
}
