/*
 * Abstract base for singleton EPG channel lists. It holds the channels both as an ordered list for
 * index access and as a map for id access, and rebuilds both from each accepted response.
 * Subclasses supply getSince, getTill, the background request and the change notification. reload
 * increments requestId and passes it to loadInBackground. The UI-thread callbacks update and
 * onLoadError apply a response only when the id it carries still matches, so stale responses are
 * dropped. A login status change posted on the event bus triggers a full reload.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.Epgs;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public abstract class EpgProvider {

    @RootContext
    protected Context context;

    @Bean
    RestClient client;
    @Bean
    protected ChannelsCategoryProvider categoryProvider;
    @Bean
    EventBus bus;
    @Bean
    protected ErrorManager errorManager;
    @Bean
    protected CurrentTimeProvider currentTimeProvider;

    final int MAX_RESULTS = 500;

    final List<Epg> list = Lists.newArrayList();
    final Map<Integer, Epg> map = Maps.newHashMap();
    /**
     * Incremented by every reload and reset. Responses tagged with an older value are ignored.
     */
    protected long requestId = 0;
    /**
     * True only while a reload started with downloadLoader set is pending. A quiet reload leaves
     * it false.
     */
    boolean loading;

    @Subscribe
    public void onLoginStatusChanged(LoginManager.LoginStatusChanged status) {
        reload();
    }

    /**
     * Registration waits until injection is done because bus is not set before then. Without it,
     * onLoginStatusChanged never fires.
     */
    @AfterInject
    protected void setup() {
        bus.register(this);
    }

    /**
     * Counts quiet reloads since the last accepted update.
     */
    int easyReloadCounter = 0;

    public int countChannels() {
        return list.size();
    }

    public int getChannelId(int index) {
        return list.get(index).getId();
    }

    public void reloadEasy() {
        if (isLoading()) {
            return;
        }
        // Post-increment: calls made with the counter at 0, 1, 2 and 3 reload, so four quiet
        // reloads are allowed. The fifth call sees 4, logs 5 and returns, and only update resets
        // the counter to 0.
        if (easyReloadCounter++ > 3) {
            log("easyReloadCounter " + easyReloadCounter);
            return;
        }
        reload(false);
    }

    public void reload() {
        reload(true);
    }

    /**
     * With downloadLoader false, no change is posted up front and isLoading stays false, so the
     * list refreshes without a visible loading state. isLoading blocks reloadEasy but not this
     * method.
     */
    public void reload(boolean downloadLoader) {
        loading = downloadLoader;
        requestId++;
        if (downloadLoader) {
            notifyChanged();
        }
        loadInBackground(getMatrixParams(), requestId);
    }

    protected List<String> getMatrixParams() {
        // An empty selection is passed on as null rather than as an empty list.
        if (categoryProvider.getSelectedCategory().isEmpty()) {
            return null;
        }
        return categoryProvider.getSelectedCategory();
    }

    /**
     * After this requestId differs from the id of every pending request, so their responses are
     * dropped.
     */
    public void reset() {
        Timber.i("EgpProvider reset");
        list.clear();
        map.clear();
        requestId++;
        loading = false;
        notifyChanged();
    }

    public void loadIfNeeded() {
        // Only an empty list triggers a reload. A failed or still-running first load also leaves
        // it empty, so repeated calls can start further reloads.
        if (countChannels() == 0) {
            reload();
        }
    }

    public String getChannelTitleById(int id) {
        // Throws NullPointerException for an id that is not in the map. Use getChannelById or
        // hasChannelWithId when the id may be absent.
        return map.get(id).getTitle();
    }

    public boolean isLoading() {
        return loading;
    }

    @UiThread
    void onLoadError(ApiException e, long expectedRequestId) {
        // A mismatch means reload or reset ran after this request started, so the error is
        // ignored.
        if (requestId != expectedRequestId) {
            log("request canceled");
            return;
        }
        loading = false;
        notifyChanged();
        // Retry runs a full reload that shows the loading state.
        errorManager.onError(this, e, null, new ErrorManager.ErrorRetry() {
            @Override
            public void retry() {
                reload();
            }
        });
    }

    @UiThread
    void update(Epgs epgs, long expectedRequestId) {
        if (requestId != expectedRequestId) {
            log("request canceled");
            return;
        }
        // The list and the map are cleared and refilled from the same getLives result, so index
        // lookups and id lookups agree.
        currentTimeProvider.updateServerTime(epgs.getNow());
        loading = false;
        easyReloadCounter = 0;
        list.clear();
        list.addAll(epgs.getLives());
        log("currently channels: " + countChannels());

        map.clear();
        for (Epg epg : epgs.getLives()) {
            map.put(epg.getId(), epg);
        }

        notifyChanged();
    }

    protected void log(String message) {
        Timber.i("EPG: " + message);
    }

    protected abstract long getSince();

    protected abstract long getTill();

    public boolean hasChannelWithId(int id) {
        return map.containsKey(id);
    }

    public Epg getChannel(int index) {
        return list.get(index);
    }

    @Nullable
    public Epg getChannelById(int id) {
        return map.get(id);
    }

    protected abstract void loadInBackground(List<String> matrixParams, long requestId);

    protected abstract void notifyChanged();
}
