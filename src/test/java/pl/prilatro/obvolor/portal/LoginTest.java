package pl.prilatro.obvolor.portal;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LoginTest extends AppTestBase {
    @Test
    public void logsInToHome() {
        logIn("jan", "haslo123");
        waitFor("home", () -> fragment("TvOnlineFragment_") != null);
        System.out.println("HOME: " + visibleTexts(activity.getWindow().getDecorView()));
        synchronized (server.state()) {
            assertEquals(1, server.state().sessions.size());
        }
    }
}
