/*
 * Robolectric tests of push notifications, deep links, set-top-box recording, the two device lists
 * and the contact form, run against AppTestBase's server state. Interaction mostly goes through
 * press: it finds a view by its exact text, scrolls a ListView to the end if needed, climbs to a
 * clickable ancestor, then clicks and idles. Results are awaited with waitFor and checked both on
 * screen and in server.state() under its lock. Pushes start the app's messaging service directly
 * with an Intent of string extras. Recordings and devices are planted and read on account 101 and
 * its first set-top box.
 */
package pl.prilatro.obvolor.portal;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.State;
import pl.prilatro.obvolor.portal.activities.MainActivity_;
import pl.prilatro.obvolor.portal.managers.RecordingsManager;
import pl.prilatro.obvolor.portal.managers.RecordingsManager_;
import pl.prilatro.obvolor.portal.utils.VectraFirebaseMessagingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications, deep link, set-top-box recording, my devices, contact form. */
public class MiscJobsTest extends AppTestBase {

    /**
     * The first address is refused with a toast and the form stays open. After the address is
     * corrected, the form closes and the server stores the message.
     */
    @Test
    public void contactForm() {
        home();
        press(fragment("NavigationFragment_").getView(), "Ustawienia");
        press(fragment("SettingsFragment_").getView(), "Formularz kontaktowy");
        waitFor("contact form", () -> fragment("ContactFormFragment_") != null);
        assertTrue("the form is drawn over the settings", seenOnTop(fragment("ContactFormFragment_")));
        View form = fragment("ContactFormFragment_").getView();
        ((EditText) form.findViewById(R.id.email)).setText("jan.kowalski@example");
        ((EditText) form.findViewById(R.id.topic)).setText("Brak obrazu");
        ((EditText) form.findViewById(R.id.content)).setText("Kanał Dwójka zacina się wieczorem.");
        form.findViewById(R.id.send).performClick();
        waitFor("e-mail refused", () -> "Nieprawidłowy adres email".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) form.findViewById(R.id.email)).setText("jan.kowalski@example.com");
        form.findViewById(R.id.send).performClick();
        waitFor("form closed", () -> fragment("ContactFormFragment_") == null);
        assertEquals("Dziękujemy za przesłane zgłoszenie", ShadowToast.getTextOfLatestToast());
        // Exactly one message is stored, carrying the login, the fields as typed, and the
        // account's subscriber id 101.
        synchronized (server.state()) {
            assertEquals(1, server.state().contactMessages.size());
            JsonObject m = server.state().contactMessages.get(0);
            assertEquals("jan", m.get("senderLogin").getAsString());
            assertEquals("jan.kowalski@example.com", m.get("senderEmail").getAsString());
            assertEquals("Brak obrazu", m.get("title").getAsString());
            assertEquals("Kanał Dwójka zacina się wieczorem.", m.get("content").getAsString());
            assertEquals(101, m.get("subscriberId").getAsInt());
        }
    }

    @Test
    public void pushNotifications() {
        home();
        // The shadow of this manager counts and lists the notifications posted during the test.
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // a reminder: title, text and the programme's picture from the server, nothing to open
        push("notification.title", "Przypomnienie: Panorama", "notification.body", "Za 5 minut w Dwójce",
                "notification.icon", server.baseUrl() + "img/live/2/logo.png");
        waitFor("reminder notification", () -> shadowOf(nm).size() == 1);
        Notification reminder = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Przypomnienie: Panorama", reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Za 5 minut w Dwójce", reminder.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(reminder.getLargeIcon());
        // A push without a click action gets no content intent, so tapping it opens nothing.
        assertNull(reminder.contentIntent);
        synchronized (server.state()) {
            // The large icon was fetched from the URL in the push, as the server's request log
            // shows.
            assertTrue(server.state().requestLog.contains("GET /img/live/2/logo.png"));
        }

        // a link: tapping the notification opens the app on the linked channel
        push("notification.title", "Nowość w ofercie", "notification.body", "Zobacz Info 24", "notification.click_action", "vectra://channel?id=3");
        waitFor("link notification", () -> shadowOf(nm).size() == 2);
        // The order of getAllNotifications is not relied on; the link is whichever notification
        // has a content intent.
        Notification link = shadowOf(nm).getAllNotifications().get(0).contentIntent != null
                ? shadowOf(nm).getAllNotifications().get(0) : shadowOf(nm).getAllNotifications().get(1);
        assertEquals("Nowość w ofercie", link.extras.getString(Notification.EXTRA_TITLE));
        Intent target = shadowOf(link.contentIntent).getSavedIntent();
        assertEquals(MainActivity_.class.getName(), target.getComponent().getClassName());
        // Hands the saved intent to the running activity, as tapping the notification would.
        controller.newIntent(target);
        waitFor("channel 3", () -> fragment("VideoFragment_") != null);
        assertEquals(3, fragment("VideoFragment_").getArguments().getSerializable("productId"));
        // Exactly one live session must exist, for channel 3.
        waitFor("channel 3 on air", () -> liveSessions().equals(Arrays.asList(3)));

        // a recording scheduled on the box itself: the app reloads its recordings, no notification
        int programme;
        synchronized (server.state()) {
            long tomorrow = System.currentTimeMillis() + 86_400_000L;
            // Now plus 24 hours, passed as both ends of the range, picks the programme airing on
            // channel 1 at that moment; its id is used.
            programme = server.state().airings(server.state().channels.get(1), tomorrow, tomorrow).get(0).id();
            State.Recording rec = new State.Recording();
            rec.id = 9001;
            rec.programmeId = programme;
            // Placed straight into the server state, so the app cannot know about it until the
            // push below makes it reload.
            server.state().accounts.get(101).stbs.get(0).recordings.put(rec.id, rec);
        }
        RecordingsManager recordings = RecordingsManager_.getInstance_(activity);
        assertEquals(RecordingsManager.RecordingState.NotFound, recordings.getRecordingState(programme));
        push("type", "STB_RECORDING");
        // A push with only a type field makes the app reload its recordings, and the planted one
        // now reads as Pending.
        waitFor("recordings reloaded", () -> recordings.getRecordingState(programme) == RecordingsManager.RecordingState.Pending);
        // Still two notifications: the recording push posts none.
        assertEquals(2, shadowOf(nm).size());
    }

    @Test
    public void deepLink() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity_.class).putExtra("param_url", "vectra://channel?id=2");
        // A fresh activity built with the link in param_url, so it starts on the login screen and
        // holds the link until sign-in.
        controller = Robolectric.buildActivity(MainActivity_.class, intent).setup();
        activity = controller.get();
        // kept while the user signs in, followed once home is shown
        waitFor("login screen", () -> fragment("LoginFragment_") != null && fragment("LoginFragment_").getView() != null);
        View login = fragment("LoginFragment_").getView();
        ((EditText) login.findViewById(R.id.login)).setText("jan");
        ((EditText) login.findViewById(R.id.password)).setText("haslo123");
        login.findViewById(R.id.loginButton).performClick();
        nameDevice();
        waitFor("channel 2", () -> fragment("VideoFragment_") != null);
        assertEquals(2, fragment("VideoFragment_").getArguments().getSerializable("productId"));
        waitFor("channel 2 on air", () -> liveSessions().equals(Arrays.asList(2)));

        // a link to a screen the app doesn't have is ignored
        controller.newIntent(new Intent(activity, MainActivity_.class).putExtra("param_url", "vectra://film?id=7"));
        // An unknown link target changes nothing: the same channel stays open and no new session
        // starts.
        idle();
        assertEquals(2, fragment("VideoFragment_").getArguments().getSerializable("productId"));
        assertEquals(Arrays.asList(2), liveSessions());
    }

    /** The channels the stand-in streams to this account (its live video sessions). */
    private List<Integer> liveSessions() {
        List<Integer> out = new ArrayList<>();
        synchronized (server.state()) {
            // Only sessions of type "LIVE" count; the result is a list, so comparing it with a
            // one-element list also rules out duplicate sessions.
            for (State.VideoSession v : server.state().videoSessions.values()) if ("LIVE".equals(v.type)) out.add(v.productId);
        }
        return out;
    }

    @Test
    public void setTopBoxRecording() {
        home();
        press(fragment("NavigationFragment_").getView(), "Program TV");
        waitFor("EPG", () -> fragment("EpgFragmentPhone_") != null && findIn(fragment("EpgFragmentPhone_").getView(), "jutro") != null);
        press(fragment("EpgFragmentPhone_").getView(), "jutro");
        // a programme of Jedynka HD tomorrow
        List<String> titles = new ArrayList<>();
        synchronized (server.state()) {
            // Midnight at the start of tomorrow in the server's zone, up to 23:59:59. A programme
            // that began before midnight is dropped, so titles.get(0) is tomorrow's first
            // programme.
            LocalDate tomorrow = LocalDate.now(server.state().zone).plusDays(1);
            long from = tomorrow.atStartOfDay(server.state().zone).toInstant().toEpochMilli();
            for (State.Prog p : server.state().airings(server.state().channels.get(1), from, from + 86_399_000L)) {
                if (p.since >= from) titles.add(p.slot.title);
            }
        }
        waitFor("tomorrow's programmes", () -> findIn(fragment("EpgFragmentPhone_").getView(), titles.get(0)) != null);
        press(fragment("EpgFragmentPhone_").getView(), titles.get(0));
        waitFor("programme details", () -> fragment("ProgramDetailsFragment_") != null
                && fragment("ProgramDetailsFragment_").getView().findViewById(R.id.record).getVisibility() == View.VISIBLE);
        View record = fragment("ProgramDetailsFragment_").getView().findViewById(R.id.record);
        // The inactive icon shows the programme starts with no recording.
        assertEquals(R.drawable.ic_rec_inactive_36, icon(record));

        // a wrong recorder PIN: nothing is scheduled
        record.performClick();
        enterPin("1111");
        // After a wrong recorder PIN the spinner goes away, the icon stays inactive and no
        // recording is stored.
        waitFor("refused", () -> record.findViewById(R.id.recording_button_loading).getVisibility() != View.VISIBLE);
        assertEquals(R.drawable.ic_rec_inactive_36, icon(record));
        assertEquals(0, boxRecordings().size());

        record.performClick();
        enterPin("4321");
        // The right PIN schedules the recording: the pending icon shows and the box holds one
        // recording.
        waitFor("scheduled", () -> icon(record) == R.drawable.ic_rec_pending_36);
        assertEquals(1, boxRecordings().size());
        // the box takes the schedule and the server tells the app
        synchronized (server.state()) {
            // Clearing pending stands for the box accepting the schedule; the push then makes the
            // app reload and show the active icon.
            boxRecordings().get(0).pending = false;
        }
        push("type", "STB_RECORDING");
        waitFor("recorded", () -> icon(record) == R.drawable.ic_rec_active_36);

        // Tapping an active recording and confirming with the PIN deletes it from the box.
        record.performClick();
        enterPin("4321");
        waitFor("deleted", () -> icon(record) == R.drawable.ic_rec_inactive_36);
        assertEquals(0, boxRecordings().size());
    }

    private List<State.Recording> boxRecordings() {
        synchronized (server.state()) {
            // Copied under the lock so callers can read the list after the lock is released.
            return new ArrayList<>(server.state().accounts.get(101).stbs.get(0).recordings.values());
        }
    }

    private static int icon(View recordingButton) {
        ImageView image = recordingButton.findViewById(R.id.recording_button_image);
        // Compares by the drawable's source resource id, as recorded by its shadow.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** Types the PIN into the recorder PIN dialog and confirms. */
    private void enterPin(String pin) {
        // Unlike the parental PIN screen, the recorder PIN is a MaterialDialog; its title is
        // checked so a different dialog fails fast.
        waitFor("PIN dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Podaj PIN dekodera", d.getTitleView().getText().toString());
        d.getInputEditText().setText(pin);
        d.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Delivers a push the way the push service does: the app's messaging service started with its fields. */
    private void push(String... fields) {
        Intent intent = new Intent(activity, VectraFirebaseMessagingService.class);
        // Fields come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) intent.putExtra(fields[i], fields[i + 1]);
        // Creates the service and starts it once, with flags 0 and start id 1, on the test thread.
        Robolectric.buildService(VectraFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    @Config(qualifiers = "w360dp-h1000dp")
    public void myDevices() {
        home();
        synchronized (server.state()) {
            State.Device tablet = new State.Device();
            tablet.uid = "jan-tablet";
            tablet.name = "Tablet Jana";
            tablet.createdAt = tablet.lastLoggedAt = System.currentTimeMillis();
            // The tablet is added on the server after home loads, so the device list fetches three
            // devices.
            server.state().accounts.get(101).devices.put(tablet.uid, tablet);
        }
        press(fragment("NavigationFragment_").getView(), "Ustawienia");
        press(fragment("SettingsFragment_").getView(), "Twoje urządzenia");
        waitFor("devices", () -> fragment("DevicesFragment_") != null && rows("DevicesFragment_").size() == 3);
        assertEquals(Arrays.asList("Telewizor w salonie", "Telefon Jana", "Tablet Jana"), rows("DevicesFragment_"));

        // the tablet was removed elsewhere meanwhile: the removal fails and the list is reloaded
        synchronized (server.state()) {
            // Removed behind the app's back, so its remove request fails and the list is reloaded
            // with two devices.
            server.state().accounts.get(101).devices.remove("jan-tablet");
        }
        removeRow("DevicesFragment_", "Tablet Jana");
        waitFor("list reloaded", () -> rows("DevicesFragment_").size() == 2);
        // After the reload, the remaining row's placeholder is INVISIBLE, not left showing.
        assertEquals(View.INVISIBLE, row("DevicesFragment_", "Telewizor w salonie").findViewById(R.id.removePlaceholder).getVisibility());

        removeRow("DevicesFragment_", "Telewizor w salonie");
        waitFor("row removed", () -> rows("DevicesFragment_").equals(Arrays.asList("Telefon Jana")));
        synchronized (server.state()) {
            assertEquals(1, server.state().accounts.get(101).devices.size());
            // The second removal succeeds, leaving only the phone on the server.
            assertEquals("Telefon Jana", server.state().accounts.get(101).devices.values().iterator().next().name);
        }
    }

    @Test
    public void assignedDeviceRemovalFailureReloadsList() {
        home();
        press(fragment("NavigationFragment_").getView(), "Kanały");
        String onAir;
        synchronized (server.state()) {
            // The title on air now on channel 4; pressing it tries to play that channel, which
            // hits the device limit screen.
            onAir = server.state().current(server.state().channels.get(4), System.currentTimeMillis()).slot.title;
        }
        waitFor("channels", () -> findIn(activity.getWindow().getDecorView(), onAir) != null);
        press(activity.getWindow().getDecorView(), onAir); // what Sport Extra airs now
        waitFor("device limit", () -> fragment("DeviceLimitFragment_") != null && rows("DeviceLimitFragment_").size() == 1);
        assertEquals(Arrays.asList("Telewizor w salonie"), rows("DeviceLimitFragment_"));

        // meanwhile the channel went from the TV to Jan's tablet: the removal fails, the list is reloaded, no spinner left
        synchronized (server.state()) {
            State.Device tablet = new State.Device();
            tablet.uid = "jan-tablet";
            tablet.name = "Tablet Jana";
            server.state().accounts.get(101).devices.put(tablet.uid, tablet);
            // Channel 4 is now assigned to the tablet, so removing the TV from it fails on the
            // server.
            server.state().accounts.get(101).assigned.put(4, new HashSet<>(Arrays.asList("jan-tablet")));
        }
        removeRow("DeviceLimitFragment_", "Telewizor w salonie");
        waitFor("list reloaded", () -> rows("DeviceLimitFragment_").equals(Arrays.asList("Tablet Jana")));
        // Here the placeholder id differs and is GONE after the reload.
        assertEquals(View.GONE, row("DeviceLimitFragment_", "Tablet Jana").findViewById(R.id.remove_placeholder).getVisibility());
        synchronized (server.state()) {
            assertEquals(new HashSet<>(Arrays.asList("jan-tablet")), server.state().accounts.get(101).assigned.get(4));
        }
    }

    /** Device names in a device list, as shown. */
    private List<String> rows(String fragment) {
        // Only laid-out children are read, and rows without a name view are skipped.
        List<String> out = new ArrayList<>();
        RecyclerView list = findIn(fragment(fragment).getView(), RecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            if (name != null) out.add(name.getText().toString());
        }
        return out;
    }

    private View row(String fragment, String name) {
        RecyclerView list = findIn(fragment(fragment).getView(), RecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.name);
            if (t != null && name.equals(t.getText().toString())) return list.getChildAt(i);
        }
        // The failure message lists the names that are shown, to make the mismatch clear.
        throw new AssertionError("no row " + name + " in " + rows(fragment));
    }

    /** The row's remove button (behind the swipe on the phone list). */
    private void removeRow(String fragment, String name) {
        // Clicks the remove button directly, with no swipe, then idles so the request starts.
        row(fragment, name).findViewById(R.id.remove).performClick();
        idle();
    }

    /** Taps the view showing this text (or its nearest clickable parent), as a finger does. */
    private void press(View root, String text) {
        View v = findIn(root, text);
        // If the text is not found and the screen has a ListView, it scrolls to the last item and
        // searches once more; items in between may still be missed.
        if (v == null && findIn(root, ListView.class) != null) {
            ListView list = findIn(root, ListView.class);
            list.setSelection(list.getCount() - 1);
            idle();
            v = findIn(root, text);
        }
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + visibleTexts(root));
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private static <T extends View> T findIn(View v, Class<T> type) {
        // Depth-first pre-order: the root itself is checked first, then the children in order, and
        // the first match wins.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = findIn(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View findIn(View v, String text) {
        // Matches only the exact full text, so a label with trailing text such as "Jedynka HD: "
        // needs its colon and space.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findIn(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
