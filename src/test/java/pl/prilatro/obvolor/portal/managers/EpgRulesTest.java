/*
 * Checks the EPG's date rules through the app's real singletons. EpgManager's selected-day window
 * is tested across midnight, New Year and both clock changes in Warsaw time, and its per-day cache
 * with it. DatesFragment's 22-day strip is bound by hand around a server clock fixed one minute
 * before New Year. CurrentEpgProvider's now-to-midnight programme lists are compared with the stub
 * server's airings. The clock is set through CurrentTimeProvider, so each test that depends on
 * "now" sets it first.
 */
package pl.prilatro.obvolor.portal.managers;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import apistub.State;
import pl.prilatro.obvolor.portal.AppTestBase;
import pl.prilatro.obvolor.portal.fragments.DatesFragment;
import pl.prilatro.obvolor.portal.fragments.DatesFragment_;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The EPG's day and time-window arithmetic, through the app's own classes. */
public class EpgRulesTest extends AppTestBase {

    /**
     * Local time in the default time zone, with a 1-based month. clear() zeroes the milliseconds,
     * so, for example, at(2026, 6, 10, 23, 59, 59) lands on a whole second.
     */
    static long at(int year, int month, int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        return c.getTimeInMillis();
    }

    /**
     * Feeds the given moment to CurrentTimeProvider as server time.
     */
    private static void setClock(long time) {
        CurrentTimeProvider_.getInstance_(RuntimeEnvironment.getApplication()).updateServerTime(new Date(time));
    }

    @Test
    public void selectedDaySpansItsLocalCalendarDay() {
        TimeZone before = TimeZone.getDefault();
        // Both at() and EpgManager read the default zone, so both must see Warsaw. The finally
        // block restores the old zone for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
        try {
            EpgManager m = EpgManager_.getInstance_(RuntimeEnvironment.getApplication());
            // The till value is the last whole second of the day, 23:59:59, not the next midnight.
            long[][] cases = {
                    // selected moment, expected since, expected till
                    {at(2026, 6, 10, 14, 35, 10), at(2026, 6, 10, 0, 0, 0), at(2026, 6, 10, 23, 59, 59)},
                    {at(2026, 6, 10, 23, 59, 59), at(2026, 6, 10, 0, 0, 0), at(2026, 6, 10, 23, 59, 59)},
                    {at(2026, 6, 11, 0, 0, 0), at(2026, 6, 11, 0, 0, 0), at(2026, 6, 11, 23, 59, 59)},
                    {at(2026, 12, 31, 23, 0, 0), at(2026, 12, 31, 0, 0, 0), at(2026, 12, 31, 23, 59, 59)},
                    {at(2027, 1, 1, 0, 30, 0), at(2027, 1, 1, 0, 0, 0), at(2027, 1, 1, 23, 59, 59)},
            };
            for (long[] c : cases) {
                m.setDate(new Date(c[0]));
                assertEquals(new Date(c[1]), new Date(m.getSince()));
                assertEquals(new Date(c[2]), new Date(m.getTill()));
            }
            // clock changes: the spring day lasts 23 hours, the autumn one 25
            m.setDate(new Date(at(2026, 3, 29, 12, 0, 0)));
            // With till at 23:59:59, a 23-hour day gives 82_800_000 − 1000 = 82_799_000 ms, and a
            // 25-hour day gives 89_999_000.
            assertEquals(23 * 3600_000L - 1000, m.getTill() - m.getSince());
            m.setDate(new Date(at(2026, 10, 25, 12, 0, 0)));
            assertEquals(25 * 3600_000L - 1000, m.getTill() - m.getSince());

            // choosing the same moment again keeps the loaded programmes; another day drops them
            m.epgs.put(1, new Epg());
            m.setDate(new Date(at(2026, 10, 25, 12, 0, 0)));
            assertTrue(m.epgs.containsKey(1));
            m.setDate(new Date(at(2026, 10, 26, 0, 0, 0)));
            assertFalse(m.epgs.containsKey(1));
        } finally {
            TimeZone.setDefault(before);
        }
    }

    /**
     * Must implement DatesFragment.DateSwitcher so a click on a day reaches setDate; chosen
     * records each date in order.
     */
    public static class Host extends FragmentActivity implements DatesFragment.DateSwitcher {
        final List<Date> chosen = new ArrayList<>();

        @Override
        public void setDate(Date day) {
            chosen.add(day);
        }
    }

