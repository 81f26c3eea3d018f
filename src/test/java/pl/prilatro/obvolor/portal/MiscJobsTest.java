package pl.prilatro.obvolor.portal;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apistub.State;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Push notifications, deep link, set-top-box recording, my devices, contact form. */
public class MiscJobsTest extends AppTestBase {

    @Test
    public void contactForm() {
        home("jan", "haslo123");
        tap(fragment("NavigationFragment_").getView(), "Ustawienia");
        tap(fragment("SettingsFragment_").getView(), "Formularz kontaktowy");
        waitFor("contact form", () -> fragment("ContactFormFragment_") != null);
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
    @Config(qualifiers = "w360dp-h1000dp")
    public void myDevices() {
        home("jan", "haslo123");
        synchronized (server.state()) {
            State.Device tablet = new State.Device();
            tablet.uid = "jan-tablet";
            tablet.name = "Tablet Jana";
            tablet.createdAt = tablet.lastLoggedAt = System.currentTimeMillis();
            server.state().accounts.get(101).devices.put(tablet.uid, tablet);
        }
        tap(fragment("NavigationFragment_").getView(), "Ustawienia");
        tap(fragment("SettingsFragment_").getView(), "Twoje urządzenia");
        waitFor("devices", () -> fragment("DevicesFragment_") != null && rows("DevicesFragment_").size() == 3);
        assertEquals(Arrays.asList("Telewizor w salonie", "Telefon Jana", "Tablet Jana"), rows("DevicesFragment_"));

        // the tablet was removed elsewhere meanwhile: the removal fails and the list is reloaded
        synchronized (server.state()) {
            server.state().accounts.get(101).devices.remove("jan-tablet");
        }
        removeRow("DevicesFragment_", "Tablet Jana");
        waitFor("list reloaded", () -> rows("DevicesFragment_").size() == 2);
        assertEquals(View.INVISIBLE, row("DevicesFragment_", "Telewizor w salonie").findViewById(R.id.removePlaceholder).getVisibility());

        removeRow("DevicesFragment_", "Telewizor w salonie");
        waitFor("row removed", () -> rows("DevicesFragment_").equals(Arrays.asList("Telefon Jana")));
        synchronized (server.state()) {
            assertEquals(1, server.state().accounts.get(101).devices.size());
            assertEquals("Telefon Jana", server.state().accounts.get(101).devices.values().iterator().next().name);
        }
    }

    @Test
    public void assignedDeviceRemovalFailureReloadsList() {
        home("jan", "haslo123");
        tap(fragment("NavigationFragment_").getView(), "Kanały");
        String onAir;
        synchronized (server.state()) {
            onAir = server.state().current(server.state().channels.get(4), System.currentTimeMillis()).slot.title;
        }
        waitFor("channels", () -> find(activity.getWindow().getDecorView(), onAir) != null);
        tap(activity.getWindow().getDecorView(), onAir); // what Sport Extra airs now
        waitFor("device limit", () -> fragment("DeviceLimitFragment_") != null && rows("DeviceLimitFragment_").size() == 1);
        assertEquals(Arrays.asList("Telewizor w salonie"), rows("DeviceLimitFragment_"));

        // the TV was unassigned elsewhere meanwhile: the removal fails, the row's spinner goes and the list is reloaded
        synchronized (server.state()) {
            server.state().accounts.get(101).assigned.get(4).remove("tv-salon-01");
        }
        removeRow("DeviceLimitFragment_", "Telewizor w salonie");
        waitFor("list reloaded", () -> rows("DeviceLimitFragment_").isEmpty());
        assertEquals("Osiągnięto limit urządzeń (0). Usuń jedno z nich, aby oglądać na tym urządzeniu.",
                ((TextView) find(fragment("DeviceLimitFragment_").getView(), RecyclerView.class).getChildAt(0)).getText().toString());
    }

    /** Device names in a device list, as shown. */
    private List<String> rows(String fragment) {
        List<String> out = new ArrayList<>();
        RecyclerView list = find(fragment(fragment).getView(), RecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            if (name != null) out.add(name.getText().toString());
        }
        return out;
    }

    private View row(String fragment, String name) {
        RecyclerView list = find(fragment(fragment).getView(), RecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.name);
            if (t != null && name.equals(t.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name + " in " + rows(fragment));
    }

    /** The row's remove button (behind the swipe on the phone list). */
    private void removeRow(String fragment, String name) {
        row(fragment, name).findViewById(R.id.remove).performClick();
        idle();
    }

    /** Logs in through the login screen, names this device and waits for home. */
    private void home(String login, String password) {
        logIn(login, password);
        waitFor("device naming", () -> fragment("AddDeviceFragment_") != null && fragment("AddDeviceFragment_").getView() != null);
        View screen = fragment("AddDeviceFragment_").getView();
        ((EditText) screen.findViewById(R.id.name)).setText("Telefon Jana");
        screen.findViewById(R.id.add_device).performClick();
        waitFor("home", () -> fragment("TvOnlineFragment_") != null);
    }

    /** Taps the view showing this text (or its nearest clickable parent), as a finger does. */
    private void tap(View root, String text) {
        View v = find(root, text);
        if (v == null && find(root, ListView.class) != null) {
            ListView list = find(root, ListView.class);
            list.setSelection(list.getCount() - 1);
            idle();
            v = find(root, text);
        }
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + visibleTexts(root));
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
