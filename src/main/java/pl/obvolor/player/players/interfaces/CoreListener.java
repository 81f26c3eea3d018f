/*
 * Implemented by the owner of a backend; onError receives the raw exception, not a PlaybackError.
 */
package pl.obvolor.player.players.interfaces;

/**
 * State, frame size and fatal errors of a player backend. States are ExoPlayer's STATE_* codes.
 */
public interface CoreListener {

    void onStateChanged(boolean playWhenReady, int playbackState);

    /**
     * ratio is the displayed width divided by the height.
     */
    void onVideoSizeChanged(int width, int height, float ratio);

    void onError(Exception e);
}
