/*
 * EPG source for the remote-control screen that fetches only the programmes airing right now for
 * channels in the selected remote-control categories. A request id guards loads: reloadNoClear
 * bumps it, the background load carries it along, and the UI-thread update drops any response
 * whose id is no longer current. Each accepted response rebuilds three views of the channels, then
 * posts Updated: listOfAll holds every channel, list only those with programmes, and map is keyed
 * by channel id. A change in category selection arrives through the bus subscription and triggers
 * a reload.
 */
package pl.prilatro.obvolor.portal.managers;

import android.support.annotation.Nullable;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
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
public class RemoteControlEpgProvider extends EpgProvider {

    @Bean
    protected RemoteControlCategoryProvider remoteControlCategoryProvider;

    @Bean
    protected NoProgramFix noProgramFix;

    @Bean
    protected CurrentTimeProvider currentTimeProvider;

    @Bean
    protected LiveLogoProvider liveLogoProvider;

    /**
     * Holds every channel from the last accepted response in server order, including those without
     * programmes. Positions here are what countAllChannels, getChannelFromAll and indexOf work
     * with.
     */
    final List<Epg> listOfAll = Lists.newArrayList();

    /**
     * Cleared on every accepted update; reloadToUpdateChannel skips reloading for any channel id
     * it contains.
     */
    private Set<Integer> changedChannels = Sets.newHashSet();

    @Override
    public void loadIfNeeded() {
        super.loadIfNeeded();
    }

    /**
     * Reloads without clearing current data, so existing channels stay visible until the answer
     * arrives. The call is ignored while a load is already running.
     */
    public void reloadNoClear() {
        if (loading) {
            return;
        }
        // The new id becomes current before the request starts, so any older response still in
        // flight is discarded by update.
        final long currentRequest = requestId + 1;
        requestId = currentRequest;
        loadInBackground(getMatrixParams(), currentRequest);
    }

    @Override
    protected List<String> getMatrixParams() {
        // An empty selection is sent as null categories rather than as an empty list.
        if (remoteControlCategoryProvider.getSelectedCategory().isEmpty()) {
            return null;
        } else {
            return remoteControlCategoryProvider.getSelectedCategory();
        }
    }

    public int countAllChannels() {
        return listOfAll.size();
    }

    public Epg getChannelFromAll(int channelNumber) {
        // Throws IndexOutOfBoundsException for any number outside 0..countAllChannels()-1.
        return listOfAll.get(channelNumber);
    }

    public void reloadToUpdateChannel(int channelId) {
        if (changedChannels.contains(channelId)) {
            return;
        }
        if (isLoading()) {
            return;
        }
        reloadNoClear();
    }

    public int indexOf(final int currentChannelId) {
        // Returns -1 when no channel in listOfAll has the given id.
        return Iterables.indexOf(listOfAll, new Predicate<Epg>() {
            @Override
            public boolean apply(Epg epg) {
                return currentChannelId == epg.getId();
            }
        });
    }

    @Override
    @Background
    protected void loadInBackground(List<String> categories, long currentRequest) {
        try {
            // The window runs from the provider's current time to one millisecond later, so only
            // programmes airing at that instant come back; for example, since 1000 gives till
            // 1001.
            Calendar since = Calendar.getInstance();
            since.setTimeInMillis(currentTimeProvider.currentTimeMillis());

            Calendar till = Calendar.getInstance();
            till.setTimeInMillis(currentTimeProvider.currentTimeMillis() + 1);

            log("range " + since.getTime() + " - " + till.getTime());
            // Wall-clock time is used here, not the server-adjusted time, and only to log how long
            // the request and fill took.
            long time = System.currentTimeMillis();
            Epgs epgs = client.getApi().getEpgByCategory(since.getTimeInMillis(), till.getTimeInMillis(), categories);
            epgs = noProgramFix.fill(epgs);
            update(epgs, currentRequest);
            log("range time " + (System.currentTimeMillis() - time) + "ms");
        } catch (ApiException exc) {
            // Only ApiException is handled here, with the request id so stale errors can be told
            // apart; other throwables propagate to the executor wrapper.
            onLoadError(exc, currentRequest);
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
        // Ends one second after getSince; loadInBackground here builds its own one-millisecond
        // range and calls neither method.
        return getSince() + 1000L;
    }

    @Nullable
    public EpgProgram getChannelCurrentProgram(int channelId) {
        // Returns null for unknown channels and for channels without programmes. Otherwise it
        // returns the first programme, which for a now-only request is the one currently airing.
        if (!map.containsKey(channelId)) {
            return null;
        }
        Epg epg = map.get(channelId);

        if (epg.countPrograms() == 0) {
            return null;
        }

        return map.get(channelId).getEpgProgrammes().get(0);
    }

    @Override
    public void reset() {
        // listOfAll belongs to this class, so it is emptied here in addition to the base state.
        listOfAll.clear();
        super.reset();
    }

    @Override
    @UiThread
    void update(Epgs epgs, long currentRequest) {
        // A stale response returns early without resetting loading, which stays set for the newer
        // request.
        if (currentRequest != requestId) {
            log("invalid request " + currentRequest + ", expected " + requestId);
            return;
        }

        loading = false;
        epgs = noProgramFix.removeUnavailable(epgs);

        changedChannels.clear();
        // The server's "now" from the response resynchronises the time provider, which the next
        // request window is built from.
        currentTimeProvider.updateServerTime(epgs.getNow());


        list.clear();
        listOfAll.clear();
        listOfAll.addAll(epgs.getLives());

        map.clear();
        for (Epg channel : epgs.getLives()) {
            // Channels without programmes are left out of list but still go into listOfAll and
            // map.
            if (channel.countPrograms() > 0) {
                list.add(channel);
            }
            map.put(channel.getId(), channel);
        }

        notifyChanged();
    }


    @Subscribe
    public void onEvent(RemoteControlCategoryProvider.SelectionChanged event) {
        reload();
    }


    public class Updated {
    }
}
