/*
 * Robolectric UI tests that drive the home screen, settings, the channel list and grid, the tablet
 * home and the parental-PIN flows, then check both the rendered views and the server state
 * inherited from AppTestBase. Each test starts with home(), navigates with menu or tap, and polls
 * with waitFor until the asynchronous loads settle before asserting. Reads of server.state() are
 * always wrapped in synchronized blocks on that object, because the app's requests change it while
 * the test runs. Helpers turn list items into strings such as "category: title - programme" plus
 * an unavailable suffix. They accept any programme the server says aired between the test's start
 * and now, so a programme change mid-test does not fail it. The last test calls the channel filter
 * directly and sets the hide flag by reflection.
 */
package pl.prilatro.obvolor.portal;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.google.gson.Gson;

import apistub.State;
import pl.prilatro.obvolor.portal.managers.HideUnavailableManager;
import pl.prilatro.obvolor.portal.managers.HideUnavailableManager_;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.Epgs;
import pl.prilatro.obvolor.portal.utils.NoProgramFix;
import pl.prilatro.obvolor.portal.utils.NoProgramFix_;
import pl.prilatro.obvolor.portal.views.TvOnlineTabItemView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class HomeJobsTest extends AppTestBase {
    /**
     * The decor view spans the whole window, so searches from it reach any fragment or overlay
     * being shown.
     */
    private View screen() {
        return activity.getWindow().getDecorView();
    }

    /** The switch in the settings row with this label. */
    private CompoundButton toggle(String label) {
        // Finds the label's TextView, steps up to the row that holds it and takes that row's
        // R.id.butt child. This throws when the settings fragment is not shown, so waitFor
        // conditions call it only after shown(...) != null, relying on && short-circuiting.
        return (CompoundButton) ((View) find(shown("SettingsFragment_").getView(), label).getParent()).findViewById(R.id.butt);
    }

    /**
     * Types the PIN and presses the login button without waiting; callers waitFor the outcome
     * (error text, or the fragment closing).
     */
    private void enterPin(String pin) {
        View screen = fragment("ParentPinFragment_").getView();
        ((EditText) screen.findViewById(R.id.pin)).setText(pin);
        screen.findViewById(R.id.loginButton).performClick();
    }

    /**
     * The test login's account record in the server state; callers read its fields while holding
     * the state lock.
     */
    private State.Account jan() {
        return server.state().account("jan");
    }

    /** Channels the stand-in holds a video session for. */
    private Set<Integer> playing() {
        // Counts sessions of any type, unlike liveSessions in MiscJobsTest, and copies the ids
        // under the lock so callers can compare the set afterwards without holding it.
        Set<Integer> out = new HashSet<>();
        synchronized (server.state()) {
            for (State.VideoSession v : server.state().videoSessions.values()) out.add(v.productId);
        }
        return out;
    }

    @Test
    public void settingsShowAccountRowsAndSwitches() {
        home();
        menu("Ustawienia");
        // Waits for an enabled switch as well as the decoder row, so its checked state is read
        // only once the account details are shown.
        waitFor("settings", () -> shown("SettingsFragment_") != null && find(screen(), "STB-0001-JAN") != null
                && toggle("Kontrola rodzicielska: ").isEnabled());
        List<String> texts = visibleTexts(shown("SettingsFragment_").getView());
        // An exact ordered list, so adding, removing or reordering any visible text in the
        // settings layout fails this test.
        assertEquals(Arrays.asList("Ustawienia", "Użytkownik: ", "jan (Pakiet Podstawowy", ")", "Kontrola rodzicielska: ",
                "Ukrywaj niedostępne kanały: ", "Twoje urządzenia", ">", "Formularz kontaktowy", ">", "Dekoder:", "STB-0001-JAN"), texts);
        // Both switches must mirror the server's account flags at the moment they are read.
        synchronized (server.state()) {
            assertEquals(jan().parentalControlEnabled, toggle("Kontrola rodzicielska: ").isChecked());
            assertEquals(jan().hideUnavailable, toggle("Ukrywaj niedostępne kanały: ").isChecked());
        }
        // The PIN screen appears only in answer to a tap, never just from opening settings.
        assertNull("no PIN asked before the user touches the switch", fragment("ParentPinFragment_"));

        tap(shown("SettingsFragment_").getView(), "Twoje urządzenia");
        waitFor("devices", () -> find(screen(), "Telewizor w salonie") != null && find(screen(), "Telefon Jana") != null);
    }

    @Test
    public void parentalPinSwitchInSettings() {
        home();
        menu("Ustawienia");
        // Precondition: parental control starts enabled, so the first tap asks to turn it off.
        waitFor("settings", () -> shown("SettingsFragment_") != null && toggle("Kontrola rodzicielska: ").isChecked()
                && toggle("Kontrola rodzicielska: ").isEnabled());

        toggle("Kontrola rodzicielska: ").performClick();
        waitFor("PIN screen", () -> fragment("ParentPinFragment_") != null);
        enterPin("0000");
        // A wrong PIN shows an error and leaves the server flag untouched, as the next assertion
        // checks.
        waitFor("wrong PIN message", () -> find(screen(), "Podany kod PIN jest nieprawidłowy") != null);
        synchronized (server.state()) {
            assertTrue(jan().parentalControlEnabled);
        }
        enterPin("1234");
        // the tap itself unticked the switch: wait for the reloaded details too
        waitFor("lock off", () -> fragment("ParentPinFragment_") == null && !toggle("Kontrola rodzicielska: ").isChecked()
                && toggle("Kontrola rodzicielska: ").isEnabled());
        // The correct PIN turns the flag off on the server, not only in the UI.
        synchronized (server.state()) {
            assertFalse(jan().parentalControlEnabled);
        }

        // Turning the lock back on needs no PIN: the flag flips on the server, and no PIN fragment
        // is left (checked at the end).
        toggle("Kontrola rodzicielska: ").performClick();
        // The server side is awaited first, then the switch's own state, because the two update
        // separately.
        waitFor("lock on again", () -> {
            synchronized (server.state()) {
                return jan().parentalControlEnabled;
            }
        });
        waitFor("switch on", () -> toggle("Kontrola rodzicielska: ").isChecked() && toggle("Kontrola rodzicielska: ").isEnabled());
        assertNull(fragment("ParentPinFragment_"));
    }

    /** Scrolls the list to each item in turn and describes it as the user sees it. */
    private List<String> items(View list, Function<View, String> describe) {
        // Counts come from the adapter, not the children, because items off screen have no view
        // until item scrolls to them.
        RecyclerView rv = (RecyclerView) list;
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) out.add(describe.apply(item(rv, i)));
        return out;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String cover(View item) {
        // Adds " (niedostępny)" only while the unavailable cover is visible, matching the suffix
        // expected adds for unpaid channels.
        return item.findViewById(R.id.unavailable_cover).getVisibility() == View.VISIBLE ? " (niedostępny)" : "";
    }

    /** How a channel's item may read: the prefix, a programme on air since then, and the cover if jan hasn't paid for it. */
    private Set<String> expected(int channel, String prefix, long since) {
        // Builds every string the item may show for programmes that aired between since and now.
        // With prefix "%c: %t - ", channel title T, category C and programme P, the result is "C:
        // T - P", plus " (niedostępny)" when the channel's packet is not among the account's
        // packets. More than one programme is accepted because the slot may change during the
        // test.
        Set<String> out = new HashSet<>();
        synchronized (server.state()) {
            State.Channel c = server.state().channels.get(channel);
            for (State.Prog p : server.state().airings(c, since, System.currentTimeMillis())) {
                out.add(prefix.replace("%t", c.title).replace("%c", server.state().categories.get(c.category).name) + p.slot.title
                        + (jan().packets.contains(c.packet) ? "" : " (niedostępny)"));
            }
        }
        return out;
    }

    private void assertChannels(List<String> items, String prefix, long since, int... channels) {
        // Item i must match channel i, so both the count and the order of the items are checked.
        assertEquals(items.toString(), channels.length, items.size());
        for (int i = 0; i < channels.length; i++) {
            Set<String> ok = expected(channels[i], prefix, since);
            assertTrue(items.get(i) + " not in " + ok, ok.contains(items.get(i)));
        }
    }

    private List<String> homeTiles() {
        List<String> tiles = new ArrayList<>();
        // The outer callback returns an empty string only to step through the rows; the tiles are
        // collected as a side effect, row by row and then tile by tile.
        items(homeRows(), row -> {
            tiles.addAll(items(row.findViewById(R.id.recycler), t -> text(t, R.id.category) + ": " + text(t, R.id.title) + cover(t)));
            return "";
        });
        return tiles;
    }

    /** A home tile's mini preview (which passes a tap on to the tile). */
    private View preview(int row, int position) {
        // Each lookup scrolls both the row list and the row's inner list through item, so it works
        // for tiles that are off screen.
        return item(item(homeRows(), row).findViewById(R.id.recycler), position)
                .findViewById(R.id.main_container);
    }

    private void tapTile(int row, int position) {
        preview(row, position).performClick();
    }

    private RecyclerView homeRows() {
        return (RecyclerView) fragment("TvOnlineFragment_").getView().findViewById(R.id.recyclerView);
    }

    private RecyclerView list(String fragment) {
        // Returns null while the fragment is not shown, so waitFor conditions can test it before
        // using its adapter.
        return shown(fragment) == null ? null : (RecyclerView) shown(fragment).getView().findViewById(R.id.recyclerView);
    }

    private View item(View list, int position) {
        RecyclerView rv = (RecyclerView) list;
        // Scrolls, then lets the main looper run so layout places the item; otherwise
        // findViewByPosition can return null.
        rv.scrollToPosition(position);
        idle();
        return rv.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void homeShowsChannelsByCategoryOnPhone() {
        // Taken before home() so programmes that start while the screen loads still count as
        // expected.
        long since = System.currentTimeMillis();
        home();
        waitFor("channel rows", () -> homeRows().getChildCount() > 0);
        // Six tiles across all rows, in row-major order, one for each of channels 1 to 6.
        assertChannels(homeTiles(), "%c: %t - ", since, 1, 2, 3, 4, 5, 6);

        tapTile(0, 0);
        waitFor("channel 1", () -> fragment("VideoFragment_") != null && find(fragment("VideoFragment_").getView(), "Jedynka HD: ", true) != null);
        // The play has to reach the server as a video session, not just open the video screen.
        waitFor("video session", () -> playing().contains(1));
    }

    @Test
    public void channelsListAndGrid() {
        long since = System.currentTimeMillis();
        home();
        menu("Kanały");
        // Waits for all six channels before reading, since a partly filled adapter would fail the
        // count in assertChannels.
        waitFor("channel list", () -> list("ChannelsWithProgramsFragment_") != null && list("ChannelsWithProgramsFragment_").getAdapter().getItemCount() == 6);
        assertChannels(items(list("ChannelsWithProgramsFragment_"), r -> text(r, R.id.title) + cover(r)), "", since, 1, 2, 3, 4, 5, 6);

        activity.findViewById(R.id.menu_channels_grid).performClick();
        waitFor("grid", () -> list("ChannelsGridFragment_") != null);
        // In the grid, only the sixth channel carries the unavailable cover.
        assertEquals(Arrays.asList("", "", "", "", "", " (niedostępny)"), items(list("ChannelsGridFragment_"), HomeJobsTest::cover));
        // Tapping the unpaid channel still opens the video screen, but it shows the not-in-package
        // message and the server gets no session.
        tap(item(list("ChannelsGridFragment_"), 5));
        waitFor("channel 6 refused", () -> fragment("VideoFragment_") != null && find(fragment("VideoFragment_").getView(), "Film Max HD: ", true) != null
                && find(fragment("VideoFragment_").getView(), "Kanał nie należy do Twojego pakietu") != null);
        assertTrue("the channel's screen is drawn over the channels", seenOnTop(fragment("VideoFragment_")));
        assertTrue(playing().isEmpty());
    }

    @Test
    public void hideUnavailableChannels() {
        long since = System.currentTimeMillis();
        home();
        menu("Ustawienia");
        // The checked parental switch shows the account details are loaded before the hide switch
        // is tapped.
        waitFor("settings", () -> shown("SettingsFragment_") != null && toggle("Ukrywaj niedostępne kanały: ").isEnabled()
                && toggle("Kontrola rodzicielska: ").isChecked());
        // Unlike the parental switch, this one needs no PIN: the tap alone sets the server flag.
        toggle("Ukrywaj niedostępne kanały: ").performClick();
        waitFor("hiding on", () -> {
            synchronized (server.state()) {
                return jan().hideUnavailable;
            }
        });
        waitFor("switch on", () -> toggle("Ukrywaj niedostępne kanały: ").isChecked() && toggle("Ukrywaj niedostępne kanały: ").isEnabled());

        menu("Kanały");
        // With hiding on, the list drops to five items: channel 6 is gone.
        waitFor("channel list", () -> list("ChannelsWithProgramsFragment_") != null && list("ChannelsWithProgramsFragment_").getAdapter().getItemCount() == 5);
        assertChannels(items(list("ChannelsWithProgramsFragment_"), r -> text(r, R.id.title) + cover(r)), "", since, 1, 2, 3, 4, 5);
        menu("TV online");
        // Waiting for the loading view to be GONE ensures the home rows were rebuilt with the
        // filter, not left over from before.
        waitFor("home", () -> fragment("TvOnlineFragment_") != null && homeRows().getChildCount() > 0
                && fragment("TvOnlineFragment_").getView().findViewById(R.id.loading).getVisibility() == View.GONE);
        assertChannels(homeTiles(), "%c: %t - ", since, 1, 2, 3, 4, 5);
    }

    @Test
    public void parentalPinUnlocksBlockedProgramme() {
        home();
        waitFor("channel rows", () -> homeRows().getChildCount() > 0);
        // The first tile of the third row is channel 5, blocked by parental control: the PIN
        // screen comes first, with no session yet.
        tapTile(2, 0);
        waitFor("PIN screen", () -> fragment("ParentPinFragment_") != null);
        assertFalse(playing().contains(5));
        enterPin("1234");
        waitFor("channel 5 plays", () -> fragment("ParentPinFragment_") == null && fragment("VideoFragment_") != null
                && find(fragment("VideoFragment_").getView(), "Kino Nocne: ", true) != null);
        waitFor("video session", () -> playing().contains(5));
        synchronized (server.state()) {
            // Unlocking the programme with the PIN also turns parental control off on the account.
            assertFalse(jan().parentalControlEnabled);
        }
    }

    /** The tablet home's tiles in layout order. */
    private List<View> tabTiles() {
        List<View> out = new ArrayList<>(), todo = new ArrayList<>();
        todo.add(fragment("TvOnlineFragmentTab_").getView());
        while (!todo.isEmpty()) {
            View v = todo.remove(0);
            if (v.getVisibility() != View.VISIBLE) continue;
            if (v instanceof TvOnlineTabItemView) out.add(v);
            else if (v instanceof ViewGroup) for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) todo.add(0, ((ViewGroup) v).getChildAt(i));
        }
        return out;
    }

    private List<String> tabTileTexts() {
        List<String> out = new ArrayList<>();
        for (View t : tabTiles()) out.add(text(t, R.id.category) + ": " + text(t, R.id.title) + cover(t));
        return out;
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void homeOnTabletFiltersByCategoryAndUnlocksBlockedChannel() {
        long since = System.currentTimeMillis();
        home();
        waitFor("tiles", () -> tabTiles().size() == 6);
        assertChannels(tabTileTexts(), "%c: %t - ", since, 1, 2, 3, 4, 5, 6);

        // Picking the films category leaves only channels 5 and 6.
        tap(fragment("TvOnlineFragmentTab_").getView().findViewById(R.id.categories), "Filmy");
        waitFor("films only", () -> tabTiles().size() == 2);
        assertChannels(tabTileTexts(), "%c: %t - ", since, 5, 6);

        // The first film tile is channel 5, so the blocked flow runs through the PIN screen here
        // too.
        tabTiles().get(0).findViewById(R.id.main_container).performClick();
        waitFor("PIN screen", () -> fragment("ParentPinFragment_") != null);
        enterPin("1234");
        waitFor("channel 5 shown", () -> fragment("ParentPinFragment_") == null && fragment("VideoFragmentTab_") != null
                && find(fragment("VideoFragmentTab_").getView(), "Kino Nocne", true) != null);
        waitFor("video session", () -> playing().contains(5));
        synchronized (server.state()) {
            assertFalse(jan().parentalControlEnabled);
        }
    }

    private boolean previewPlays(int row, int position) {
        View p = preview(row, position);
        // A preview counts as playing when its click cover is visible and its frame holds at least
        // one child view.
        return p.findViewById(R.id.click_cover).getVisibility() == View.VISIBLE && p.findViewById(R.id.frame) instanceof ViewGroup
                && ((ViewGroup) p.findViewById(R.id.frame)).getChildCount() > 0;
    }

    @Test
    public void miniPreviewInHomeTile() {
        home();
        waitFor("channel rows", () -> homeRows().getChildCount() > 0);
        // The second tile of the third row is an unpaid channel; a long press on it starts no
        // preview.
        preview(2, 1).performLongClick();
        idle();
        assertFalse("no preview of an unpaid channel", previewPlays(2, 1));

        preview(0, 0).performLongClick();
        // Exactly one session may exist, for channel 1.
        waitFor("preview of channel 1", () -> previewPlays(0, 0) && playing().equals(Collections.singleton(1)));
        preview(0, 1).performLongClick();
        // Starting a second preview must stop the first, on screen and on the server.
        waitFor("preview of channel 2 only", () -> previewPlays(0, 1) && !previewPlays(0, 0) && playing().equals(Collections.singleton(2)));

        menu("Kanały");
        // Leaving the home screen ends the preview's video session.
        waitFor("preview stopped", () -> playing().isEmpty());
    }

    private static List<Integer> ids(List<Epg> lives) {
        List<Integer> out = new ArrayList<>();
        for (Epg e : lives) out.add(e.getId());
        return out;
    }

    /** Hiding keys on the channel's "available" flag (not on "paid"); a missing flag or status counts as unavailable. */
    @Test
    public void hideUnavailableFilterKeepsOnlyAvailableChannels() throws Exception {
        // Uses the generated singletons directly, with no activity or server involved.
        NoProgramFix fix = NoProgramFix_.getInstance_(RuntimeEnvironment.getApplication());
        // The flag is private, so it is set by reflection on the same manager instance the filter
        // reads.
        Field hide = HideUnavailableManager.class.getDeclaredField("hideUnavailable");
        hide.setAccessible(true);
        // Gson reads this unquoted-key JSON. It holds: both flags, available only, available
        // false, paid only, and no status at all.
        Epgs epgs = new Gson().fromJson("{lives: [{id: 1, status: {available: true, paid: true}}, {id: 2, status: {available: true}},"
                + " {id: 3, status: {available: false, paid: true}}, {id: 4, status: {paid: true}}, {id: 5}]}", Epgs.class);

        hide.set(HideUnavailableManager_.getInstance_(RuntimeEnvironment.getApplication()), false);
        // With hiding off, the Epgs overload returns the same object, while the list overload
        // still returns a new list holding all five.
        assertSame(epgs, fix.removeUnavailable(epgs));
        List<Epg> all = fix.removeUnavailable(epgs.getLives());
        assertNotSame(epgs.getLives(), all);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), ids(all));

        hide.set(HideUnavailableManager_.getInstance_(RuntimeEnvironment.getApplication()), true);
        // With hiding on, only ids 1 and 2 remain, because they are the only ones with available
        // true. Id 2 lacks "paid", 3 is false, 4 has no flag and 5 has no status.
        assertEquals(Arrays.asList(1, 2), ids(fix.removeUnavailable(epgs).getLives()));
        assertEquals(Arrays.asList(1, 2), ids(fix.removeUnavailable(epgs.getLives())));
        // Filtering builds new results; the parsed list keeps all five entries.
        assertEquals(5, epgs.getLives().size());
    }
}
