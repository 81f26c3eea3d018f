/*
 * Builds the player controls for live TV, catch-up and VOD on top of StyledMediaController. The
 * constructor picks the layout and icons, then initControllerView binds the views, toolbar menus
 * and click handlers. Host screens drive it through the public setters and receive remote,
 * fullscreen, share and info taps through ControllerCallback. The catchupStyle flag is read when
 * views are bound and again in updateMode and showInfoButton, and decides which progress bars,
 * info and remote controls appear. The settings button opens a quality list built from the
 * player's formats, capped by its maximum bitrate and sorted with adaptive entries first.
 */
package pl.prilatro.obvolor.portal.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import carbon.widget.ImageView;

import com.google.android.exoplayer.MediaFormat;
import com.google.common.collect.Lists;
import com.prilatro.obvolor.player.controller.StyledMediaController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pl.obvolor.player.players.exo.ExoPlayerUtils;
import pl.prilatro.obvolor.player.controller.adapter.VideoQualityAdapter;
import pl.prilatro.obvolor.portal.R;

public class VectraTvStyledMediaController extends StyledMediaController {

    /**
     * Implemented by the host screen. The controller calls it only when one is set, so every
     * button that forwards here does nothing while no callback is registered.
     */
    public interface ControllerCallback {
        void remoteClicked();

        void toggleFullscreen();

        /**
         * Read by updateFullscreenIcon to choose between the active and the plain fullscreen icon.
         */
        boolean isFullscreenLocked();

        void share();

        void showInfo();
    }

    /**
     * Second settings button, bound next to the inherited mSettings and given the same listener,
     * so either one opens or closes the quality frame.
     */
    ImageView settings2;

