/*
 * Singleton that fetches the subscriber's details and shares them. `load` sets `loading`, notifies
 * and starts the fetch in the background; `onSuccess` or `onError` then clear `loading` on the UI
 * thread and post `Changed`. A successful fetch also hands the recording flag to the recordings
 * manager.
 */
package pl.prilatro.obvolor.portal.managers;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.models.SubscriberDetail;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;

@EBean(scope = EBean.Scope.Singleton)
public class SubscriberDetailManager {
    @Bean
    protected EventBus bus;
    @Bean
    protected RestClient client;
    @Bean
    protected ErrorManager errorManager;
    private SubscriberDetail subscriberDetail;
    private boolean loading;
    @Bean
    protected RecordingsManager recordingsManager;

    public boolean isLoading() {
        return loading;
    }

    /**
     * A call made while a fetch is outstanding is ignored, so callers at the same time share one
     * request.
     */
    public void load() {

        if (loading) {
            return;
        }
        loading = true;
        notifyChanged();

        startInBkg();
    }

    @Background
    protected void startInBkg() {
        try {
            SubscriberDetail details = client.getApi().getSubscriberDetail();
            onSuccess(details);
        } catch (ApiException e) {
            onError(e);
        }
    }

    /**
     * Any details loaded earlier stay in place; only `loading` is cleared.
     */
    @UiThread
    protected void onError(ApiException e) {
        loading = false;
        notifyChanged();
    }

    public SubscriberDetail getSubscriberDetail() {
        return subscriberDetail;
    }

    @UiThread
    protected void onSuccess(SubscriberDetail details) {
        // A result that arrives while `loading` is already false is dropped, leaving the stored
        // details unchanged.
        if (!loading) {
            return;
        }
        loading = false;
        this.subscriberDetail = details;
        recordingsManager.updateEnabledState(details.isRecordingEnabled());
        notifyChanged();
    }

    @SupposeUiThread
    protected void notifyChanged() {
        bus.post(new Changed());
    }

    public class Changed {
    }

    public boolean hasDetails() {
        return subscriberDetail != null;
    }
}
