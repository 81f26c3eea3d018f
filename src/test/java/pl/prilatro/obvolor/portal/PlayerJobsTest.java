package pl.prilatro.obvolor.portal;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.annotation.Config;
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
import pl.prilatro.obvolor.portal.views.TvOnlineTabItemView;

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
                && !requestsStartingWith("GET /stream/" + stream + "/v").isEmpty();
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

    /** Taps a home tile: its row (a category) and position in the row. */
    private void openChannel(int row, int position) {
        RecyclerView rows = (RecyclerView) fragment("TvOnlineFragment_").getView().findViewById(R.id.recyclerView);
        waitFor("tile", () -> {
            rows.scrollToPosition(row);
            idle();
            View r = rows.getLayoutManager().findViewByPosition(row);
            if (r == null) return false;
            ((RecyclerView) r.findViewById(R.id.recycler)).scrollToPosition(position);
            idle();
            return ((RecyclerView) r.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position) != null;
        });
        RecyclerView tiles = (RecyclerView) rows.getLayoutManager().findViewByPosition(row).findViewById(R.id.recycler);
        tiles.getLayoutManager().findViewByPosition(position).findViewById(R.id.main_container).performClick();
    }

    private List<String> requestsStartingWith(String prefix) {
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
        int before = requestsStartingWith("GET /stream/LIVE/1/v").size();
        waitPlaying("720p", () -> find(playerView(), "2500 kbps") != null
                && requestsStartingWith("GET /stream/LIVE/1/v2/").size() > 0 && requestsStartingWith("GET /stream/LIVE/1/v").size() > before + 1);
        List<String> after = requestsStartingWith("GET /stream/LIVE/1/v");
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
            assertEquals(pin.equals("4321") ? R.drawable.ic_rec_pending_36 : R.drawable.ic_rec_inactive_36,
                    icon(control(R.id.record).findViewById(R.id.recording_button_image)));
        }
        synchronized (server.state()) {
            assertEquals(programme, jan().stbs.get(0).recordings.values().iterator().next().programmeId);
        }

        // a normal permission, granted on install on a device
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        control(R.id.share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(server.baseUrl() + "share/live/1", share.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS)
                .getBundle("params").getString("link"));
    }

    /** A tablet home tile by its channel title. */
    private void openTabChannel(String title) {
        waitFor("tiles", () -> find(fragment("TvOnlineFragmentTab_").getView(), title + " - ", true) != null);
        View v = find(fragment("TvOnlineFragmentTab_").getView(), title + " - ", true);
        while (!(v instanceof TvOnlineTabItemView)) v = (View) v.getParent();
        v.findViewById(R.id.main_container).performClick();
    }

    private static String hours(long ms) {
        return new SimpleDateFormat("HH:mm").format(new Date(ms));
    }

    private Set<Integer> sessions() {
        Set<Integer> out = new HashSet<>();
        synchronized (server.state()) {
            for (State.VideoSession v : server.state().videoSessions.values()) out.add(v.productId);
        }
        return out;
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void watchLiveChannelOnTabletWithProgrammeInfo() throws Exception {
        home();
        openTabChannel("Jedynka HD");
        State.Prog p = onAir(1);
        waitPlaying("channel 1 plays", () -> playing("LIVE/1") && find(playerView(), p.slot.title) != null);
        assertEquals(Arrays.asList(p.slot.title, hours(p.since) + " - " + hours(p.till) + " | " + p.slot.genre),
                visibleTexts(control(R.id.bottom_bar_tab)));
        View screen = shown("VideoFragmentTab_").getView();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.tab_details_frame).getVisibility());

        control(R.id.info).performClick();
        idle();
        assertTrue(visibleTexts(screen.findViewById(R.id.tab_details_frame)).contains(p.slot.description));
        assertTrue(screen.findViewById(R.id.remote_frame).isShown());
        assertEquals(Collections.singleton(1), sessions());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void remoteControlOverlayOnTablet() throws Exception {
        home();
        openTabChannel("Jedynka HD");
        waitPlaying("channel 1 plays", () -> playing("LIVE/1"));
        Toolbar bar = (Toolbar) control(R.id.toolbar);
        assertEquals("Jedynka HD", bar.getTitle());
        bar.getMenu().performIdentifierAction(R.id.menu_remote, 0);
        View remote = shown("RemoteControlFragment_").getView();
        waitFor("channels in the remote", () -> find(remote, onAir(2).slot.title) != null);
        assertTrue(remote.isShown());

        tap(remote, "Informacje i sport");
        waitFor("news and sport only", () -> find(remote, onAir(1).slot.title) == null && find(remote, onAir(4).slot.title) != null);
        tap(remote, onAir(3).slot.title);
        waitPlaying("channel 3 plays", () -> playing("LIVE/3") && "Info 24".equals(((Toolbar) playerView().findViewById(R.id.toolbar)).getTitle()));
        assertFalse(remote.isShown());
        assertEquals(Collections.singleton(3), sessions());

        ((Toolbar) control(R.id.toolbar)).getMenu().findItem(R.id.menu_favourite).getActionView().performClick();
        waitFor("channel 3 a favourite", () -> {
            synchronized (server.state()) {
                return jan().favourites.containsKey(3);
            }
        });
    }

    /** The programme the stand-in holds a catch-up video session for. */
    private State.Prog catchup() {
        synchronized (server.state()) {
            for (State.VideoSession v : server.state().videoSessions.values()) {
                if (v.type.equals("CATCHUP")) return server.state().programme(v.productId);
            }
        }
        return null;
    }

    @Test
    public void catchupOfPastProgrammeFromEpg() throws Exception {
        home();
        menu("Program TV");
        waitFor("today's programmes", () -> shown("EpgChannelFragment_") != null && find(shown("EpgChannelFragment_").getView(), onAir(1).slot.title) != null);
        RecyclerView dates = (RecyclerView) shown("DatesFragment_").getView().findViewById(R.id.recycler);
        for (int i = 0; find(dates, "wczoraj") == null; i++) {
            dates.scrollToPosition(i);
            idle();
        }
        tap(dates, "wczoraj");
        View list = shown("EpgChannelFragment_").getView().findViewById(R.id.recyclerView);
        waitFor("past programmes", () -> find(list, "Archiwum") != null);
        View row = find(list, "Archiwum");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
        tap(row);

        waitPlaying("catch-up plays", () -> shown("CatchupFragment_") != null && catchup() != null && playing("CATCHUP/" + catchup().id()));
        assertTrue("the catch-up screen is drawn over the EPG", seenOnTop(shown("CatchupFragment_")));
        State.Prog p = catchup();
        assertEquals(title, p.slot.title);
        assertTrue(p.till < System.currentTimeMillis());
        assertTrue(visibleTexts(shown("CatchupFragment_").getView()).contains("Jedynka HD: " + title));
        assertTrue(control(R.id.mediacontroller_progress2).isShown());
        assertEquals(p.till - p.since, player().getPlayerControls().getDuration(), 1000);
        int at = player().getPlayerControls().getCurrentPosition();
        control(R.id.forward).performClick();
        assertTrue(player().getPlayerControls().getCurrentPosition() >= at + 10_000);
        waitPlaying("plays on", () -> playing("CATCHUP/" + p.id()));
    }

    private Set<String> assignedTo(int channel) {
        synchronized (server.state()) {
            Set<String> s = jan().assigned.get(channel);
            return s == null ? Collections.<String>emptySet() : new HashSet<>(s);
        }
    }

    @Test
    public void deviceLimitDuringPlayback() throws Exception {
        home();
        openChannel(1, 1);
        waitFor("device limit", () -> shown("DeviceLimitFragment_") != null && find(shown("DeviceLimitFragment_").getView(), "Telewizor w salonie") != null);
        View limit = shown("DeviceLimitFragment_").getView();
        assertTrue(visibleTexts(limit).contains("Osiągnięto limit urządzeń (1). Usuń jedno z nich, aby oglądać na tym urządzeniu."));
        assertEquals(Collections.singleton("tv-salon-01"), assignedTo(4));
        assertTrue(sessions().isEmpty());

        View row = find(limit, "Telewizor w salonie");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        View placeholder = row.findViewById(R.id.remove_placeholder);
        synchronized (server.state()) { // the server answers once the row shows the removal
            tap(row, "Usuń");
            idle();
            assertEquals(View.VISIBLE, placeholder.getVisibility());
        }
        waitFor("removal placeholder hidden", () -> placeholder.getVisibility() == View.GONE);
        waitPlaying("channel 4 plays", () -> shown("DeviceLimitFragment_") == null && playing("LIVE/4"));
        assertTrue(find(shown("VideoFragment_").getView(), "Sport Extra: " + onAir(4).slot.title) != null);
        Set<String> assigned = assignedTo(4);
        assertEquals(1, assigned.size());
        synchronized (server.state()) {
            assertEquals("Telefon Jana", jan().devices.get(assigned.iterator().next()).name);
        }
        assertEquals(Collections.singleton(4), sessions());
    }

    private List<Map<String, String>> tracked(boolean inits) {
        synchronized (server.state()) {
            return new ArrayList<>(inits ? server.state().trackingInits : server.state().trackingEvents);
        }
    }

    @Test
    public void playerEventTracking() throws Exception {
        home();
        openChannel(0, 1);
        waitPlaying("channel 2 plays", () -> playing("LIVE/2") && !tracked(true).isEmpty());
        String session = videoSession().id;
        Map<String, String> init = tracked(true).get(0);
        assertEquals(Arrays.asList(session, "101", "2", "7", "LIVE", "Dwójka", "PHONE", "DASH"), Arrays.asList(init.get("sessionId"),
                init.get("subscriberId"), init.get("productId"), init.get("customerId"), init.get("contentType"), init.get("channel"),
                init.get("terminal"), init.get("mimeType")));
        assertTrue(init.get("url").startsWith(server.baseUrl() + "stream/LIVE/2/manifest.mpd"));
        assertTrue("events go out in a batch on close", tracked(false).isEmpty());

        activity.onBackPressed();
        waitPlaying("events sent", () -> !tracked(false).isEmpty());
        List<Map<String, String>> events = tracked(false);
        assertEquals("0", events.get(0).get("type"));
        assertEquals("7", events.get(events.size() - 1).get("type"));
        for (Map<String, String> e : events) {
            assertEquals(session, e.get("sessionId"));
            // live: the wall-clock time of the picture, within the two-hour window
            assertEquals(System.currentTimeMillis() / 1000, Long.parseLong(e.get("trackOffset")), 7200);
        }
    }

    private State.VideoSession videoSession() {
        synchronized (server.state()) {
            return server.state().videoSessions.isEmpty() ? null : server.state().videoSessions.values().iterator().next();
        }
    }

    private void clock(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Lets a background call that the stand-in has answered report back on the main thread. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            Thread.sleep(100);
            idle();
        }
    }

    @Test
    public void videoSessionKeepAlive() throws Exception {
        home();
        openChannel(1, 0);
        waitPlaying("channel 3 plays", () -> playing("LIVE/3"));
        State.VideoSession session = videoSession();
        String ping = "PUT /product/videosession/" + session.id;
        long till = session.till;
        clock(25);
        settle();
        assertTrue("no ping before half the session time", requestsStartingWith(ping).isEmpty());
        for (int n = 1; n <= 2; n++) {
            clock(6);
            int pings = n;
            waitFor("ping " + n, () -> requestsStartingWith(ping).size() == pings);
            settle();
            clock(24);
        }
        synchronized (server.state()) {
            assertTrue(session.till > till);
        }
        assertTrue(shown("VideoFragment_") != null && requestsStartingWith("DELETE /product/videosession/").isEmpty());

        activity.onBackPressed();
        waitFor("session closed", () -> requestsStartingWith("DELETE /product/videosession/" + session.id).size() == 1);
    }
}
