/*
 * Builds the live TV tab as a list of sections, one for each category that has programmes, and
 * posts an Updated event on the bus when loading starts, fails or finishes. A reload raises
 * requestId, and loadInBackground fetches and groups the lives off the main thread. update or
 * onLoadError then run on the UI thread and drop any result whose request id is no longer current,
 * so only the newest reload changes sections or the loading flag. A SelectionChanged event starts
 * a full reload, which can only arrive after setup has registered the object on the bus.
 */
package pl.prilatro.obvolor.portal.managers;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;
import org.greenrobot.eventbus.Subscribe;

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
public class TvOnlineTabProvider {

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
    protected boolean loading;
    final MainSections sections = new MainSections();
    protected long requestId = 0;
    /**
     * Counts quiet reloads since the last successful update; update resets it to zero.
     */
    private int easyReloadCounter = 0;

    public class Updated {

    }

    @AfterInject
    protected void setup() {
        bus.register(this);
    }

    @Subscribe
    public void onEvent(TvOnlineCategoryProvider.SelectionChanged event) {
        reload();
    }

    public boolean isLoading() {
        return loading;
    }
    public void reloadEasy() {
        if(isLoading()){
            return;
        }
        // The post-increment compares the old value, so calls that see 0, 1, 2 and 3 reload. The
        // fifth call in a row without a successful update returns, and so do all later calls until
        // update resets the counter.
        if(easyReloadCounter++>3){
            return;
        }
        reload(false);
    }

    protected void reload(boolean showLoadingIndicator){
        // A quiet reload leaves loading false, so isLoading and the guard in reloadEasy only see
        // reloads started with the indicator.
        loading = showLoadingIndicator;
        // Raising the id makes every earlier in-flight request stale, because update and
        // onLoadError compare their id against this value.
        requestId++;
        if(showLoadingIndicator) {
            notifyChanged();
        }
        // Both category lists are read here, on the caller's thread, before the work moves to the
        // background.
        loadInBackground(requestId, categoryProvider.getSelectedCategory(), categoryProvider.getAllCategories());

    }
    public void reload() {
        reload(true);
    }

    public void loadIfNeeded() {

        if(countSections() ==0) {
            reload();
        }
    }

    public MainSections.Section getSection(int pPos) {
        MainSections.Section v = sections.get(pPos);
        // Fails with an assertion error instead of returning null when there is no section at
        // pPos.
        Assert.assertNotNull(v);
        return v;
    }
    public int countSections() {
        return sections.countSections();
    }

    @Background
    protected void loadInBackground(long requestId, List<String> selectedCategory, List<Category> allCategories) {
        try {
            MainSections newSections = new MainSections();
            // A null or empty list makes the method fetch the categories from the API, so the
            // sections still get an order.
            if (allCategories == null || allCategories.isEmpty()) {
                allCategories = client.getApi().loadLiveCategories();
            }
            Epgs epgs = client.getApi().getLiveList(0, 1000, selectedCategory);
            epgs = noProgramFix.fill(epgs);
            // Groups lives by category name; a live with no programmes or no category never
            // reaches a section.
            Map<String, List< Epg>> acc = Maps.newHashMap();
            for(Epg epg : epgs.getLives()) {
                if(epg.countPrograms()==0){
                    continue;
                }
                String categoryName = epg.getCategory();
                if(categoryName == null) {
                    continue;
                }
                if(!acc.containsKey(categoryName)) {
                    acc.put(categoryName, Lists.<Epg>newArrayList());
                }
                List<Epg> list = acc.get(epg.getCategory());
                list.add(epg);
            }

            // Sections follow the order of allCategories, and a category with no lives is left
            // out. For example, with A in News, B in Sport, C with no category, and categories
            // Sport, Kids, News, the result is [Sport: B] then [News: A].
            for(Category c : allCategories) {
                MainSections.Section section = newSections.newSection();
                if(!acc.containsKey(c.getName())) {
                    continue;
                }
                section.addAll(acc.get(c.getName()));
                newSections.addSection(section);
            }
            update(newSections, requestId, epgs.getNow());
        } catch (ApiException e) {
            onLoadError(e, requestId);
        }
    }

    @UiThread
    void onLoadError(ApiException e, long currentRequestId) {
        if(requestId != currentRequestId) {
            log("request canceled");
            return;
        }
        loading=false;
        notifyChanged();
        // A retry is a full reload with the loading indicator, under a new request id.
        errorManager.onError(this, e, null, new ErrorManager.ErrorRetry() {
            @Override
            public void retry() {
                TvOnlineTabProvider.this.reload();
            }
        });

    }

    protected void notifyChanged() {
        bus.post(new Updated());
    }

    protected void log(String s) {
        Timber.i("MAINSP: " + s);
    }

    @UiThread
    void update(MainSections newSections, long resultRequestId, Date serverDate) {
        // A stale result from a superseded reload is dropped without touching loading or the
        // counter.
        if(resultRequestId!=requestId) {
            log("invalid request " + resultRequestId + ", expected " + requestId);
            return;
        }

        for(MainSections.Section section: newSections.getSections()) {
            // Unavailable lives are removed here on the UI thread; this loop does not drop a
            // section left empty.
            List<Epg> populatedSection = noProgramFix.removeUnavailable(section.getLives());
            section.getLives().clear();
            section.addAll(populatedSection);
        }
        loading = false;
        easyReloadCounter=0;
        if(serverDate!=null) {
            currentTimeProvider.updateServerTime(serverDate);
        }
        sections.set(newSections);
        notifyChanged();

    }
}
