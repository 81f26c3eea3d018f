package pl.prilatro.obvolor.portal;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;

public class StartTest extends AppTestBase {
    @Test
    public void splashLeadsToLogin() {
        startApp();
        waitFor("login screen", () -> fragment("LoginFragment_") != null);
        System.out.println(visibleTexts(activity.getWindow().getDecorView()));
    }
}