    /**
     * Seeks 10 s back from the current position, so 25 000 ms becomes 15 000 ms. The long result
     * is narrowed to int before seekTo. The progress bar is then refreshed and the controller
     * shown again with 3000 passed in.
     */
    private View.OnClickListener mRewListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mediaPlayerControl == null) {
                return;
            }
            int pos = (int) (mediaPlayerControl.getCurrentPosition() - TimeUnit.SECONDS.toMillis(10));
            mediaPlayerControl.seekTo(pos);
            setProgress();
            show(3000);
        }
    };

    /**
     * Mirrors the rewind handler but seeks 10 s forward, so 25 000 ms becomes 35 000 ms.
     */
    private View.OnClickListener mFfwdListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mediaPlayerControl == null) {
                return;
            }
            int pos = (int) (mediaPlayerControl.getCurrentPosition() + TimeUnit.SECONDS.toMillis(10));
            mediaPlayerControl.seekTo(pos);
            setProgress();
            show(3000);
        }
    };

    /**
     * Sets the inherited needToHideBottombar flag before seeking to 0 ms, then refreshes progress
     * and shows the controller as the seek handlers do.
     */
    private View.OnClickListener mReplayVodListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mediaPlayerControl == null) {
                return;
            }
            needToHideBottombar = true;
            mediaPlayerControl.seekTo(0);
            setProgress();
            show(3000);
        }
    };

    /**
     * Only forwards to the inherited onReplayLive hook. Nothing happens without a player control
     * or when no hook is set.
     */
    private View.OnClickListener mReplayTimeshiftListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mediaPlayerControl == null) {
                return;
            }
            if (onReplayLive != null) {
                onReplayLive.onReplay();
            }
        }
    };

    /**
     * Hides only the quality frame, whereas the settings handler calls hideAllFrames.
     */
    private View.OnClickListener mCloseQualityFrameListener = new View.OnClickListener() {
        public void onClick(View v) {
            mQualitySettingsFrame.setVisibility(View.GONE);
        }
    };

    /**
     * Changing this through the setter leaves views already shown as they are. The change takes
     * effect only when initControllerView, updateMode or showInfoButton runs next.
     */
    protected boolean catchupStyle;

    public void setCatchupStyle(boolean catchupStyle) {
        this.catchupStyle = catchupStyle;
    }

    /**
     * Toggles both share buttons together. showInfoButton in catch-up style hides both again,
     * whatever was set here.
     */
    public void showShare(boolean show) {
        share.setVisibility(show ? View.VISIBLE : View.GONE);
        share2.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Must be called before initControllerView for the record buttons to receive the id, because
     * it is handed to them only there.
     */
    public void setProgramId(Integer programId) {
        this.programId = programId;
    }

    /**
     * At most one record button is visible: record when recordable, record2 otherwise, and neither
     * unless show. Does nothing until both buttons exist.
     */
    public void updateRecordButtonsState(boolean show, boolean recordable, @DrawableRes int resId) {
        if (record == null || record2 == null) {
            return;
        }
        // Both buttons get the same three icons whichever one is shown, so a later change of
        // recordable only has to flip visibility.
        record.setResources(resId, R.drawable.ic_rec_pending_36, R.drawable.ic_rec_active_36);
        record2.setResources(resId, R.drawable.ic_rec_pending_36, R.drawable.ic_rec_active_36);
        if (recordable) {
            record2.setVisibility(View.GONE);
            record.setVisibility(!show ? View.GONE : View.VISIBLE);
        } else {
            record2.setVisibility(!show ? View.GONE : View.VISIBLE);
            record.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the fullscreen icons at once from isFullscreenLocked. This reads both fullscreen
     * views, so initControllerView must already have run.
     */
    public void setControllerCallback(ControllerCallback controllerCallback) {
        this.controllerCallback = controllerCallback;
        updateFullscreenIcon();
    }

    /**
     * The resource ids set here replace the base controller's layout, play and pause icons, live
     * icons, quality row layout and selected colour.
     */
    public VectraTvStyledMediaController(Context context, boolean catchupStyle) {
        super(context);
        controllerLayout = R.layout.vectra_tv_media_controller;
        playDrawable = R.drawable.smp_ic_play_24;
        pauseDrawable = R.drawable.smp_ic_pause_24;
        liveOffIcon = R.drawable.play_tv_live_off;
        liveOnIcon = R.drawable.play_tv_live_on;
        qualityItemView = R.layout.play_tv_item_video_quality;
        selectedColor = R.color.smp_white;
        this.catchupStyle = catchupStyle;
    }

    /**
     * Defaults to the live style, with catch-up off.
     */
    public VectraTvStyledMediaController(Context context) {
        this(context, false);
    }

    public void showToolbar(boolean show) {
        toolbar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void initControllerView(View view) {
        // super runs first so that inherited views such as mSettings, mQualitySettingsFrame and
        // videoQualityList exist before this override rewires the settings handler.
        super.initControllerView(view);
        ImageView settings = (ImageView) view.findViewById(R.id.settings);
        settings.setVisibility(View.VISIBLE);
        settings.setImageResource(R.drawable.ic_settings_24);
        settings2 = (ImageView) view.findViewById(R.id.settings2);
        settings2.setVisibility(View.VISIBLE);
        settings2.setImageResource(R.drawable.ic_settings_24);
        phoneBottomBar = findId(view, R.id.bottom_bar);
        tabBottomBar = findId(view, R.id.bottom_bar_tab);
        timeSeparator = (TextView) findId(view, R.id.time_separator);
        replayTimeshift = (ImageView) findId(view, R.id.replay_timeshift);
        beginTimeshift = (ImageView) findId(view, R.id.begin);
        backwardVideo = (ImageView) findId(view, R.id.backward);
        forwardVideo = (ImageView) findId(view, R.id.forward);
        vodFrame = findId(view, R.id.vod_frame);
        replayVod = (ImageView) findId(view, R.id.replay_vod);
        closeQualityFrame = (android.widget.ImageView) findId(view, R.id.close_quality_frame);
        // The timeshift replay and begin buttons start hidden, and nothing in this class shows
        // them again.
        replayTimeshift.setVisibility(View.GONE);
        beginTimeshift.setVisibility(View.GONE);
        replayTimeshift.setOnClickListener(mReplayTimeshiftListener);
        backwardVideo.setOnClickListener(mRewListener);
        forwardVideo.setOnClickListener(mFfwdListener);
        replayVod.setOnClickListener(mReplayVodListener);
        closeQualityFrame.setOnClickListener(mCloseQualityFrameListener);
        toolbar = (android.support.v7.widget.Toolbar) findId(view, R.id.toolbar);
        // Two menus are inflated into the same toolbar, remote here and favourite below, so both
        // items live in one menu.
        toolbar.inflateMenu(R.menu.remote);
        remoteButton = toolbar.getMenu().findItem(R.id.menu_remote);
        // Consumes only the remote item. Any other id returns false, so the toolbar's default
        // handling applies.
        toolbar.setOnMenuItemClickListener(new android.support.v7.widget.Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_remote:
                        if (controllerCallback != null) {
                            controllerCallback.remoteClicked();
                        }
                        return true;
                }
                return false;
            }
        });
        toolbar.inflateMenu(R.menu.favourite);
        favMenuItem = toolbar.getMenu().findItem(R.id.menu_favourite);
        // The favourite item is always shown as an action, with a FavoriteButton as its view. It
        // stays hidden until setFavorite supplies a product.
        favoriteButton = FavoriteButton_.build(getContext(), null);
        favMenuItem.setActionView(favoriteButton);
        favMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        favMenuItem.setVisible(false);
        fullscreen = (android.widget.ImageView) findId(view, R.id.fullscreen);
        fullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullscreen();
            }
        });
        fullscreen2 = (android.widget.ImageView) findId(view, R.id.fullscreen2);
        fullscreen2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullscreen();
            }
        });
        share = (android.widget.ImageView) findId(view, R.id.share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        share2 = (android.widget.ImageView) findId(view, R.id.share2);
        share2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        progress = findId(view, R.id.mediacontroller_progress2);
        // Catch-up style shows this second progress bar. Further down it also hides info and the
        // program progress (INVISIBLE, so they keep their space) and the remote menu item.
        progress.setVisibility(catchupStyle ? View.VISIBLE : View.GONE);
        info = (android.widget.ImageView) findId(view, R.id.info);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controllerCallback != null) {
                    controllerCallback.showInfo();
                }
            }
        });
        info.setVisibility(catchupStyle ? View.INVISIBLE : View.VISIBLE);
        record = (RecordingButton_) findId(view, R.id.record);
        record2 = (RecordingButton_) findId(view, R.id.record2);
        // The program id reaches the record buttons only if setProgramId was called earlier, both
        // buttons exist and the style is not catch-up.
        if (record != null && record2 != null && programId != null && !catchupStyle) {
            record.setProgramId(programId);
            record2.setProgramId(programId);
        }
        programProgress = (ProgressBar) findId(view, R.id.program_progress);
        programTitle = (TextView) findId(view, R.id.program_title);
        programInfo = (TextView) findId(view, R.id.program_info);

        programProgress.setVisibility(catchupStyle ? View.INVISIBLE : View.VISIBLE);

        remoteButton.setVisible(!catchupStyle);
        tabBottomSpacer = findId(view, R.id.tab_bottom_spacer);
        // Replaces the inherited settings handler. A tap while the quality frame is open closes
        // every frame. Otherwise the other frames are closed, the quality frame opens and its list
        // is rebuilt from the player's current formats.
        mSettingsListener = new View.OnClickListener() {

            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View v) {
                log("override hit");
                if (mQualitySettingsFrame.getVisibility() == View.VISIBLE) {
                    hideAllFrames();
                } else {
                    hideAllFrames();

                    if (mQualitySettingsFrame.getVisibility() == View.VISIBLE) {
                        mQualitySettingsFrame.setVisibility(View.GONE);
                    } else {
                        mQualitySettingsFrame.setVisibility(View.VISIBLE);

                        List<MediaFormat> qualityList = player.getVideoQualityList();
                        List<Pair<Integer, MediaFormat>> listToShow = new ArrayList<>();

                        // A non-null cap is compared with bitrate / 1000. With a cap of 2500, a
                        // format at 3 000 000 (3000) is left out and one at 2 000 000 (2000) is
                        // kept. Each kept entry carries its index in the player's list, so
                        // filtering and sorting leave that index intact.
                        Long maxBitrate = player.getMaxBitrate();
                        if (maxBitrate != null) {
                            for (int i = 0; i < qualityList.size(); i++) {
                                MediaFormat mediaFormat = qualityList.get(i);
                                Log.e("MediaFormat", "bitrate " + mediaFormat.bitrate / 1000);
                                if (mediaFormat.bitrate / 1000 > maxBitrate) {
                                    continue;
                                }
                                listToShow.add(new Pair<>(i, mediaFormat));
                            }
                        } else {
                            for (int i = 0; i < qualityList.size(); i++) {
                                MediaFormat mediaFormat = qualityList.get(i);
                                listToShow.add(new Pair<>(i, mediaFormat));
                            }
                        }

                        // Adaptive formats sort first. The rest sort by bitrate plus height,
                        // largest first, so 1 500 000 at 720 (1 500 720) comes before 800 000 at
                        // 480 (800 480).
                        Collections.sort(listToShow, new Comparator<Pair<Integer, MediaFormat>>() {
                            @Override
                            public int compare(Pair<Integer, MediaFormat> lhs, Pair<Integer, MediaFormat> rhs) {
                                if (lhs.second.adaptive || rhs.second.adaptive) {
                                    return -Boolean.compare(lhs.second.adaptive, rhs.second.adaptive);
                                }
                                return -Integer.compare(lhs.second.bitrate + lhs.second.height, rhs.second.bitrate + rhs.second.height);
                            }
                        });

                        VideoQualityAdapter adapter = new VideoQualityAdapter(getContext(), transform(listToShow), player.getSelectedVideoQuality(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Integer tag = (Integer) v.getTag();
                                player.onVideoQualityChoosen(tag);
                            }
                        }, player.isPlayingLocal());

                        // The colours are resolved from resource ids here because the adapter
                        // fields hold colour values.
                        adapter.selectedColor = ContextCompat.getColor(getContext(), selectedColor);
                        adapter.notSelectedColor = ContextCompat.getColor(getContext(), notSelectedColor);
                        adapter.itemView = qualityItemView;
                        videoQualityList.setAdapter(adapter);

                        show(5000);

                    }
                }

            }

        };

        // The same handler serves both settings buttons.
        mSettings.setOnClickListener(mSettingsListener);
        settings2.setOnClickListener(mSettingsListener);
    }

    /**
     * Turns each entry into a label paired with its original list index. Adaptive formats are
     * labelled "Auto" instead of a resolution.
     */
    private List<Pair<String, Integer>> transform(List<Pair<Integer, MediaFormat>> listToShow) {
        List<Pair<String, Integer>> resultList = Lists.newArrayList();

        for (Pair<Integer, MediaFormat> pair : listToShow) {
            if (pair.second.adaptive) {
                resultList.add(Pair.create("Auto", pair.first));
            } else {
                resultList.add(Pair.create(buildTrackName(pair.second), pair.first));
            }
        }
        return resultList;
    }

    /**
     * Takes the text between the first "x" and the first "," of the library's track name and
     * appends the bitrate in kbps. A name starting "1280x720," with bitrate 2 500 000 gives "720p
     * (2500kbps)". The name must contain a "," after its "x".
     */
    private String buildTrackName(MediaFormat mediaFormat) {
        String buildTrackName = ExoPlayerUtils.buildTrackName(mediaFormat);
        return buildTrackName.substring(buildTrackName.indexOf("x") + 1, buildTrackName.indexOf(",")) + "p (" + mediaFormat.bitrate / 1000 + "kbps)";
    }

    /**
     * The icon is refreshed only after the callback, so it shows the lock state the callback
     * leaves behind. Without a callback neither step happens.
     */
    private void toggleFullscreen() {
        if (controllerCallback != null) {
            controllerCallback.toggleFullscreen();
            updateFullscreenIcon();
        }
    }

    private void share() {
        if (controllerCallback != null) {
            controllerCallback.share();
        }
    }

    /**
     * A negative progress, such as -1, hides the bar but keeps its space. Any other value is
     * passed to the bar. Title and info are set either way.
     */
    public void setProgramInfo(String title, String info, float progress) {
        if (progress < 0) {
            programProgress.setVisibility(View.INVISIBLE);
        } else {
            programProgress.setVisibility(View.VISIBLE);
            programProgress.setProgress(progress);
        }
        programTitle.setText(title);
        programInfo.setText(info);
    }

    /**
     * In live style with show on, tabBottomBar replaces phoneBottomBar and the remote item
     * appears. In catch-up style with show on, both bars stay visible with the spacer. With show
     * off only phoneBottomBar remains. Catch-up style also hides the second fullscreen and
     * settings buttons and both share buttons, whatever show is.
     */
    public void showInfoButton(boolean show) {
        this.tabBottomBar.setVisibility(show ? View.VISIBLE : View.GONE);
        this.phoneBottomBar.setVisibility(show && !catchupStyle ? View.GONE : View.VISIBLE);
        this.tabBottomSpacer.setVisibility(catchupStyle && show ? View.VISIBLE : View.GONE);
        if (catchupStyle) {
            fullscreen2.setVisibility(View.GONE);
            settings2.setVisibility(View.GONE);
            share2.setVisibility(View.GONE);
            share.setVisibility(View.GONE);
        }
        // remoteButton exists only once initControllerView has inflated the toolbar menu.
        if (remoteButton != null) {
            remoteButton.setVisible(show && !catchupStyle);
        }
    }

    /**
     * Controls whose names end in 2 are second copies wired to the same handlers as the first
     * copies.
     */
    FavoriteButton favoriteButton;
    MenuItem remoteButton;
    MenuItem favMenuItem;
    private RecordingButton_ record;
    private RecordingButton_ record2;
    private TextView timeSeparator;
    android.support.v7.widget.Toolbar toolbar;
    private android.widget.ImageView share;
    private android.widget.ImageView share2;
    private ImageView replayTimeshift;
    private ImageView beginTimeshift;
    private ImageView backwardVideo;
    private ImageView forwardVideo;
    private android.widget.ImageView fullscreen;
    private android.widget.ImageView fullscreen2;
    private android.widget.ImageView info;
    View tabBottomSpacer;
    private View tabBottomBar;
    private View phoneBottomBar;
    /**
     * Second progress bar, visible only in catch-up style.
     */
    private View progress;

    private ProgressBar programProgress;
    private TextView programTitle;
    private TextView programInfo;
    private Integer programId;
    private ControllerCallback controllerCallback;
    private View vodFrame;
    private ImageView replayVod;
    private android.widget.ImageView closeQualityFrame;

    /**
     * Uses the active icon on both fullscreen buttons only when a callback exists and reports the
     * lock. Having no callback counts as unlocked.
     */
    private void updateFullscreenIcon() {
        if (controllerCallback != null && controllerCallback.isFullscreenLocked()) {
            fullscreen.setImageResource(R.drawable.ic_fullscreen_24_active);
            fullscreen2.setImageResource(R.drawable.ic_fullscreen_24_active);
        } else {
            fullscreen.setImageResource(R.drawable.ic_fullscreen_24);
            fullscreen2.setImageResource(R.drawable.ic_fullscreen_24);
        }
    }

    /**
     * Stretches vodFrame to the parent's height when true and shrinks it to its content otherwise.
     * The params are set again so that the change is laid out.
     */
    public void setControlsToCenter(boolean fullscreenEnable) {
        ViewGroup.LayoutParams layoutParams = vodFrame.getLayoutParams();

        if (fullscreenEnable) {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        vodFrame.setLayoutParams(layoutParams);

    }

    /**
     * These visibility changes run after the base class's mode update. The second progress bar
     * follows catchupStyle, live mode hides the current time and its separator, and the fullscreen
     * icon is refreshed.
     */
    @Override
    protected void updateMode() {
        super.updateMode();
        progress.setVisibility(catchupStyle ? View.VISIBLE : View.GONE);

        if (isLiveMode()) {
            getCurrentTime().setVisibility(View.GONE);
            timeSeparator.setVisibility(View.GONE);
        }

        updateFullscreenIcon();
    }

    /**
     * Does nothing until the toolbar menu is built. After that it shows the favourite item and
     * passes the product id, the type "LIVE" and the current state.
     */
    public void setFavorite(int productId, boolean isFavourite) {
        if (favMenuItem == null || favoriteButton == null) {
            return;
        }
        favMenuItem.setVisible(true);
        favoriteButton.setProductAndValue(productId, "LIVE", isFavourite);
    }

}
