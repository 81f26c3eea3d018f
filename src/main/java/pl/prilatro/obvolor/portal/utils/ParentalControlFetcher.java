/*
 * Asks the API about a programme and, when the request fails as Unauthorized, reports its id to
 * the notifier. checkEpgProgramme hands off to checkEpgProgrammeBkg, which the subclass runs on a
 * background thread. The subclass moves callNotifier back to the UI thread.
 */
package pl.prilatro.obvolor.portal.utils;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;

@EBean
public class ParentalControlFetcher {
    @Bean
    protected RestClient client;

    public void checkEpgProgramme(int epId, final OnParentalProtectedContentNotifier notifier) {
        checkEpgProgrammeBkg(epId, notifier);
    }

    /**
     * A successful call and every ApiException type other than Unauthorized are ignored; only
     * Unauthorized triggers the notifier.
     */
    @Background
    protected void checkEpgProgrammeBkg(int liveId, final OnParentalProtectedContentNotifier notifier) {
        try {
            client.getApi().checkEpgProgramme(liveId);
        } catch (ApiException e) {
            if (e.getType() == ApiException.Type.Unauthorized) {
                callNotifier(liveId, notifier);
            }
        }
    }

    @UiThread
    protected void callNotifier(int liveId, OnParentalProtectedContentNotifier notifier) {
        notifier.onParentalControlRequired(liveId);
    }

    /**
     * Callback that receives the id needing parental-control confirmation.
     */
    public interface OnParentalProtectedContentNotifier {
        void onParentalControlRequired(int liveId);
    }
}
