/*
 * Checks that PlayerConfigurationManager turns each kind of server refusal into the message and
 * error kind the video screen uses, and that ErrorManager maps ApiException types to texts. Server
 * state is seeded under the lock with two LIVE sessions for the test account on other devices,
 * which hits its limit on simultaneous streams. The sessions are then cleared to show that an
 * allowed channel loads with no error.
 */
package pl.prilatro.obvolor.portal;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import apistub.State;
import pl.prilatro.obvolor.portal.managers.ErrorManager;
import pl.prilatro.obvolor.portal.managers.ErrorManager_;
import pl.prilatro.obvolor.portal.managers.PlayerConfigurationManager;
import pl.prilatro.obvolor.portal.managers.PlayerConfigurationManager.ErrorType;
import pl.prilatro.obvolor.portal.managers.PlayerConfigurationManager_;
import pl.prilatro.obvolor.portal.network.ApiException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlayerRulesTest extends AppTestBase {

    /** Each refusal of the stand-in's player configuration gives the message the video screen shows, and its error kind. */
    @Test
    public void playerConfigurationErrorsToMessages() {
        home();
        PlayerConfigurationManager conf = PlayerConfigurationManager_.getInstance_(activity);
        State.Prog future;
        synchronized (server.state()) {
            State.Channel ch = server.state().channels.get(2);
            // A programme airing a day ahead, so loading it as catch-up is refused as unavailable.
            future = server.state().airings(ch, System.currentTimeMillis() + 86_400_000L, System.currentTimeMillis() + 86_400_000L).get(0);
            // two streams of jan's elsewhere: his limit
            for (String uid : new String[] {"tv-salon-01", "elsewhere"}) {
                State.VideoSession v = new State.VideoSession();
                v.id = uid;
                v.accountId = server.state().account("jan").id;
                v.deviceUid = uid;
                v.type = "LIVE";
                v.productId = 3;
                // The sessions run until a minute from now, so they stay open for the whole test.
                v.till = System.currentTimeMillis() + 60_000;
                server.state().videoSessions.put(v.id, v);
            }
        }
        // LinkedHashMap keeps the cases in order. Each value is getError(), a space, then
        // getError(id), the error kind for that id, such as DeviceLimit.
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("LIVE 6", "Kanał nie należy do Twojego pakietu None");
        expected.put("LIVE 5", "Treść zablokowana przez kontrolę rodzicielską ParentalControl");
        expected.put("LIVE 4", "Przekroczono limit urządzeń DeviceLimit");
        expected.put("LIVE 1", "Przekroczono limit jednoczesnych odtworzeń None");
        expected.put("CATCHUP " + future.id(), "Ten program jest niedostępny None");
        for (Map.Entry<String, String> c : expected.entrySet()) {
            // "LIVE 6" yields channel 6; a "CATCHUP" key yields the programme id.
            int id = Integer.parseInt(c.getKey().split(" ")[1]);
            if (c.getKey().startsWith("LIVE")) conf.loadForLive(id, "t");
            else conf.loadForCatchup(id, "t");
            waitFor(c.getKey(), () -> !conf.isLoading(id));
            assertFalse(conf.has(id));
            assertEquals(c.getKey(), c.getValue(), conf.getError() + " " + conf.getError(id));
        }

        synchronized (server.state()) {
            // Removing the seeded sessions lifts the simultaneous-stream limit, so channel 2 loads
            // with no error.
            server.state().videoSessions.clear();
        }
        conf.loadForLive(2, "t");
        waitFor("channel 2", () -> !conf.isLoading(2));
        assertTrue(conf.has(2) && !conf.hasError());

        ErrorManager errors = ErrorManager_.getInstance_(activity);
        // The two-argument form takes a fallback text. The expected list shows the fallback used
        // for "item.not.paid" but not for "backoffice.unavailable" or network errors.
        List<String> texts = Arrays.asList(
                errors.getErrorText(new ApiException(ApiException.Type.Server, "backoffice.unavailable"), "domyślny"),
                errors.getErrorText(new ApiException(ApiException.Type.Server, "item.not.paid"), "domyślny"),
                errors.getErrorText(new ApiException(ApiException.Type.Network, "x"), "domyślny"),
                errors.getErrorText(new ApiException(ApiException.Type.NoNetwork, "x")),
                errors.getErrorText(new ApiException(ApiException.Type.Unauthorized, "x")),
                errors.getErrorText(new ApiException(ApiException.Type.NotFound, "x")));
        assertEquals(Arrays.asList("Serwer jest niedostępny", "domyślny", "Błąd sieci", "Brak połączenia z siecią",
                "Sesja wygasła, zaloguj się ponownie", "Wystąpił nieznany błąd"), texts);
    }
}
