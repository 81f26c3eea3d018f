/*
 * Keeps the programme guide for the current moment. Each load asks the API for programmes from the
 * provider's clock time to the end of that day, fills gaps, and then rebuilds three views of the
 * result on the main thread: listOfAll holds every channel, the inherited list holds only channels
 * with programmes, and the inherited map holds every channel by id. A response is accepted only
 * when its load id matches the latest requestId. Each accepted response also resyncs the server
 * time and posts Updated on the bus.
 */
package pl.prilatro.obvolor.portal.managers;

import android.support.annotation.Nullable;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.models.Epgs;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.utils.NoProgramFix;

@EBean(scope = EBean.Scope.Singleton)
public class CurrentEpgProvider extends EpgProvider {

    /**
     * All channels of the last accepted response, including those with no programmes; read by
     * index through countAllChannels and getChannelFromAll.
     */
    final List<Epg> listOfAll = Lists.newArrayList();
    @Bean
    protected CurrentTimeProvider currentTimeProvider;
    @Bean
    protected LiveLogoProvider liveLogoProvider;
    @Bean
    protected NoProgramFix noProgramFix;
    /**
     * Cleared on every accepted update; reloadToUpdateChannel skips its reload for ids found here.
     */
    private Set<Integer> changedChannels = Sets.newHashSet();

    @Override
    public void loadIfNeeded() {
        super.loadIfNeeded();
    }

    /**
     * Starts a load with a fresh request id without emptying the current lists, so callers keep
     * reading the old data until update swaps in the new. Incrementing requestId first makes any
     * earlier reply stale.
     */
    public void reloadNoClear() {
        if (loading) {
            return;
        }
        loadInBackground(getMatrixParams(), ++requestId);
    }

    public int countAllChannels() {
        return listOfAll.size();
    }

    public Epg getChannelFromAll(int index) {
        return listOfAll.get(index);
    }

    /**
     * Reloads only when the channel is not in changedChannels and no load is running.
     */
    public void reloadToUpdateChannel(int channelId) {
        if (!changedChannels.contains(channelId)) {
            if (!isLoading()) {
                reloadNoClear();
            }
        }
    }

    @Override
    @Background
    protected void loadInBackground(List<String> categories, long loadId) {
        try {
            // The range runs from the provider's clock to 23:59:59 of that same day in the device
            // time zone, e.g. 14:30:10 gives 14:30:10 to 23:59:59.
            Calendar since = Calendar.getInstance();
            since.setTimeInMillis(currentTimeProvider.currentTimeMillis());
            Calendar to = Calendar.getInstance();
            to.setTimeInMillis(currentTimeProvider.currentTimeMillis());
            to.set(Calendar.HOUR_OF_DAY, 23);
            to.set(Calendar.MINUTE, 59);
            to.set(Calendar.SECOND, 59);
            log("range " + since.getTime() + " - " + to.getTime());
            long now = System.currentTimeMillis();
            Epgs epgs = client.getApi().getEpgByCategory(since.getTimeInMillis(), to.getTimeInMillis(), categories);
            // Gaps are filled here on the background thread; update later drops unavailable
            // entries on the main thread.
            epgs = noProgramFix.fill(epgs);
            update(epgs, loadId);
            log("range time " + (System.currentTimeMillis() - now) + "ms");
        } catch (ApiException e) {
            // The failure is handed on with the same load id, so it can be matched to its request.
            onLoadError(e, loadId);
        }
    }

    @Override
    protected void notifyChanged() {
        bus.post(new Updated());
    }

    @Override
    protected long getSince() {
        return currentTimeProvider.currentTimeMillis();
    }

    @Override
    protected long getTill() {
        // A one-second window starting at the provider's current time.
        return getSince() + 1000;
    }

    /**
     * Returns the first programme listed for the channel, or null when the id is unknown or the
     * channel has no programmes.
     */
    @Nullable
    public EpgProgram getChannelCurrentProgram(int channelId) {
        if (!map.containsKey(channelId)) {
            return null;
        }
        if (map.get(channelId).countPrograms() == 0) {
            return null;
        }
        return map.get(channelId).getEpgProgrammes().get(0);
    }

    @Override
    public void reset() {
        listOfAll.clear();
        super.reset();
    }

    @Override
    @UiThread
    void update(Epgs epgs, long loadId) {
        // Drops replies from superseded loads: after two reloads with ids 5 and 6, a reply for 5
        // is ignored even if it arrives last.
        if (loadId != requestId) {
            log("invalid request " + loadId + ", expected " + requestId);
            return;
        }
        epgs = noProgramFix.removeUnavailable(epgs);
        // loading is cleared before notifyChanged, so listeners see the load as finished.
        loading = false;
        changedChannels.clear();
        // Resyncs the shared CurrentTimeProvider with the server's clock from this reply; later
        // loads use that clock for their range.
        currentTimeProvider.updateServerTime(epgs.getNow());
        list.clear();
        listOfAll.clear();
        listOfAll.addAll(epgs.getLives());
        map.clear();
        // Channels without programmes stay in map and listOfAll but are left out of list.
        for (Epg epg : epgs.getLives()) {
            if (epg.countPrograms() > 0) {
                list.add(epg);
            }
            map.put(epg.getId(), epg);
        }

        notifyChanged();
    }

    @Subscribe
    public void onEvent(ChannelsCategoryProvider.SelectionChanged event) {
        reload();
    }

    public class Updated {
    }
}
