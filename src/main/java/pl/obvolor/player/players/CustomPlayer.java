/*
 * Abstract base for the player backends. It holds the surface, play options, playback control and
 * listener fields that subclasses read and call. setPlayOptions stores the options and then passes
 * their video file to onVideoFile, so loading begins in the subclass. Track, subtitle, live and
 * background features have default no-op bodies or fixed return values here, which a backend
 * overrides only where it supports them.
 */
package pl.obvolor.player.players;

import android.support.annotation.Nullable;
import android.view.SurfaceHolder;
import android.widget.MediaController;

import com.google.android.exoplayer.MediaFormat;

import java.util.ArrayList;
import java.util.List;

import pl.obvolor.player.ObvoLorSubtitlesLayout;
import pl.obvolor.player.models.Subtitle;
import pl.obvolor.player.models.VideoFile;
import pl.obvolor.player.players.interfaces.CoreListener;
import pl.obvolor.player.players.interfaces.Id3MetadataListener;
import pl.obvolor.player.players.interfaces.InfoListener;
import pl.obvolor.player.players.interfaces.InternalErrorListener;
import pl.obvolor.player.players.interfaces.StateListener;
import pl.obvolor.player.players.interfaces.TextListener;
import pl.obvolor.player.utils.PlayOptions;
import pl.obvolor.player.utils.PlayerEventLogger;

public abstract class CustomPlayer {
    /**
     * Private, so subclasses reach it only through getLogger; it is null until setLogger.
     */
    private PlayerEventLogger logger;
    /**
     * Null until setSurface is called.
     */
    protected SurfaceHolder surface = null;
    protected PlayOptions playOptions;
    /**
     * Subclasses assign this; getPlayerControl returns null if one never does.
     */
    protected MediaController.MediaPlayerControl playerControl;
    /**
     * These listeners are null until their setters run, and subclass callbacks invoke them
     * directly.
     */
    protected CoreListener coreListener;
    protected InternalErrorListener internalErrorListener;
    protected TextListener textListener;
    protected Id3MetadataListener id3MetadataListener;
    protected StateListener stateListener;

    public PlayerEventLogger getLogger() {
        return logger;
    }

    public void setLogger(PlayerEventLogger logger) {
        this.logger = logger;
    }

    /**
     * The options are stored before onVideoFile runs, so the subclass can read playOptions inside
     * that callback. Passing null throws when getVideoFile is called.
     */
    public void setPlayOptions(PlayOptions pOptions) {
        playOptions = pOptions;
        onVideoFile(pOptions.getVideoFile());
    }

    protected abstract void onVideoFile(VideoFile videoFile);

    public MediaController.MediaPlayerControl getPlayerControl() {
        return playerControl;
    }

    public void setCoreListener(CoreListener listener) {
        coreListener = listener;
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        internalErrorListener = listener;
    }

    public void setTextListener(TextListener listener) {
        this.textListener = listener;
    }

    public void setMetadataListener(Id3MetadataListener listener) {
        this.id3MetadataListener = listener;
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    public abstract void setInfoListener(InfoListener listener);

    public abstract void seekTo(long millis);

    public abstract void release();

    public abstract void stop();

    /**
     * Returns -1 unless overridden.
     */
    public long getLiveWindow() {
        return -1;
    }

    public int getSelectedVideoQuality() {
        return 0;
    }

    public long getAvailabilityStartTime() {
        return 0;
    }

    public abstract long getPosition();

    public float getLivePosition() {
        return 0;
    }

    public abstract long getPresentationTimeOffset();

    /**
     * The base only stores the holder and ignores partialClearSurface.
     */
    public void setSurface(SurfaceHolder holder, boolean partialClearSurface) {
        this.surface = holder;
    }

    public abstract List<MediaFormat> getVideoQualityList();

    public abstract void onVideoQualityChoosen(int quality);

    /**
     * Defaults to true, while isLiveMode defaults to false; the two are separate overrides.
     */
    public boolean isLive() {
        return true;
    }

    public List<Subtitle> getSubtitles() {
        return new ArrayList<>();
    }

    public ObvoLorSubtitlesLayout getCaptionListener() {
        return null;
    }

    public void setCaptionListener(ObvoLorSubtitlesLayout listener) {

    }

    /**
     * -1 is the default here, as it is for getAudioTrack.
     */
    public int getTextTrack() {
        return -1;
    }

    public void setTextTrack(int value) {

    }

    public List<String> getAudioTracks() {
        return new ArrayList<>();
    }

    public int getAudioTrack() {
        return -1;
    }

    public void setAudioTrack(int value) {

    }

    public void playWhenReady() {

    }

    public void playWhenReady(boolean value) {

    }

    public boolean getPlayWhenReady() {
        return false;
    }

    public void setBackgrounded(boolean value) {

    }

    public boolean getBackgrounded() {
        return false;
    }

    /**
     * Callers must handle null, which at least one backend always returns.
     */
    @Nullable
    public abstract Integer getBitrate();

    public abstract void seekLiveTo(float seekPercentage);

    public abstract void seekLive();

    public abstract void prepare();

    public boolean isLiveMode() {
        return false;
    }

}
