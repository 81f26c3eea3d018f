package pl.prilatro.obvolor.portal;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import apistub.State;
import pl.prilatro.obvolor.portal.managers.HttpSessionKeeper;
import pl.prilatro.obvolor.portal.managers.HttpSessionKeeper_;
import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.managers.ReminderManager;
import pl.prilatro.obvolor.portal.managers.ReminderManager_;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AccountJobsTest extends AppTestBase {

    private void typeAndTap(String fragment, int field, String text, int button) {
        View screen = fragment(fragment).getView();
        ((EditText) screen.findViewById(field)).setText(text);
        screen.findViewById(button).performClick();
        idle();
    }

    /** The row of a list whose texts include the given one. */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleTexts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void splashTakesReturningUserPastLogin() {
        String token = returningUser(101);
        startApp();
        idle();
        assertNotNull("splash first", fragment("SplashFragment_"));
        waitForHomeAfterSplash();
        assertNull(fragment("LoginFragment_"));
        assertNull(fragment("SplashFragment_"));
        assertEquals(1, requests("GET /info"));
        assertEquals(1, requests("PUT /subscriber/httpsession"));
        assertTrue(requests("GET /subscriber/detail") > 0);
        // the subscriber detail is stored (its phone number)
        assertEquals("48600100200", LoginManager_.getInstance_(activity).getPhoneNumber());
        synchronized (server.state()) {
            assertTrue(server.state().sessions.get(token).lastPing > 0);
        }
    }

    @Test
    public void logInChecksFieldsAndPassword() {
        startApp();
        waitFor("login screen", () -> fragment("LoginFragment_") != null);
        View screen = fragment("LoginFragment_").getView();
        EditText login = screen.findViewById(R.id.login), password = screen.findViewById(R.id.password);
        // empty fields: both are marked, nothing is sent
        screen.findViewById(R.id.loginButton).performClick();
        idle();
        assertEquals("Należy podać login", login.getError().toString());
        assertEquals("Należy podać hasło", password.getError().toString());
        assertEquals(0, requests("POST /subscriber/login"));
        // wrong password: the server's refusal in a dialog
        login.setText(" jan ");
        password.setText("zle");
        screen.findViewById(R.id.loginButton).performClick();
        waitFor("error dialog", () -> dialogText() != null);
        assertEquals("Nieprawidłowy login lub hasło", dialogText());
        assertNull(login.getError());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertNotNull(fragment("LoginFragment_"));
        // right password: signed in, on to naming this device
        password.setText("haslo123");
        screen.findViewById(R.id.loginButton).performClick();
        waitFor("device name screen", () -> fragment("AddDeviceFragment_") != null);
        assertEquals("jan", LoginManager_.getInstance_(activity).getSavedLogin());
        synchronized (server.state()) {
            assertEquals(1, server.state().sessions.size());
            assertEquals(101, server.state().sessions.values().iterator().next().accountId);
        }
    }

    @Test
    public void acceptAgreements() {
        logIn("ola", "haslo789");
        waitFor("agreements", () -> fragment("AgreementsFragment_") != null);
        View screen = fragment("AgreementsFragment_").getView();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getChildCount());
        // nothing ticked: the obligatory ones are refused
        screen.findViewById(R.id.accept_button).performClick();
        waitFor("refusal", () -> "Zaakceptuj wymagane zgody, aby korzystać z serwisu".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server.state()) {
            assertTrue(server.state().accounts.get(103).agreements.isEmpty());
        }
        row(list, "Akceptuję regulamin świadczenia usługi telewizji internetowej.").findViewById(R.id.checkbox).performClick();
        row(list, "Zgadzam się na przetwarzanie moich danych osobowych w celu świadczenia usługi.").findViewById(R.id.checkbox).performClick();
        screen.findViewById(R.id.accept_button).performClick();
        waitFor("device name screen", () -> fragment("AddDeviceFragment_") != null);
        Map<Integer, Boolean> expected = new HashMap<>();
        expected.put(1, true);
        expected.put(2, true);
        expected.put(3, false);
        synchronized (server.state()) {
            assertEquals(expected, server.state().accounts.get(103).agreements);
        }
    }

    @Test
    public void nameThisDevice() {
        logIn("jan", "haslo123");
        waitFor("device name screen", () -> fragment("AddDeviceFragment_") != null);
        assertTrue(visibleTexts(fragment("AddDeviceFragment_").getView()).contains("Nazwij to urządzenie"));
        typeAndTap("AddDeviceFragment_", R.id.name, "  ", R.id.add_device);
        assertEquals("Należy podać nazwę urządzenia", ShadowToast.getTextOfLatestToast());
        assertEquals(0, requests("PUT /subscriber/device"));
        typeAndTap("AddDeviceFragment_", R.id.name, "Telefon Jana", R.id.add_device);
        waitFor("home", () -> fragment("TvOnlineFragment_") != null);
        String uid = AndroidUtils.getDeviceId(activity);
        synchronized (server.state()) {
            assertEquals("Telefon Jana", server.state().accounts.get(101).devices.get(uid).name);
            assertEquals(2, server.state().accounts.get(101).devices.size());
        }
    }

    @Test
    public void deviceLimitAtLoginReplacesADevice() {
        logIn("ewa", "haslo456");
        waitFor("device name screen", () -> fragment("AddDeviceFragment_") != null);
        typeAndTap("AddDeviceFragment_", R.id.name, "Nowy telefon", R.id.add_device);
        waitFor("device limit", () -> fragment("DeviceLoginLimitFragment_") != null
                && ((RecyclerView) fragment("DeviceLoginLimitFragment_").getView().findViewById(R.id.recycler)).getChildCount() == 3);
        RecyclerView list = fragment("DeviceLoginLimitFragment_").getView().findViewById(R.id.recycler);
        assertEquals("Osiągnięto limit 2 urządzeń. Usuń jedno z nich, aby korzystać z usługi na tym urządzeniu.",
                visibleTexts(list.getChildAt(0)).get(0));
        assertNotNull(row(list, "Telefon Ewy"));
        row(list, "Tablet w kuchni").findViewById(R.id.remove).performClick();
        waitFor("home", () -> fragment("TvOnlineFragment_") != null);
        synchronized (server.state()) {
            Map<String, State.Device> devices = server.state().accounts.get(102).devices;
            assertEquals(Arrays.asList("ewa-phone-01", AndroidUtils.getDeviceId(activity)), new ArrayList<>(devices.keySet()));
            assertEquals("Nowy telefon", devices.get(AndroidUtils.getDeviceId(activity)).name);
        }
    }

    @Test
    public void logOut() {
        String token = returningUser(101);
        int programme;
        synchronized (server.state()) {
            State.Reminder reminder = new State.Reminder();
            reminder.id = 1;
            reminder.programmeId = programme = server.state().airings(server.state().channels.get(2),
                    System.currentTimeMillis() + 86_400_000L, System.currentTimeMillis() + 86_400_000L).get(0).id();
            server.state().accounts.get(101).reminders.put(reminder.id, reminder);
        }
        startApp();
        waitForHomeAfterSplash();
        ReminderManager reminders = ReminderManager_.getInstance_(activity);
        reminders.reload();
        waitFor("reminder loaded", () -> reminders.hasReminderForProgram(programme));
        activity.findViewById(R.id.logout).performClick();
        waitFor("login screen", () -> fragment("LoginFragment_") != null);
        assertFalse(LoginManager_.getInstance_(activity).isLoggedIn());
        // the account's reminders leave with it
        assertFalse(reminders.hasReminderForProgram(programme));
        assertEquals(View.GONE, activity.findViewById(R.id.logout_frame).getVisibility());
        synchronized (server.state()) {
            assertFalse(server.state().sessions.containsKey(token));
        }
    }

    /** Whether the app has the stand-in's answer to the last ping: its next one is due at half of the session's 600 s. */
    private boolean pingAnswered(String token) throws Exception {
        Field due = HttpSessionKeeper.class.getDeclaredField("sessionValidTill");
        due.setAccessible(true);
        synchronized (server.state()) {
            return due.getLong(HttpSessionKeeper_.getInstance_(activity)) == server.state().sessions.get(token).lastPing + 300_000;
        }
    }

    @Test
    public void httpSessionPingsRepeatUntilTheSessionEnds() {
        String token = returningUser(101);
        startApp();
        waitForHomeAfterSplash();
        assertEquals(1, requests("PUT /subscriber/httpsession"));
        // the next ping at half of the session's 600 s, then again
        for (int n = 2; n <= 3; n++) {
            ShadowLooper.idleMainLooper(301, TimeUnit.SECONDS);
            int expected = n;
            waitFor("ping " + n + " answered", () -> requests("PUT /subscriber/httpsession") == expected && pingAnswered(token));
        }
        // the session ends on the server: the next ping signs the user out
        synchronized (server.state()) {
            server.state().sessions.remove(token);
        }
        ShadowLooper.idleMainLooper(301, TimeUnit.SECONDS);
        waitFor("login screen", () -> fragment("LoginFragment_") != null);
        assertEquals(4, requests("PUT /subscriber/httpsession"));
    }
}
