/*
 * Base for the Robolectric tests. Before each test it clears static singletons, starts
 * ApiStubServer and points the RestClient_ singleton at it; after each test it tears the activity
 * down and stops the server. Subclasses call startApp, logIn or home first, then drive the screens
 * with waitFor, menu, tap and find, and check server.state() while holding its lock. Helpers that
 * read activity only work after startApp has set it. Background work runs on real threads while
 * the main looper is paused, so checks go through waitFor rather than single idle calls.
 */
package pl.prilatro.obvolor.portal;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import apistub.ApiStubServer;
import apistub.State;
import pl.prilatro.obvolor.portal.activities.MainActivity_;
import pl.prilatro.obvolor.portal.managers.PreferencesManager_;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the API stand-in in-process and the app as the manifest does (App_, MainActivity_), with the
 * app's apiUrl setting pointed at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * A new server for each test; tests read and change its state only inside synchronized
     * (server.state()), the lock the helpers here also take.
     */
    protected ApiStubServer server;
    /**
     * Both stay null until startApp, and stopServer skips the activity teardown while controller
     * is null.
     */
    protected ActivityController<MainActivity_> controller;
    protected MainActivity_ activity;

    @Before
    public void startServer() throws Exception {
        // Cleared first so that getInstance_ below builds a fresh client for this test instead of
        // returning one from an earlier test.
        resetSingletons();
        // Started with port 0, and the address is always read back through baseUrl() rather than
        // assumed.
        server = ApiStubServer.start(0);
        // the same setting the app's debug dialog writes
        RestClient_.getInstance_(RuntimeEnvironment.getApplication()).setNewApiUrl(server.baseUrl(), "");
    }

    @After
    public void stopServer() {
        // the activity ends as on a device, so its player and timers stop before the next test
        if (controller != null && !activity.isDestroyed()) {
            try {
                controller.pause().stop().destroy();
                idle();
            } catch (RuntimeException e) {
                // Errors while closing are printed, not thrown, so server.stop() still runs and
                // the test's own result stands.
                System.out.println("while closing the activity: " + e);
            }
        }
        server.stop();
    }

    /** AndroidAnnotations singletons and the default event bus are static: each test starts afresh. */
    private static void resetSingletons() throws Exception {
        // Walks the compiled classes breadth-first; the relative path means the tests must run
        // from the project root, as Maven does.
        File root = new File("target/classes/pl/prilatro/obvolor/portal");
        List<File> todo = new ArrayList<>();
        todo.add(root);
        while (!todo.isEmpty()) {
            File f = todo.remove(0);
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) todo.add(c);
            } else if (f.getName().endsWith("_.class")) {
                // Turns a file path into a class name, for example
                // target/classes/pl/prilatro/obvolor/portal/network/RestClient_.class loses the
                // prefix and its 6-character ".class" suffix and becomes
                // pl.prilatro.obvolor.portal.network.RestClient_. Class.forName also initialises
                // the class.
                String name = f.getPath().substring("target/classes/".length(), f.getPath().length() - 6).replace('/', '.');
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    // Only a static field named instance_ is nulled; every other static field of
                    // those classes keeps its value.
                    if (field.getName().equals("instance_") && Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        }
        // EventBus.getDefault() builds the default bus lazily, so nulling this field gives the
        // next test a bus with no subscribers left from earlier activities.
        Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    protected MainActivity_ startApp() {
        // setup() takes the activity through create, start, resume and visible, so its first
        // fragment transactions are already queued on the main looper.
        controller = Robolectric.buildActivity(MainActivity_.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Starts the app and signs in through the login screen, as a user does. */
    protected void logIn(String login, String password) {
        // Does not wait for the sign-in result; callers follow with waitFor or nameDevice.
        startApp();
        // Both parts are needed: the fragment is found as soon as it is added, before its view
        // exists.
        waitFor("login screen", () -> fragment("LoginFragment_") != null && fragment("LoginFragment_").getView() != null);
        View screen = fragment("LoginFragment_").getView();
        ((EditText) screen.findViewById(R.id.login)).setText(login);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.loginButton).performClick();
    }

    /** Runs the main looper until the condition holds (background calls to the stand-in take real time). */
    protected void waitFor(String what, Callable<Boolean> condition) {
        // The deadline is 30 s of wall-clock time, because replies from the server's threads take
        // real time. Each round runs the main-looper tasks already due, checks, then sleeps 20 ms
        // without moving the looper clock.
        long end = System.currentTimeMillis() + 30000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // A condition that throws, for example on a view that is not there yet, ends the wait
            // at once, so conditions guard their own nulls with &&.
            throw new AssertionError(what, e);
        }
        // The timeout message lists the window's visible texts, so a failure shows what screen the
        // app stopped on.
        fail("timed out waiting for " + what + "; screen shows: " + visibleTexts(activity.getWindow().getDecorView()));
    }

    protected void idle() {
        // Runs only the tasks due at the current looper time; it never moves the clock, so delayed
        // posts need ShadowLooper.idleMainLooper or idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks only among the activity's top-level fragments and matches the simple class name
     * exactly, so generated names ending in "_" must be given. It returns null when nothing
     * matches; shown() searches nested fragments.
     */
    protected Fragment fragment(String className) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getClass().getSimpleName().equals(className) && f.isAdded()) return f;
        }
        return null;
    }

    /** The texts a user sees on the screen, in layout order. */
    public static List<String> visibleTexts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that is INVISIBLE or GONE drops its whole subtree, whatever its children's own
        // flags.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Every TextView subclass counts, buttons and edit fields included; empty texts are
            // left out. Children are visited depth-first in index order.
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    // ---- added by the account tests ----

    /** A user who signed in on this device before: a live session in the stand-in, its token stored. */
    protected String returningUser(int accountId) {
        // Uses the same device id the app reports, so the session and device entries match what
        // the app sends with its token.
        String uid = AndroidUtils.getDeviceId(RuntimeEnvironment.getApplication());
        State.Session s = new State.Session();
        s.token = "tok" + accountId;
        s.accountId = accountId;
        s.deviceUid = uid;
        State.Device d = new State.Device();
        d.uid = uid;
        d.name = "Mój telefon";
        // accountId must already be in the server's accounts, otherwise get() returns null here.
        synchronized (server.state()) {
            server.state().sessions.put(s.token, s);
            server.state().accounts.get(accountId).devices.put(uid, d);
        }
        // Storing the token in preferences makes the app start as signed in instead of showing the
        // login screen.
        new PreferencesManager_(RuntimeEnvironment.getApplication()).token().put(s.token);
        // the client was built (in startServer) before the token was stored, as a restart would load it
        RestClient_.getInstance_(RuntimeEnvironment.getApplication()).setAuthToken(s.token);
        return s.token;
    }

    protected int requests(String line) {
        synchronized (server.state()) {
            int n = 0;
            // Counts only exact matches of the whole logged line; an unknown line gives 0.
            for (String r : server.state().requestLog) if (r.equals(line)) n++;
            return n;
        }
    }

    /** Waits, moving the clock (the splash stays 1.5 s), until home shows. */
    protected void waitForHomeAfterSplash() {
        waitFor("home", () -> {
            // Each round moves the looper clock 500 ms, so the 1.5 s splash ends after about three
            // rounds instead of waiting in real time.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return fragment("TvOnlineFragment_") != null;
        });
    }

    /** The text of the dialog showing, or null. */
    protected String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives null both when no dialog was ever shown and when the latest one has been closed; a
        // showing dialog must be a MaterialDialog.
        return d != null && d.isShowing() ? ((MaterialDialog) d).getContentView().getText().toString() : null;
    }

    // ---- moved from HomeJobsTest: reaching home and tapping through screens ----

    /** Signs in as jan and names this device, as a first-time user does, up to the home screen. */
    protected void home() {
        logIn("jan", "haslo123");
        nameDevice();
    }

    /** Names this device on the screen that follows a first sign-in, up to the home screen. */
    protected void nameDevice() {
        // Same pattern as logIn: waits for the fragment's view, not just the fragment.
        waitFor("device naming", () -> fragment("AddDeviceFragment_") != null && fragment("AddDeviceFragment_").getView() != null);
        View screen = fragment("AddDeviceFragment_").getView();
        ((EditText) screen.findViewById(R.id.name)).setText("Telefon Jana");
        screen.findViewById(R.id.add_device).performClick();
        // Either the phone or the tablet home fragment counts as reaching home.
        waitFor("home", () -> fragment("TvOnlineFragment_") != null || fragment("TvOnlineFragmentTab_") != null);
    }

    /** Opens the drawer and taps its row with this label. */
    protected void menu(String label) {
        ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).openDrawer(Gravity.LEFT, false);
        // The drawer opens without animation (false), and idle() lets its list lay out before any
        // rows are searched.
        idle();
        ListView rows = (ListView) activity.findViewById(R.id.list_view);
        // A ListView has views only for rows on screen, so a missing label triggers at most two
        // scrolls: first to the top, then to the last row. tap() then throws with the visible
        // texts if it is still not found.
        for (int i = 0; i < 2 && find(rows, label) == null; i++) {
            rows.setSelection(i == 0 ? 0 : rows.getCount() - 1);
            idle();
        }
        tap(rows, label);
    }

    /** Taps the view showing this text (or the nearest parent that takes clicks). */
    protected static void tap(View root, String text) {
        // Searches with find, which skips hidden subtrees.
        View v = find(root, text);
        if (v == null) throw new AssertionError("no '" + text + "' in " + visibleTexts(root));
        tap(v);
    }

    protected static void tap(View v) {
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    protected static View find(View v, String text) {
        return find(v, text, false);
    }

    /** The visible view showing this text (or, with prefix, a text starting with it). */
    protected static View find(View v, String text, boolean prefix) {
        // Pre-order and depth-first, so the first match in layout order wins; hidden subtrees are
        // never searched.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && (prefix ? ((TextView) v).getText().toString().startsWith(text) : text.equals(((TextView) v).getText().toString()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text, prefix);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** A fragment anywhere on screen, nested ones included. */
    protected Fragment shown(String className) {
        // Breadth-first through the activity's fragments and each one's child fragments. Fragments
        // that are not added are skipped together with their children, and a match needs a created
        // view.
        List<Fragment> todo = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        while (!todo.isEmpty()) {
            Fragment f = todo.remove(0);
            if (f == null || !f.isAdded()) continue;
            if (f.getClass().getSimpleName().equals(className) && f.getView() != null) return f;
            todo.addAll(f.getChildFragmentManager().getFragments());
        }
        return null;
    }

    /**
     * Whether the view a user sees at the centre of the content area (below the toolbar, the drawer
     * closed) belongs to this fragment.
     */
    protected boolean seenOnTop(Fragment f) {
        // The content area is the parent of detail_container. Its centre point is found in window
        // coordinates, for example a 1080×1584 area at (0,168) gives the point (540, 960).
        View content = (View) activity.findViewById(R.id.detail_container).getParent();
        int[] at = new int[2];
        content.getLocationInWindow(at);
        View v = topAt(content, at[0] + content.getWidth() / 2, at[1] + content.getHeight() / 2);
        while (v != null && v != f.getView()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v != null;
    }

    /** The last-drawn visible view at this point of the window, deepest first. */
    private static View topAt(View v, int x, int y) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The point must lie in the half-open box [left, left+width) × [top, top+height), and
        // hidden views never match.
        if (v.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + v.getWidth() || y >= at[1] + v.getHeight()) return null;
        // Children are tried from the last index down, because later children draw over earlier
        // ones. For a plain View, i starts at -1 and the loop is skipped. With no child hit, the
        // view itself is the answer.
        for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
            View hit = topAt(((ViewGroup) v).getChildAt(i), x, y);
            if (hit != null) return hit;
        }
        return v;
    }

    // ---- added by the misc tests ----

    private static final ExecutorService ASYNC_TASKS = Executors.newCachedThreadPool();

    /**
     * AsyncTasks run on threads of their own: each app start leaves the Facebook SDK waiting for an
     * ad-id service that doesn't exist here, on an AsyncTask pool thread, until the pool is used up.
     */
    @Before
    public void ownAsyncTaskThreads() {
        ShadowPausedAsyncTask.overrideExecutor(ASYNC_TASKS);
    }
}
