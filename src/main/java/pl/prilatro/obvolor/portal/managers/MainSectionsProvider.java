/*
 * Builds the main screen's sections by grouping live channels under their categories and publishes
 * an Updated event whenever the result or the loading state changes. Each reload increments
 * requestId and starts a background load tagged with it. The UI-thread update and error callbacks
 * drop any result whose tag is no longer current, so only the newest request can change sections.
 * update also filters out unavailable channels and passes the server time to CurrentTimeProvider.
 */
package pl.prilatro.obvolor.portal.managers;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.models.Category;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.Epgs;
import pl.prilatro.obvolor.portal.models.MainSections;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.NoProgramFix;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class MainSectionsProvider {
    public class Updated {
    }

    @Bean
    protected RestClient client;
    @Bean
    protected EventBus bus;
    @Bean
    protected NoProgramFix noProgramFix;
    @Bean
    protected ErrorManager errorManager;
    @Bean
    protected CurrentTimeProvider currentTimeProvider;

    /**
     * Holds the published sections; update copies a freshly built result into it instead of
     * replacing the object.
     */
    final MainSections sections = new MainSections();
    protected boolean loading;
    /**
     * Incremented on every reload; results carrying an older value are ignored.
     */
    protected long requestId = 0;
    private int easyReloadCounter = 0;

    public boolean isLoading() {
        return loading;
    }

    /**
     * Silent reload without a loader. The post-increment allows calls while the counter is 0 to 3,
     * so four reloads can run; later calls return until a successful update resets the counter.
     */
    public void reloadEasy() {
        if (isLoading()) return;
        if (easyReloadCounter++ > 3) return;

        reload(false);
    }

    protected void reload(boolean showLoader) {
        // A silent reload leaves loading false, so isLoading does not block another reload while
        // this one runs.
        loading = showLoader;
        requestId++;
        if (showLoader) {
            notifyChanged();
        }
        loadInBackground(requestId);
    }

    public void reload() {
        reload(true);
    }

    public void loadIfNeeded() {
        if (countSections() == 0) {
            reload();
        }
    }

    public MainSections.Section getSection(int sectionNumber) {
        MainSections.Section section = sections.get(sectionNumber);
        // Throws an assertion error when the index has no section, instead of returning null.
        Assert.assertNotNull(section);
        return section;
    }

    public int countSections() {
        return sections.countSections();
    }

    @Background
    protected void loadInBackground(long loadRequestId) {
        try {
            MainSections sections = new MainSections();
            List<Category> categories = client.getApi().loadLiveCategories();

            // Channels are grouped under their category names. Channels with no programs or no
            // category are dropped, as are categories with no channels.
            Epgs epgs = noProgramFix.fill(client.getApi().getLiveList(
                    0L,
                    1000,
                    null));

            Map<String, List<Epg>> channels = Maps.newHashMap();
            for (Epg epg : epgs.getLives()) {
                if (epg.countPrograms() == 0) {
                    continue;
                }
                String catName = epg.getCategory();
                if (catName == null) {
                    continue;
                } else if (!channels.containsKey(catName)) {
                    channels.put(catName, Lists.<Epg>newArrayList());
                }
                channels.get(catName).add(epg);
            }

            // Sections follow the server's category order; a channel whose category is not in that
            // list never appears.
            for (Category category : categories) {
                MainSections.Section section = sections.newSection();
                if (!channels.containsKey(category.getName())) {
                    continue;
                }
                section.addAll(channels.get(category.getName()));
                sections.addSection(section);
            }

            update(sections, loadRequestId, epgs.getNow());
        } catch (ApiException e) {
            e.printStackTrace();
            onLoadError(e, loadRequestId);
        }
    }

    @UiThread
    void onLoadError(ApiException e, long loadRequestId) {
        // A newer reload has started, so this failure no longer matters and the state is left
        // alone.
        if (requestId != loadRequestId) {
            log("request canceled");
            return;
        }
        loading = false;
        notifyChanged();
        // The error handler gets a retry action that starts a full reload with a loader.
        errorManager.onError(this, e, null, new ErrorManager.ErrorRetry() {
            @Override
            public void retry() {
                MainSectionsProvider.this.reload();
            }
        });
    }

    protected void notifyChanged() {
        bus.post(new Updated());
    }

    protected void log(String message) {
        Timber.i("MAINSP: " + message);
    }

    @UiThread
    void update(MainSections sections, long loadRequestId, Date now) {
        // Discards results from a request that a later reload has replaced.
        if (loadRequestId != requestId) {
            log("invalid request " + loadRequestId + ", expected " + requestId);
            return;
        }

        for (MainSections.Section section : sections.getSections()) {
            List<Epg> noPrograms = noProgramFix.removeUnavailable(section.getLives());
            section.getLives().clear();
            section.addAll(noPrograms);
        }
        loading = false;
        easyReloadCounter = 0;
        if (now != null) {
            currentTimeProvider.updateServerTime(now);
        }
        this.sections.set(sections);

        notifyChanged();
    }
}
