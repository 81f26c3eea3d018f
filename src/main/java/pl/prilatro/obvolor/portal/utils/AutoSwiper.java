/*
 * Simulates a horizontal swipe in small time steps and reports each position to a listener. swipe
 * sets the start point and travel, then the Handler reruns this object every few milliseconds.
 * Each run computes an eased progress and emits Down on the first tick, Move afterwards, and Up
 * once progress reaches 1, which also clears the swiping flag. Positions are emitted only while
 * the weakly held view is still alive. The Handler is bound to the Looper of the thread that
 * creates the object.
 */
package pl.prilatro.obvolor.portal.utils;

import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.ref.WeakReference;

import org.androidannotations.annotations.EBean;

import timber.log.Timber;

@EBean
public class AutoSwiper implements Runnable {
    private static final boolean BE_REAL = false;
    final Handler handler = new Handler();
    WeakReference<View> viewRef;
    private long startTime;
    private boolean swiping;
    private float startX;
    private float xTravel;
    private float startY;
    /**
     * Milliseconds from startTime until progress reaches 1.
     */
    private long swipeTime = 160;
    private ActionListener actionListener;

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    protected void log(String msg) {
        Timber.i("AUSW " + msg);
    }

    public boolean isSwiping() {
        return swiping;
    }

    /**
     * Ignored while a swipe runs, until cancel or completion clears the flag. Motion starts 200 ms
     * after this call, at half the height, and moves left by 40% of the width, centred. For width
     * 1000, xTravel is -400 and startX is 1000 - 600/2 = 700, so x runs from 700 toward 300. Any
     * pending run is removed before posting, so only one loop exists.
     */
    public void swipe(RecyclerView view, int width, int height) {
        if (isSwiping())
            return;
        swiping = true;
        log("swipe " + width + " " + height);
        down = false;
        startTime = System.currentTimeMillis() + 200;
        startY = height / 2;
        xTravel = -width * .4f;
        startX = width - (xTravel + width) / 2;
        viewRef = new WeakReference<>(view);
        cancelSwipe();
        postSwipe();
    }

    private void postSwipe() {
        int delay = down ? 5 : 5;
        handler.postDelayed(this, delay);
    }

    private void cancelSwipe() {
        handler.removeCallbacks(this);
    }

    boolean down;
    long downTime;

    /**
     * While progress is below 1 the loop reposts itself. The first tick sends Down because swipe
     * reset down.
     */
    public void run() {
        float progress = getProgress();
        float x = startX + xTravel * progress;
        if (progress < 1) {
            log("swipe " + progress + " - " + x);
            if (!down) {
                down = true;
                action(x, startY, ActionType.Down);
            } else
                action(x, startY, ActionType.Move);
            postSwipe();
        } else {
            action(x, startY, ActionType.Up);
            onFinished();
        }
    }

    /**
     * Does nothing when no view was set or it has been collected. Coordinates are truncated to int
     * for the listener.
     */
    private void action(float x, float y, ActionType actionType) {
        if (viewRef == null)
            return;
        View view = viewRef.get();
        if (view == null)
            return;
        SystemClock.uptimeMillis();

        log(actionType + " " + x + " " + y);
        if (actionListener != null)
            actionListener.onMovePositionChanged((int) x, (int) y);

    }

    /**
     * Stops the loop and still signals onMoveFinished, as a completed swipe does, but sends no Up.
     */
    public void cancel() {
        cancelSwipe();
        swiping = false;
        if (actionListener != null)
            actionListener.onMoveFinished();
    }

    /**
     * Time before startTime counts as 0, and the fraction is cubed so motion starts slowly. At 80
     * ms of 160, 0.5 cubed is 0.125, so x has covered an eighth of the travel.
     */
    private float getProgress() {
        float progress = (System.currentTimeMillis() - startTime) * 1f / swipeTime;
        if (progress < 0)
            progress = 0;
        progress = progress * progress * progress;
        return progress;
    }

    private void onFinished() {
        swiping = false;
        log("swipe finished " + (System.currentTimeMillis() - startTime));
        if (actionListener != null)
            actionListener.onMoveFinished();
    }

    private enum ActionType {
        Down, Move, Up;
    }

    public interface ActionListener {
        void onMovePositionChanged(int x, int y);
        void onMoveFinished();
    }
}
