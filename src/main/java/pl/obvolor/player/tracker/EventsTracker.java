/*
 * Declares the calls a player makes to report playback: one startSession to begin, then one call
 * per state change carrying the current track offset, and finish to end. Each state call also
 * carries a bitrate, except error, which carries the error itself. skipNext lets the caller
 * suppress the next report, and isStarted tells whether a session has begun. Session is the
 * implementation that sends data, while Dummy accepts every call without recording anything.
 */
package pl.obvolor.player.tracker;

import pl.obvolor.player.models.AtdsPlaybackError;

public interface EventsTracker {

    public void startSession(Tracker.RendererType rendererType, String url, long durationInSeconds);

    public void pause(Long trackOffset, Integer bitrate);

    public void seeking(Long trackOffset, Integer bitrate);

    public void playing(Long trackOffset, Integer bitrate);

    public void buffering(Long trackOffset, Integer bitrate);

    public void closed(Long trackOffset, Integer bitrate);

    public void trackChanged(Long trackOffset, Integer bitrate);

    public void error(Long trackOffset, AtdsPlaybackError error);

    public void complete(Long trackOffset, Integer bitrate);

    public boolean isStarted();

    /**
     * In Session this makes the next reported event be dropped unless it is a close or an error.
     */
    public void skipNext();

    public void finish();

    /**
     * Ignores every call; isStarted returns false even after startSession.
     */
    class Dummy implements EventsTracker {

        @Override
        public void startSession(Tracker.RendererType rendererType, String url, long durationInSeconds) {

        }

        @Override
        public void pause(Long trackOffset, Integer bitrate) {

        }

        @Override
        public void seeking(Long trackOffset, Integer bitrate) {

        }

        @Override
        public void playing(Long trackOffset, Integer bitrate) {

        }

        @Override
        public void buffering(Long trackOffset, Integer bitrate) {

        }

        @Override
        public void closed(Long trackOffset, Integer bitrate) {

        }

        @Override
        public void trackChanged(Long trackOffset, Integer bitrate) {

        }

        @Override
        public void error(Long trackOffset, AtdsPlaybackError error) {

        }

        @Override
        public void complete(Long trackOffset, Integer bitrate) {

        }

        @Override
        public boolean isStarted() {
            return false;
        }

        @Override
        public void skipNext() {

        }

        @Override
        public void finish() {

        }
    }
}