    @Test
    public void datesStripAroundNewYear() {
        // One minute before midnight, so "today" is still 31 December while the strip crosses into
        // 2027.
        setClock(at(2026, 12, 31, 23, 59, 0));
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        DatesFragment dates = DatesFragment_.builder().build();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, dates).commitNow();
        RecyclerView strip = (RecyclerView) dates.getView();
        RecyclerView.Adapter adapter = strip.getAdapter();
        // 22 = 7 days back + today + 14 ahead.
        assertEquals(22, adapter.getItemCount());
        List<DatesFragment.CategoryViewHolder> days = new ArrayList<>();
        for (int i = 0; i < 22; i++) {
            // Holders are created and bound directly through the adapter, with no layout pass, so
            // later changes only show after rebinding by hand.
            DatesFragment.CategoryViewHolder h = (DatesFragment.CategoryViewHolder) adapter.createViewHolder(strip, adapter.getItemViewType(i));
            adapter.bindViewHolder(h, i);
            days.add(h);
            // a week back to two weeks ahead, each at local midnight
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(at(2026, 12, 31, 0, 0, 0));
            // Example: i = 0 gives 24 December 2026, i = 7 gives the 31st, and i = 21 gives 14
            // January 2027.
            c.add(Calendar.DAY_OF_YEAR, i - 7);
            assertEquals(c.getTime(), h.getDate());
        }
        // Days other than the three named ones get a weekday and a dd.MM.yy date on two lines.
        assertEquals("czwartek\n24.12.26", days.get(0).getTitle().getText().toString());
        assertEquals("wczoraj", days.get(6).getTitle().getText().toString());
        assertEquals("dziś", days.get(7).getTitle().getText().toString());
        assertEquals("jutro", days.get(8).getTitle().getText().toString());
        assertEquals("sobota\n02.01.27", days.get(9).getTitle().getText().toString());
        assertEquals("czwartek\n14.01.27", days.get(21).getTitle().getText().toString());
        assertTrue(days.get(7).getTitle().isSelected());

        // a moment on New Year's Day selects "jutro", whatever its time; one past the strip selects nothing
        dates.setCurrentDate(new Date(at(2027, 1, 1, 15, 0, 0)));
        // setCurrentDate does not change holders already bound, so both are bound again to read
        // the new selection.
        adapter.bindViewHolder(days.get(7), 7);
        adapter.bindViewHolder(days.get(8), 8);
        assertFalse(days.get(7).getTitle().isSelected());
        assertTrue(days.get(8).getTitle().isSelected());
        // 15 January is one day past the last entry (14 January), so no day is selected.
        dates.setCurrentDate(new Date(at(2027, 1, 15, 0, 0, 0)));
        for (int i = 0; i < 22; i++) {
            adapter.bindViewHolder(days.get(i), i);
            assertFalse(days.get(i).getTitle().isSelected());
        }

        days.get(8).getTitle().performClick();
        // The click sends the day's local midnight, not the clock time.
        assertEquals(new Date(at(2027, 1, 1, 0, 0, 0)), host.chosen.get(0));
    }

    private List<Integer> ids(Epg channel) {
        List<Integer> out = new ArrayList<>();
        for (EpgProgram p : channel.getEpgProgrammes()) out.add(p.getId());
        return out;
    }

    private List<Integer> airings(int channelId, long from, long to) {
        List<Integer> out = new ArrayList<>();
        synchronized (server.state()) {
            for (State.Prog p : server.state().airings(server.state().channels.get(channelId), from, to)) out.add(p.id());
        }
        return out;
    }

    @Test
    public void currentProgrammesRunFromNowToTheEndOfTheDay() {
        // Seeing AddDeviceFragment_ is taken as the end of sign-in.
        logIn("jan", "haslo123");
        waitFor("signed in", () -> fragment("AddDeviceFragment_") != null);
        CurrentEpgProvider current = CurrentEpgProvider_.getInstance_(activity);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 1);
        // The month gets 1 added because at() takes 1-based months and Calendar gives 0-based
        // ones.
        int y = c.get(Calendar.YEAR), mo = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DAY_OF_MONTH);
        // tomorrow at noon and a minute before its midnight, by the server-corrected clock
        for (long now : new long[] {at(y, mo, d, 12, 2, 0), at(y, mo, d, 23, 59, 0)}) {
            // The end is inclusive, matching EpgManager's 23:59:59 till.
            long end = at(y, mo, d, 23, 59, 59);
            // the app's other loads (after signing in) set its clock back to the server's: ask until this answer is for now
            waitFor("current programmes", () -> {
                if (current.isLoading()) return false;
                if (current.countAllChannels() == 6 && airings(1, now, end).equals(ids(current.getChannelById(1)))) return true;
                setClock(now);
                current.reload();
                return false;
            });
            for (int ch = 1; ch <= 6; ch++) {
                assertEquals(airings(ch, now, end), ids(current.getChannelById(ch)));
                // An airing window of [now, now] holds the programme running at that moment; its
                // first entry must be the provider's current programme.
                assertEquals((int) airings(ch, now, now).get(0), current.getChannelCurrentProgram(ch).getId());
            }
        }
    }
}
