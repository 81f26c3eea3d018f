/*
 * Adapts Android's MediaPlayer to CustomPlayer and also serves as its own MediaPlayerControl. The
 * constructor registers this object for each MediaPlayer callback, and those callbacks forward to
 * the core, info and state listeners. Preparing needs both a data source, set when setPlayOptions
 * calls onVideoFile, and a display surface from setSurface. Both paths call startPrepare, so
 * preparation happens on whichever call comes second. The isPrepared and isReleased flags guard
 * seeking and the duration and position queries once playback has stopped or been released.
 */
package pl.obvolor.player.players;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.MediaController;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.obvolor.player.models.VideoFile;
import pl.obvolor.player.players.interfaces.InfoListener;

public class ExtendedMediaPlayer extends CustomPlayer
        implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaController.MediaPlayerControl{

    /**
     * Created once, and release does not set it to null, so the null checks below always pass; the
     * flags track its state instead.
     */
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    /**
     * Once true, later setSurface calls return at once, so only the first holder is ever attached.
     */
    private boolean surfaceCreated = false;
    private InfoListener infoListener;
    private boolean isReleased = false;
    private boolean isPrepared = false;

    /**
     * Setting playerControl to this makes seekTo(long) route through seekTo(int) on this same
     * object.
     */
    public ExtendedMediaPlayer() {
        mMediaPlayer.setScreenOnWhilePlaying(true);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.playerControl = this;
    }

    @Override
    public void release() {
        if(mMediaPlayer != null) {
            mMediaPlayer.release();
            isReleased = true;
            isPrepared = false;
        }
    }

    @Override
    public void seekTo(long millis) {
        // Seeks only once prepared, so a call made before prepare or after stop is dropped. The
        // int cast wraps values above Integer.MAX_VALUE milliseconds.
        if(isPrepared && !isReleased)
            this.getPlayerControl().seekTo((int) millis);
    }

    /**
     * A failure to set the data source is reported to coreListener and preparation is skipped.
     */
    @Override
    protected void onVideoFile(VideoFile videoFile) {
        try {
            mMediaPlayer.setDataSource(videoFile.getContentUri().toString());
            startPrepare();
        } catch (IOException e) {
            Log.d("Media", e.getMessage());
            coreListener.onError(e);
        }
    }

    @Override
    public List<MediaFormat> getVideoQualityList() {
        return new ArrayList<>();
    }

    @Override
    public void onVideoQualityChoosen(int quality) {

    }

    @Override
    public void setInfoListener(InfoListener listener) {
        this.infoListener = listener;
    }

    @Override
    public void stop() {
        if(mMediaPlayer != null) {
            mMediaPlayer.stop();
            isPrepared = false;
        }
    }

    /**
     * Returns early until a surface is present, so a data source set first waits for setSurface.
     * If setSurface comes first while playOptions is still null, prepare runs without a data
     * source and fails. That IllegalStateException is only logged, and onVideoFile later prepares
     * again.
     */
    private void startPrepare() {
        if(surface == null && !surfaceCreated) return;
        if(playOptions != null && playOptions.getVideoFile() == null) return;

        try {
            Log.e("Media", "prepared");
            mMediaPlayer.prepare();
            // A successful prepare clears isReleased, so the queries below work again.
            isReleased = false;
            isPrepared = true;
        } catch (IOException e) {
            Log.d("Media", e.getMessage());
            coreListener.onError(e);
        } catch (IllegalStateException e) {
            Log.e("Media", "IllegalStateException ", e);
        }
    }

    @Override
    public void setSurface(SurfaceHolder holder, boolean partialClearSurface) {
        if(surfaceCreated) return;
        super.setSurface(holder, partialClearSurface);

        if(mMediaPlayer != null) {
            mMediaPlayer.setDisplay(holder);
        }

        surfaceCreated = true;
        startPrepare();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        stateListener.onPlayerPrepared();
    }

    @Override
    public void start() {
        mMediaPlayer.start();
    }

    @Override
    public void pause() {
        mMediaPlayer.pause();
    }

    /**
     * Returns 0 after release instead of calling the released MediaPlayer.
     */
    @Override
    public int getDuration() {
        if(mMediaPlayer != null && !isReleased)
            return mMediaPlayer.getDuration();
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if(mMediaPlayer != null && !isReleased)
            return mMediaPlayer.getCurrentPosition();
        return 0;
    }

    /**
     * Unlike seekTo(long), this checks no state and calls the MediaPlayer directly.
     */
    @Override
    public void seekTo(int i) {
        mMediaPlayer.seekTo(i);
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return 0;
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

    @Nullable
    @Override
    public Integer getBitrate() {
        return null;
    }

    @Override
    public void seekLiveTo(float seekPercentage) {

    }

    @Override
    public void seekLive() {

    }

    @Override
    public void prepare() {

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        infoListener.onBufferingUpdate(percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion is reported as STATE_ENDED with playWhenReady false.
        coreListener.onStateChanged(false, ExoPlayer.STATE_ENDED);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // The aspect ratio is width divided by height, so 1920 by 1080 gives about 1.778.
        coreListener.onVideoSizeChanged(width, height, (float)width/height);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }

    /**
     * Returning false makes MediaPlayer also call onCompletion, so an error is followed by a
     * STATE_ENDED report.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        coreListener.onError(new Exception("onError " + what + " " + extra));
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        infoListener.onInfo(what, extra);
        return false;
    }

    /**
     * Always 0 here; the real playback position comes from getCurrentPosition.
     */
    @Override
    public long getPosition() {
        return 0;
    }

    @Override
    public long getPresentationTimeOffset() {
        return 0;
    }
}
