/*
 * Singleton holding the live-TV list for the selected categories. `reload` advances `requestId`
 * and fetches in the background; the answer goes through `NoProgramFix`. On the UI thread,
 * `update` filters out unavailable entries, replaces the list, updates the server clock and posts
 * `Updated`, while results and errors for older requests are ignored. It registers on the bus
 * after injection so that a change of category selection triggers a reload, and errors go to
 * `ErrorManager` with a retry that reloads.
 */
package pl.prilatro.obvolor.portal.managers;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.Epgs;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.NoProgramFix;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class TvOnlineTabOldProvider {
    /**
     * True only during a visible reload; silent reloads from `reloadEasy` leave it false.
     */
    protected boolean loading;
    protected long requestId = 0;

    /**
     * Counts `reloadEasy` calls since the last accepted update; set back to 0 by `update`.
     */
    private int easyReloadCounter = 0;

    @Bean
    protected RestClient client;

    @Bean
    protected EventBus bus;

    @Bean
    protected TvOnlineCategoryProvider categoryProvider;

    @Bean
    protected ErrorManager errorManager;

    @Bean
    protected CurrentTimeProvider currentTimeProvider;

    @Bean
    protected NoProgramFix noProgramFix;

    @AfterInject
    protected void setup() {
        bus.register(this);
    }

    private final List<Epg> items = Lists.newArrayList();

    @Subscribe
    public void onEvent(TvOnlineCategoryProvider.SelectionChanged event) {
        reload();
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Example: after an accepted update sets the counter to 0, the next four calls reload
     * silently, and the fifth and later ones return until another update sets it back.
     */
    public void reloadEasy() {
        if (isLoading()) {
            return;
        }
        if (easyReloadCounter++ > 3) {
            return;
        }
        reload(false);
    }

    /**
     * With `notify` false, `loading` stays false and no event fires, so the current list stays on
     * screen until the result arrives. `requestId` still advances, which makes any earlier request
     * stale.
     */
    protected void reload(boolean notify) {
        loading = notify;
        requestId++;
        if (notify) {
            notifyChanged();
        }
        loadInBackground(requestId, categoryProvider.getSelectedCategory());
    }

    public void reload() {
        reload(true);
    }

    /**
     * Only an empty list triggers a reload.
     */
    public void loadIfNeeded() {
        if (getCount() == 0) {
            reload();
        }
    }

    public Epg getItem(int position) {
        return items.get(position);
    }

    public int getCount() {
        return items.size();
    }

    @Background
    protected void loadInBackground(long requestId, List<String> selectedCategories) {
        try {
            Epgs epgs = client.getApi().getLiveList(0L, 1000, selectedCategories);
            epgs = noProgramFix.fill(epgs);
            update(epgs.getLives(), requestId, epgs.getNow());
        } catch (ApiException e) {
            e.printStackTrace();
            onLoadError(e, requestId);
        }
    }

    /**
     * Stale errors are ignored. For the current request, `loading` is cleared and listeners are
     * notified before the error is reported; the retry action starts a visible reload.
     */
    @UiThread
    void onLoadError(final ApiException e, long requestId) {
        if (this.requestId != requestId) {
            log("request canceled");
            return;
        }
        this.loading = false;
        notifyChanged();

        errorManager.onError(this, e, null, new ErrorManager.ErrorRetry() {
            @Override
            public void retry() {
                reload();
            }
        });
    }

    protected void notifyChanged() {
        bus.post(new Updated());
    }

    protected void log(String msg) {
        Timber.i("MAINSP: " + msg);
    }

    /**
     * Only the current request's result is used. Entries removed by `removeUnavailable` are
     * dropped, and the reload counter goes back to 0 so `reloadEasy` works again. A non-null `now`
     * updates the shared server time before the list is replaced and `Updated` is posted.
     */
    @UiThread
    void update(List<Epg> epgs, long mRequestId, Date now) {
        if (mRequestId != requestId) {
            log("invalid request " + mRequestId + ", expected " + requestId);
            return;
        }
        List<Epg> filtered = noProgramFix.removeUnavailable(epgs);
        loading = false;
        easyReloadCounter = 0;
        if (now != null) {
            currentTimeProvider.updateServerTime(now);
        }
        items.clear();
        items.addAll(filtered);
        notifyChanged();
    }

    public class Updated {
    }
}
