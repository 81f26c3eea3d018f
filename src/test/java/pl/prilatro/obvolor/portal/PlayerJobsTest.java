package pl.prilatro.obvolor.portal;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.FacebookActivity;
import com.facebook.internal.NativeProtocol;
import com.google.android.exoplayer.ExoPlayer;

import apistub.State;
import pl.obvolor.player.ObvoLorPlayer;
import pl.prilatro.obvolor.portal.fragments.PlayerFragment;
import pl.prilatro.obvolor.portal.managers.RecordingsManager_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerJobsTest extends AppTestBase {

    /** Like waitFor, but lets the clock run too (the player's loader and renderers post delayed work). */
    private void waitPlaying(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (Boolean.TRUE.equals(condition.call())) return;
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        throw new AssertionError("timed out waiting for " + what + "; screen shows: " + visibleTexts(activity.getWindow().getDecorView()));
    }

    private ObvoLorPlayer player() throws Exception {
        PlayerFragment f = (PlayerFragment) shown("PlayerFragment_");
        if (f == null) return null;
        Field p = PlayerFragment.class.getDeclaredField("player");
        p.setAccessible(true);
        return (ObvoLorPlayer) p.get(f);
    }

    /** The player runs: ready, playing, and the stand-in serves it segments of this stream. */
    private boolean playing(String stream) throws Exception {
        return player() != null && player().getPlaybackState() == ExoPlayer.STATE_READY && player().getPlayerControls().isPlaying()
                && !requests("GET /stream/" + stream + "/v").isEmpty();
    }

    private View playerView() {
        return shown("PlayerFragment_").getView();
    }

    /** A control of the player, the controls first shown with a tap on the picture as a user does. */
    private View control(int id) {
        if (!((View) playerView().findViewById(id).getParent()).isShown()) {
            playerView().findViewById(R.id.surface_container).performClick();
            idle();
        }
        return playerView().findViewById(id);
    }

    private void openChannel(int row, int position) {
        waitFor("channel rows", () -> ((RecyclerView) fragment("TvOnlineFragment_").getView().findViewById(R.id.recyclerView)).getChildCount() > 0);
        RecyclerView rows = (RecyclerView) fragment("TvOnlineFragment_").getView().findViewById(R.id.recyclerView);
        RecyclerView tiles = (RecyclerView) rows.getLayoutManager().findViewByPosition(row).findViewById(R.id.recycler);
        tiles.getLayoutManager().findViewByPosition(position).findViewById(R.id.main_container).performClick();
    }

    private List<String> requests(String prefix) {
        List<String> out = new ArrayList<>();
        synchronized (server.state()) {
            for (String r : server.state().requestLog) if (r.startsWith(prefix)) out.add(r);
        }
        return out;
    }

    private int icon(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    private State.Prog onAir(int channel) {
        synchronized (server.state()) {
            return server.state().current(server.state().channels.get(channel), System.currentTimeMillis());
        }
    }

    private State.Account jan() {
        return server.state().account("jan");
    }

    @Test
    public void watchLiveChannelOnPhoneAndChooseQuality() throws Exception {
        home();
        openChannel(0, 0);
        waitPlaying("channel 1 plays", () -> playing("LIVE/1"));
        String title = "Jedynka HD: " + onAir(1).slot.title;
        assertTrue(visibleTexts(shown("VideoFragment_").getView()).toString(), find(shown("VideoFragment_").getView(), title) != null);
        assertFalse("info is for tablets", control(R.id.info).isShown());

        control(R.id.settings).performClick();
        idle();
        RecyclerView qualities = (RecyclerView) playerView().findViewById(R.id.quality_list_video);
        assertEquals(Arrays.asList("Auto", "720p (2500kbps)", "360p (800kbps)"), visibleTexts(qualities));
        tap(qualities, "720p (2500kbps)");
        int before = requests("GET /stream/LIVE/1/v").size();
        waitPlaying("720p", () -> find(playerView(), "2500 kbps") != null
                && requests("GET /stream/LIVE/1/v2/").size() > 0 && requests("GET /stream/LIVE/1/v").size() > before + 1);
        List<String> after = requests("GET /stream/LIVE/1/v");
        assertTrue(after.toString(), after.get(after.size() - 1).startsWith("GET /stream/LIVE/1/v2/"));

        control(R.id.fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(R.drawable.ic_fullscreen_24_active, icon(control(R.id.fullscreen)));
        control(R.id.fullscreen).performClick();
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(R.drawable.ic_fullscreen_24, icon(control(R.id.fullscreen)));
    }

    @Test
    public void favouriteRecordAndShareWhileWatching() throws Exception {
        home();
        openChannel(0, 0);
        waitPlaying("channel 1 plays", () -> playing("LIVE/1") && control(R.id.record).isShown());
        int programme = onAir(1).id();

        shown("VideoFragment_").getView().findViewById(R.id.favorite).performClick();
        waitFor("favourite", () -> {
            synchronized (server.state()) {
                return jan().favourites.containsKey(1);
            }
        });
        waitFor("star on", () -> icon(shown("VideoFragment_").getView().findViewById(R.id.star)) == R.drawable.ic_favorite_on_36);

        for (String pin : new String[] {"0000", "4321"}) {
            control(R.id.record).performClick();
            idle();
            MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals(Arrays.asList("Podaj PIN dekodera", "Anuluj", "Zatwierdź"), visibleTexts(d.getView()));
            d.getInputEditText().setText(pin);
            d.getActionButton(DialogAction.POSITIVE).performClick();
            waitFor("recording request", () -> !RecordingsManager_.getInstance_(activity).isOperationInProgress(programme));
            synchronized (server.state()) {
                assertEquals(pin, pin.equals("4321") ? 1 : 0, jan().stbs.get(0).recordings.size());
            }
        }
        synchronized (server.state()) {
            assertEquals(programme, jan().stbs.get(0).recordings.values().iterator().next().programmeId);
        }
        assertEquals(R.drawable.ic_rec_pending_36, icon(control(R.id.record).findViewById(R.id.recording_button_image)));

        // a normal permission, granted on install on a device
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        control(R.id.share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(server.baseUrl() + "share/live/1", share.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS)
                .getBundle("params").getString("link"));
    }
}
