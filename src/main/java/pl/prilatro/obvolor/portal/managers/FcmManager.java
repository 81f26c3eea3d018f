/*
 * Fetches the subscriber's details and subscribes the device to the Firebase Cloud Messaging
 * topics they list. The topics are stored in preferences so clear can later unsubscribe from them.
 * load sets loading, posts Changed and starts the background fetch. The UI-thread callbacks clear
 * loading and post Changed again; success also stores the detail and subscribes. A call to load
 * while one is running returns without starting another.
 */
package pl.prilatro.obvolor.portal.managers;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashSet;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.prilatro.obvolor.portal.models.SubscriberDetail;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class FcmManager {

    @Bean protected EventBus bus;
    @Bean protected RestClient client;
    @Bean protected ErrorManager errorManager;
    @Pref protected PreferencesManager_ preferencesManager;
    @Bean protected ToastUtils toastUtils;

    /**
     * Guards load against overlapping fetches; only the two callbacks clear it.
     */
    private boolean loading;

    public boolean isLoading() {
        return loading;
    }

    public void load() {
        if (loading)
            return;

        loading = true;
        notifyChanged();
        startInBkg();

    }

    @Background
    protected void startInBkg() {
        try {
            final SubscriberDetail subscriberDetail = client.getApi().getSubscriberDetail();
            onSuccess(subscriberDetail);
        } catch (ApiException e) {
            onError(e);
        }
    }

    @UiThread
    protected void onError(ApiException e) {
        // Only loading is reset; any subscriberDetail from an earlier success is kept and no error
        // is shown.
        loading = false;
        notifyChanged();
    }

    private SubscriberDetail subscriberDetail;

    public SubscriberDetail getSubscriberDetail() {
        return subscriberDetail;
    }

    @UiThread
    protected void onSuccess(SubscriberDetail subscriberDetail) {
        // A result that arrives when no load is marked running is dropped without storing or
        // subscribing.
        if (!loading) return;
        loading = false;
        this.subscriberDetail = subscriberDetail;
        notifyChanged();
        // Subscribing happens after listeners have been told about the new detail.
        subscribeTo(subscriberDetail.getNotificationTopics());
    }

    private void subscribeTo(List<String> notificationTopics) {
        // i ends equal to the list size and is used only for the developer toast.
        int i = 0;
        for (String topic : notificationTopics) {
            log("subscribe to "+topic);
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
            i++;
        }
        // An empty list removes the stored key. Otherwise the stored set is replaced, with
        // duplicate topics collapsed, so clear later unsubscribes from the latest list.
        if (notificationTopics.isEmpty()) {
            preferencesManager.notificationTopics().remove();
        } else {
            preferencesManager.notificationTopics().put(new HashSet<String>(notificationTopics));
        }
        toastUtils.dev("subscribed to " + i);
    }

    private void log(String msg) {
        Timber.i("firebase FCMMAN "+msg);
    }

    public class Changed {

    }

    /**
     * Must run on the main thread; the subclass override checks this before posting.
     */
    @SupposeUiThread
    protected void notifyChanged() {
        bus.post(new Changed());
    }

    public boolean hasDetails() {
        return subscriberDetail != null;
    }

    /**
     * getOr supplies an empty set when nothing is stored, so the loop does nothing.
     * subscriberDetail and loading are left as they were.
     */
    public void clear() {
        for (String notificationTopic : preferencesManager.notificationTopics().getOr(new HashSet<String>())) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(notificationTopic);
        }

        preferencesManager.notificationTopics().remove();
    }
}
