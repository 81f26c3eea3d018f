/*
 * Contract between ObvoLorPlayer and a controller view. The player is attached through
 * setMediaPlayer, and the view is anchored, shown and hidden through the other calls. Playback
 * start, end and state changes are pushed to it.
 */
package pl.obvolor.player.widget;

import android.view.View;

import pl.obvolor.player.ObvoLorPlayer;

/**
 * A media controller view driven by ObvoLorPlayer.
 */
public interface CustomMediaController {

    void setMediaPlayer(ObvoLorPlayer player);

    View getViewById(int id);

    void setAnchorView(View view);

    void show();

    void show(int timeout);

    boolean isShowing();

    void hide();

    void pause();

    void onPlaybackStarted();

    void onPlaybackEnd();

    void onStateChanged(boolean playWhenReady, int playbackState);

    void setPrevNextListeners(View.OnClickListener next, View.OnClickListener prev);
}
