/*
 * End-to-end tests of the programme guide, search, reminders and favourites, on phone and tablet
 * layouts. Each test reaches home through home(), opens a drawer entry with menu(), waits for
 * screens with waitFor, and checks what the rows show against ApiStubServer state read under its
 * lock. The lookup helpers (page, tabPage, child, channelRows) find the fragment or view on
 * screen. shows() decides whether a list displays a channel's airings for a given day by comparing
 * programme ids. Reminders and favourites are read back from account 101.
 */
package pl.prilatro.obvolor.portal;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.State;
import pl.prilatro.obvolor.portal.fragments.EpgChannelFragment;
import pl.prilatro.obvolor.portal.fragments.EpgChannelView;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.views.adapters.ChannelGridAdapter;
import pl.prilatro.obvolor.portal.views.adapters.EpgProgramAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EpgJobsTest extends AppTestBase {
    /**
     * Unlike find, this ignores visibility: the first exact text match in depth-first order is
     * returned, or null.
     */
    static TextView text(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView t = text(((ViewGroup) root).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    static Fragment child(Fragment parent, String className) {
        // Looks only at direct children of the parent's child fragment manager, matched by simple
        // class name and added.
        for (Fragment f : parent.getChildFragmentManager().getFragments())
            if (f.getClass().getSimpleName().equals(className) && f.isAdded()) return f;
        return null;
    }

    /** The EPG page on screen (the pager's primary page). */
    private EpgChannelFragment page() {
        // Several pager pages can be resumed at once, so the user-visible hint is what picks the
        // one on screen. This needs EpgFragmentPhone_ to be showing.
        for (Fragment f : fragment("EpgFragmentPhone_").getChildFragmentManager().getFragments())
            if (f instanceof EpgChannelFragment && f.isResumed() && f.getUserVisibleHint()) return (EpgChannelFragment) f;
        return null;
    }

    /** Titles of the programme rows a list shows. */
    static List<String> rowTitles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // Reads only the rows laid out on screen, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return out;
    }

    /** The programmes a list's rows show (ids, as weekdays share their titles). */
    static List<Integer> rowIds(RecyclerView list) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((EpgProgramAdapter.ParentViewHolder) list.getChildViewHolder(list.getChildAt(i))).getEpgProgram().getId());
        return out;
    }

    /** The stand-in's airings of a channel on the device's day that starts at midnight. */
    private List<Integer> airings(int channelId, long midnight) {
        // The day's end is 23:59:59 on the same calendar day in the default time zone.
        // Milliseconds are kept from midnight, so an exact midnight gives 23:59:59.000.
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(midnight);
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        List<Integer> out = new ArrayList<>();
        synchronized (server.state()) {
            // The server's order is kept, because shows() compares rows by position.
            for (State.Prog p : server.state().airings(server.state().channels.get(channelId), midnight, end.getTimeInMillis())) out.add(p.id());
        }
        return out;
    }

    /** The tablet EPG's channel column on screen for a channel, or null. */
    private View tabPage(int channelId) {
        RecyclerView pager = fragment("EpgFragmentTab_").getView().findViewById(R.id.epg_view);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View c = pager.getChildAt(i);
            // A column counts as on screen when it overlaps [0, width) at all. With a width of
            // 1200, a column spanning 1150–1750 counts, one starting at 1200 does not. Every child
            // is cast to EpgChannelView.
            if (((EpgChannelView) c).getChannelId() == channelId && c.getRight() > 0 && c.getLeft() < pager.getWidth()) return c;
        }
        return null;
    }

    private boolean shows(int channelId, long midnight) {
        EpgChannelFragment p = page();
        // The page on screen must be this channel, and its list must show that day.
        return p != null && p.getChannelId() == channelId && shows(p.getView(), channelId, midnight);
    }

    private boolean shows(View page, int channelId, long midnight) {
        if (page == null) return false;
        RecyclerView list = page.findViewById(R.id.recyclerView);
        List<Integer> want = airings(channelId, midnight);
        // The adapter must hold exactly the day's airings, and the laid-out rows must equal the
        // first airings in order. For example, 20 airings with 8 rows on screen must match
        // want.subList(0, 8). With no rows laid out the answer is always false.
        return list.getAdapter().getItemCount() == want.size() && list.getChildCount() > 0
                && rowIds(list).equals(want.subList(0, list.getChildCount()));
    }

    static long tomorrow() {
        Calendar c = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls over the year end, and the fields below set local midnight
        // of the next day.
        c.add(Calendar.DAY_OF_YEAR, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void epgByChannelAndDay() {
        home();
        menu("Program TV");
        waitFor("today's programmes of the first channel", () -> page() != null && page().getChannelId() == 1
                && ((RecyclerView) page().getView().findViewById(R.id.recyclerView)).getChildCount() > 0);
        View epg = fragment("EpgFragmentPhone_").getView();
        // The "dziś" day tab is the one selected when the guide opens.
        assertTrue(text(epg, "dziś").isSelected());
        // the first channel has no left neighbour: that arrow is dimmed and does nothing
        assertFalse(epg.findViewById(R.id.left).isClickable());
        assertTrue(epg.findViewById(R.id.right).isClickable());
        // Tapping the dimmed arrow anyway must leave channel 1 on screen.
        epg.findViewById(R.id.left).performClick();
        idle();
        assertEquals(1, page().getChannelId());

        text(epg, "jutro").performClick();
        // The day switch keeps the channel; the wait passes only once tomorrow's ids are shown.
        waitFor("tomorrow's programmes of the first channel", () -> shows(1, tomorrow()));
        assertTrue(text(epg, "jutro").isSelected());
        assertFalse(text(epg, "dziś").isSelected());

        page().getView().findViewById(R.id.logo).performClick();
        idle();
        Fragment picker = child(fragment("EpgFragmentPhone_"), "ChannelPickerFragment_");
        assertTrue(visibleTexts(picker.getView()).contains("Wybierz kanał"));
        RecyclerView grid = picker.getView().findViewById(R.id.recyclerView);
        // Six channel tiles are laid out, and the third (index 2) is the channel with id 3 that
        // the next wait checks.
        assertEquals(6, grid.getChildCount());
        ChannelGridAdapter.ViewHolder info24 = (ChannelGridAdapter.ViewHolder) grid.getChildViewHolder(grid.getChildAt(2));
        assertEquals("Info 24", info24.getChannel().getTitle());
        info24.itemView.performClick();
        // Picking a channel keeps the chosen day and must also close the picker.
        waitFor("tomorrow's programmes of Info 24", () -> shows(3, tomorrow()));
        assertNull(child(fragment("EpgFragmentPhone_"), "ChannelPickerFragment_"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void epgByChannelAndDayOnTablet() {
        home();
        menu("Program TV");
        waitFor("today's programmes of the first channel", () -> tabPage(1) != null);
        View epg = fragment("EpgFragmentTab_").getView();
        text(epg, "jutro").performClick();
        // tabPage gives null until the column is on screen, and shows(null, …) returns false, so
        // the wait keeps polling.
        waitFor("tomorrow's programmes of the first channel", () -> shows(tabPage(1), 1, tomorrow()));

        tabPage(1).findViewById(R.id.logo).performClick();
        idle();
        RecyclerView grid = child(fragment("EpgFragmentTab_"), "ChannelPickerFragment_").getView().findViewById(R.id.recyclerView);
        // Index 2 is again channel 3, as on the phone.
        grid.getChildAt(2).performClick();
        waitFor("tomorrow's programmes of Info 24", () -> shows(tabPage(3), 3, tomorrow()));
        assertNull(child(fragment("EpgFragmentTab_"), "ChannelPickerFragment_"));
    }

    /** Opens the EPG on tomorrow's programmes of the first channel. */
    private RecyclerView epgTomorrow() {
        home();
        menu("Program TV");
        // Waits for the day tabs as well, because the tap below needs them.
        waitFor("the EPG", () -> page() != null && text(fragment("EpgFragmentPhone_").getView(), "jutro") != null);
        text(fragment("EpgFragmentPhone_").getView(), "jutro").performClick();
        waitFor("tomorrow's programmes of the first channel", () -> shows(1, tomorrow()));
        // The list belongs to channel 1's page showing tomorrow.
        return page().getView().findViewById(R.id.recyclerView);
    }

    @Test
    public void programmeDetails() {
        RecyclerView rows = epgTomorrow();
        // The programme bound to the second row is read before tapping, so the details can be
        // checked against the server's record by id.
        EpgProgram tapped = ((EpgProgramAdapter.ParentViewHolder) rows.getChildViewHolder(rows.getChildAt(1))).getEpgProgram();
        rows.getChildAt(1).performClick();
        waitFor("programme details", () -> fragment("ProgramDetailsFragment_") != null
                && fragment("ProgramDetailsFragment_").getView().findViewById(R.id.details_container).getVisibility() == View.VISIBLE);
        List<String> seen = visibleTexts(fragment("ProgramDetailsFragment_").getView());
        State.Prog p;
        synchronized (server.state()) {
            p = server.state().programme(tapped.getId());
        }
        // Formatted in the default time zone, and the expected line is "since - till | genre".
        java.text.SimpleDateFormat hm = new java.text.SimpleDateFormat("HH:mm");
        assertTrue(seen.toString(), seen.contains(p.slot.title));
        assertTrue(seen.toString(), seen.contains(p.slot.description));
        assertTrue(seen.toString(), seen.contains(hm.format(p.since) + " - " + hm.format(p.till) + " | " + p.slot.genre));
    }

    @Test
    public void searchProgrammes() {
        home();
        Fragment nav = fragment("NavigationFragment_");
        EditText query = nav.getView().findViewById(R.id.search_text);
        // The tap first gives the search field its screen; idle() lets that open before typing.
        query.performClick();
        idle();
        query.setText("familiada ");
        // The clock is moved 700 ms so that a search the app posts with a delay after typing can
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // Passes once the count label is no longer the zero one and result rows are laid out.
        waitFor("results", () -> child(nav, "SearchPagerV_") != null && text(child(nav, "SearchPagerV_").getView(), "Programy (0)") == null
                && ((RecyclerView) child(child(nav, "SearchPagerV_"), "SearchPageFragment_").getView().findViewById(R.id.recyclerView)).getChildCount() > 0);
        Fragment pager = child(nav, "SearchPagerV_");
        RecyclerView results = child(pager, "SearchPageFragment_").getView().findViewById(R.id.recyclerView);
        assertTrue(visibleTexts(pager.getView()).contains("Programy (" + results.getAdapter().getItemCount() + ")"));
        // Only the rows on screen are checked, and each must have the matching title.
        for (String title : rowTitles(results)) assertEquals("Familiada", title);
        int found;
        synchronized (server.state()) {
            found = 0;
            // The expected count covers channel 2's airings of that title from seven days before
            // now to seven days after; a day is 86,400,000 ms.
            long now = System.currentTimeMillis(), day = 86_400_000L;
            for (State.Prog p : server.state().airings(server.state().channels.get(2), now - 7 * day, now + 7 * day))
                if (p.slot.title.equals("Familiada")) found++;
        }
        // The app's result total must equal that count exactly.
        assertEquals(found, results.getAdapter().getItemCount());

        // The same pager and list are reused, so the second query must empty them and show the
        // zero count.
        query.setText("kabaret w operze");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        waitFor("no results", () -> text(pager.getView(), "Programy (0)") != null && results.getChildCount() == 0);
    }

    /** Scrolls a list to an item, as a user does, and returns its row. */
    private View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Waits for the row at that position to be bound after scrolling.
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static MaterialDialog dialog() {
        // Assumes the latest dialog is a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private int remindersHeld() {
        synchronized (server.state()) {
            // The count is read under the state lock, as the server's threads update it.
            return server.state().accounts.get(101).reminders.size();
        }
    }

    @Test
    public void addListRemoveReminders() {
        RecyclerView rows = epgTomorrow();
        List<String> titles = new ArrayList<>();
        // the first time the user thinks better of it
        for (int i : new int[] {3, 1, 2}) {
            View row = row(rows, i);
            titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
            row.findViewById(R.id.timer).performClick();
            assertEquals("Dodać przypomnienie o tym programie?", dialog().getContentView().getText().toString());
            dialog().getActionButton(titles.size() == 1 ? DialogAction.NEUTRAL : DialogAction.POSITIVE).performClick();
            final int want = titles.size() - 1;
            // the button's spinner goes once the app has the answer
            waitFor("reminders: " + want, () -> remindersHeld() == want && row.findViewById(R.id.favPlaceholder).getVisibility() != View.VISIBLE);
        }
        // Drops the declined row's title, leaving those of rows 1 and 2 in that order.
        titles.remove(0);

        menu("Przypomnienia");
        // the rows show at once; remove only once the list's load is done
        waitFor("the reminders list", () -> fragment("RemindersFragment_") != null
                && fragment("RemindersFragment_").getView().findViewById(R.id.loading).getVisibility() == View.GONE
                && ((RecyclerView) fragment("RemindersFragment_").getView().findViewById(R.id.recyclerView)).getChildCount() == 2);
        RecyclerView list = fragment("RemindersFragment_").getView().findViewById(R.id.recyclerView);
        // Rows read channel title, " - ", programme title, in the order of the programmes' rows in
        // the guide.
        assertEquals("Jedynka HD - " + titles.get(0), ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Jedynka HD - " + titles.get(1), ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());

        list.getChildAt(0).findViewById(R.id.remove).performClick();
        // Waits for the server, the list and the confirmation toast together.
        waitFor("one reminder left", () -> remindersHeld() == 1 && list.getChildCount() == 1
                && "Usunięto przypomnienie".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Jedynka HD - " + titles.get(1), ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        synchronized (server.state()) {
            // The one reminder left must point to row 2's programme.
            int programme = server.state().accounts.get(101).reminders.values().iterator().next().programmeId;
            assertEquals(titles.get(1), server.state().programme(programme).slot.title);
        }
    }

    private java.util.Set<Integer> favourites() {
        synchronized (server.state()) {
            // Copied into a sorted set inside the lock, so callers compare ids after the lock is
            // released.
            return new java.util.TreeSet<>(server.state().accounts.get(101).favourites.keySet());
        }
    }

    /** The channel tiles of the favourites grid (after its section header). */
    private List<View> favouriteTiles() {
        RecyclerView grid = fragment("FavoritesFragmentV_").getView().findViewById(R.id.favouritesRecyclerView);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // The section header uses a different holder type and is left out.
            if (grid.getChildViewHolder(grid.getChildAt(i)) instanceof ChannelGridAdapter.ViewHolder) out.add(grid.getChildAt(i));
        }
        return out;
    }

    private RecyclerView channelRows() {
        // Gives null until both fragments and the list's view exist, so waitFor conditions can
        // call it safely.
        Fragment list = fragment("ChannelsSwitchingFragment_") == null ? null : child(fragment("ChannelsSwitchingFragment_"), "ChannelsWithProgramsFragment_");
        return list == null || list.getView() == null ? null : list.getView().findViewById(R.id.recyclerView);
    }

    private View star() {
        return fragment("VideoFragment_").getView().findViewById(R.id.favorite);
    }

    /** Taps the star of the channel now playing, then goes back. */
    private void toggleFavourite(int want) {
        // Waits for the player with its star visible and no spinner, so the tap below is not lost
        // on a request still running.
        waitFor("the channel's favourite button", () -> fragment("VideoFragment_") != null && star().getVisibility() == View.VISIBLE
                && star().findViewById(R.id.favPlaceholder).getVisibility() != View.VISIBLE);
        View star = star();
        star.performClick();
        // the star's spinner goes once the app has the answer
        waitFor("favourites: " + want, () -> favourites().size() == want && star.findViewById(R.id.favPlaceholder).getVisibility() != View.VISIBLE);
        activity.onBackPressed();
        idle();
    }

    @Test
    public void addListRemoveFavourites() {
        home();
        menu("Kanały");
        waitFor("channels", () -> channelRows() != null && channelRows().getChildCount() > 1);
        // Rows 0 and 1 open channels 1 and 2, so the counts become 1 and then 2.
        for (int row = 0; row < 2; row++) {
            channelRows().getChildAt(row).findViewById(R.id.logo).performClick();
            toggleFavourite(row + 1);
        }
        assertEquals(new java.util.TreeSet<>(java.util.Arrays.asList(1, 2)), favourites());

        menu("Ulubione");
        waitFor("two favourite channels", () -> fragment("FavoritesFragmentV_") != null && favouriteTiles().size() == 2);
        RecyclerView grid = fragment("FavoritesFragmentV_").getView().findViewById(R.id.favouritesRecyclerView);
        assertEquals("Jedynka HD", ((ChannelGridAdapter.ViewHolder) grid.getChildViewHolder(favouriteTiles().get(0))).getChannel().getTitle());
        assertEquals("Dwójka", ((ChannelGridAdapter.ViewHolder) grid.getChildViewHolder(favouriteTiles().get(1))).getChannel().getTitle());
        // The first tile opens channel 1's player, and toggling its star leaves only channel 2.
        favouriteTiles().get(0).performClick();
        toggleFavourite(1);
        assertEquals(java.util.Collections.singleton(2), favourites());
        // The grid updates after coming back from the player; the grid variable still refers to
        // the same RecyclerView.
        waitFor("one favourite left", () -> fragment("FavoritesFragmentV_") != null && favouriteTiles().size() == 1);
        assertEquals("Dwójka", ((ChannelGridAdapter.ViewHolder) grid.getChildViewHolder(favouriteTiles().get(0))).getChannel().getTitle());
    }
}
