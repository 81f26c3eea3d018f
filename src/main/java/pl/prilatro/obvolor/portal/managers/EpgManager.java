/*
 * Holds the channel list for one selected day and lazily loads each channel's program guide.
 * reload bumps requestId and fetches up to 500 channels, filtered by the selected categories, on a
 * background thread. If that reply is still current, updateAllChannels replaces allChannels and
 * channelsMap on the UI thread. Guides are fetched per channel with a random request number kept
 * in pendingRequestIds, and a reply is stored in epgs only while its number still matches, so
 * resets and newer requests discard stale replies. Login changes, category selection changes and
 * date changes drive these resets, and results are announced as ChannelsChanged and EpgChanged
 * events.
 */
package pl.prilatro.obvolor.portal.managers;

import android.support.annotation.Nullable;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.models.Epgs;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.NoProgramFix;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class EpgManager {

    @Bean
    protected EventBus bus;

    /**
     * Channels from the last accepted list reply, in server order. The indexes used by
     * countChannels, getChannel and getChannelIndexById refer to this list.
     */
    final List<Epg> allChannels = Lists.newArrayList();

    @Bean
    protected EpgCategoryProvider epgCategoryProvider;

    public int countChannels() {
        return allChannels.size();
    }

    public Epg getChannel(int index) {
        return allChannels.get(index);
    }

    @AfterInject
    protected void setup() {
        // Registering is what lets the two onEvent handlers receive login and category events. bus
        // is only available after injection.
        bus.register(this);
    }

    @Subscribe
    public void onEvent(LoginManager.LoginStatusChanged changed) {
        // A login change drops the loaded guides but keeps the channel list.
        resetEpgs();
    }

    @Subscribe
    public void onEvent(EpgCategoryProvider.SelectionChanged changed) {
        // The category filter is sent with the list request, so a selection change refetches the
        // whole list.
        reload();
    }

    /**
     * The selected day, starting as the current moment. No method here stores null in it, so
     * isDateSelected stays true.
     */
    Date day = new Date();

    public Date getDay() {
        return day;
    }

    public boolean isDateSelected() {
        return day != null;
    }

    public void clearDate() {
        day = new Date();
        resetEpgs();
    }

    public void reset() {
        // Clears the lists and bumps requestId so any in-flight list reply is ignored. Guides in
        // epgs and pendingRequestIds are left untouched.
        Timber.i("EgpProvider reset");
        allChannels.clear();
        channelsMap.clear();
        requestId++;
        loading = false;
        notifyChanged();
    }

    public void setDate(Date day) {
        log("set program date " + day + ", skip=" + (day.compareTo(this.day) == 0));
        // compareTo compares full timestamps, so a different time on the same day still counts as
        // a change and clears the guides.
        if(day.compareTo(this.day) == 0) {
            log("same day, return");
            return;
        }
        this.day = day;
        resetEpgs();
    }

    public void resetEpgs() {
        log("reset Epgs, pending " + pendingRequestIds.size() + ", epgs " + epgs.size());
        // Clearing the pending numbers invalidates every in-flight guide request, because their
        // replies then fail isCurrentRequest.
        pendingRequestIds.clear();

        // Keys are copied before clearing so each dropped guide still gets an EpgChanged event.
        // Channels that were only pending get none.
        List<Integer> keys = Lists.newArrayList(epgs.keySet());
        epgs.clear();

        for(int key: keys) {
            notifyEpgChanged(key);
        }
    }

    private void log(String msg) {
        Timber.i("EPGMAN " + msg);
    }

    /**
     * Maps a channel id to the request number of the one guide fetch whose reply will be accepted.
     */
    final Map<Integer, Integer> pendingRequestIds = Maps.newHashMap();

    public void reloadChannel(int channelId) {
        // Only channels in the current list can be loaded, which also keeps getChannelById
        // non-null for the title below.
        if(!channelsMap.containsKey(channelId)) return;
        log("reload epg: " + channelId);
        dropUnwantedChannels(channelId);

        // A fresh random number replaces any earlier one, so an older reply for this channel is
        // discarded.
        pendingRequestIds.put(channelId, newReqNumber());
        // Listeners notified here already see isLoadingChannel return true.
        notifyEpgChanged(channelId);
        loadChannelEpgBkg(channelId, pendingRequestIds.get(channelId), getChannelById(channelId).getTitle());
    }

    private void dropEpg(int channelId) {
        log("drop epg " + channelId);
        if(epgs.remove(channelId) != null) {
            notifyEpgChanged(channelId);
        }
        pendingRequestIds.remove(channelId);
    }

    @Background(delay = 200)
    protected void loadChannelEpgBkg(int channelId, Integer reqId, String title) {
        long timeStart = System.currentTimeMillis();

        try {
            log("Bkg: load " + channelId + ", request " + reqId);
            List<Epg> loaded = client.getApi().getEpg(getSince(), getTill(), channelId).getLives();
            updateChannelEpg(channelId, loaded, reqId);
        } catch (ApiException e) {
            onLoadChannelEpgError(channelId, reqId, e);
        } catch (Exception e) {
            // Other exceptions are reported with a null ApiException, so the pending mark is still
            // cleared.
            onLoadChannelEpgError(channelId, reqId, null);
        }

        long timeEnd = System.currentTimeMillis();

        log("GET EPG TIME: " + (timeEnd - timeStart));
    }

    @UiThread
    protected void onLoadChannelEpgError(int channelId, Integer reqNumber, ApiException e) {
        // Errors from stale requests are ignored. A current one clears the pending mark so
        // loadChannelIfNeeded can try again.
        if(!isCurrentRequest(channelId, reqNumber)) return;

        pendingRequestIds.remove(channelId);
        notifyEpgChanged(channelId);
    }

    @UiThread
    protected void updateChannelEpg(int channelId, List<Epg> loaded, Integer requestNumber) {
        // Notifies even when the request was already cleared, for example by resetEpgs. The
        // staleness check below then returns without storing anything.
        if(!pendingRequestIds.containsKey(channelId)) {
            notifyEpgChanged(channelId);
        }

        if(!isCurrentRequest(channelId, requestNumber)) {
            log("ignore " + channelId + " update - not current request");
            return;
        }

        pendingRequestIds.remove(channelId);

        // An empty reply stores an empty Epg, so the channel counts as loaded and is not fetched
        // again. From a non-empty reply only the first element is kept.
        if(loaded.isEmpty()) {
            epgs.put(channelId, new Epg());
        } else {
            epgs.put(channelId, loaded.get(0));
        }

        notifyEpgChanged(channelId);
    }

    private boolean isCurrentRequest(int channelId, Integer requestId) {
        if(!pendingRequestIds.containsKey(channelId)) return false;
        // Boxed Integers are compared with equals, so values match rather than object identity. A
        // missing key yields false.
        return pendingRequestIds.get(channelId).equals(requestId);
    }

    private void dropUnwantedChannels(int newChannelId) {
    }

    /**
     * Start of the selected day in the default time zone. Milliseconds are not reset, e.g. a day
     * of 14:05:30.250 gives 00:00:00.250.
     */
    protected long getSince() {
        Date date = new Date(day.getTime());
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        return date.getTime();
    }

    protected long getTill() {
        // The same calendar day at 23:59:59, carrying the same millisecond part as getSince.
        Date since = new Date(getSince());
        since.setHours(23);
        since.setMinutes(59);
        since.setSeconds(59);
        return since.getTime();
    }

    final int keepOnOneSide = 7;

    private Integer newReqNumber() {
        return random.nextInt();
    }

    final Random random = new Random();

    public boolean isLoadingChannel(int channelId) {
        return pendingRequestIds.containsKey(channelId);
    }

    public void loadChannelIfNeeded(int channelId) {
        // Fetches only when no request is pending, no guide is stored, and the channel is in the
        // current list.
        if(isLoadingChannel(channelId))  return;
        if(isChannelLoaded(channelId)) return;
        if(!isBasicDataLoaded(channelId)) return;

        reloadChannel(channelId);
    }

    private boolean isBasicDataLoaded(int channelId) {
        return channelsMap.containsKey(channelId);
    }

    private boolean isChannelLoaded(int channelId) {
        return epgs.containsKey(channelId);
    }

    public int getProgramIndex(int channelId, final int programId) {
        // Yields -1 when no guide is loaded or it has no programs. Iterables.indexOf also gives -1
        // when no program has that id.
        if(countChannelPrograms(channelId) == 0) {
            return -1;
        }

        return Iterables.indexOf(epgs.get(channelId).getEpgProgrammes(), new Predicate<EpgProgram>() {
            @Override
            public boolean apply(@Nullable EpgProgram program) {
                return programId == program.getId();
            }
        });
    }

    private void notifyEpgChanged(int channelId) {
        log("notify epg changed " + channelId);
        bus.post(new EpgChanged(channelId));
    }

    public int getChannelIndexById(int channelId) {
        // An unknown id maps to null, which indexOf reports as -1 unless the list holds a null
        // entry.
        return allChannels.indexOf(channelsMap.get(channelId));
    }

    public void reloadIfNeeded() {
        if(countChannels() == 0) {
            reload();
        }
    }

    public Epg getChannelById(int channelId) {
        // The loaded guide record takes precedence over the list record. The result is null when
        // the id is in neither map.
        Epg basePart = channelsMap.get(channelId);
        if(epgs.containsKey(channelId)) {
            return epgs.get(channelId);
        }

        return basePart;
    }

    public int countChannelPrograms(int channelId) {
        if(isChannelLoaded(channelId)) {
            return epgs.get(channelId).countPrograms();
        }

        return 0;
    }

    public EpgProgram getChannelProgram(int channelId, int programIndex) {
        // Requires a loaded guide and a valid index; check countChannelPrograms first.
        return epgs.get(channelId).getEpgProgrammes().get(programIndex);
    }

    public class ChannelsChanged { }

    @SupposeUiThread
    protected void notifyChanged() {
        bus.post(new ChannelsChanged());
    }

    public void loadIfNeeded() {
        // While a list fetch is still in flight the list is empty, so another call starts a second
        // fetch that supersedes the first.
        if(allChannels.size() > 0) return;

        reload();
    }

    @Bean
    RestClient client;

    private boolean loading;

    public boolean isLoading() {
        return loading;
    }

    @Bean
    protected NoProgramFix noProgramFix;

    @Bean
    protected CurrentTimeProvider currentTimeProvider;

    protected List<String> getMatrixParams() {
        // null means no category filter is sent.
        if(epgCategoryProvider.getSelectedCategory().isEmpty()) return null;

        return epgCategoryProvider.getSelectedCategory();
    }

    /**
     * Generation counter for list fetches. A reply is applied only if it carries the current
     * value.
     */
    private long requestId = 0;

    public void reload() {
        // The counter is bumped before the fetch starts, so any earlier reply is ignored once it
        // arrives.
        requestId += 1;
        loading = true;
        notifyChanged();
        loadAllInBkg(requestId, getMatrixParams());
        // Guides belong to the previous list, so they are cleared and their listeners notified.
        resetEpgs();
    }

    @Background
    protected void loadAllInBkg(long requestId, List<String> matrixParams) {
        try {
            // Requests at most 500 channels starting at offset 0.
            Epgs liveList = client.getApi().getLiveListNoPrograms(0, 500, matrixParams);
            updateAllChannels(requestId, liveList);

        } catch (ApiException e) {
            loadAllChannelsError(requestId, e);
        }
    }

    @UiThread
    protected void loadAllChannelsError(long requestId, ApiException e) {
        if(requestId != this.requestId) return;

        loading = false;
        notifyChanged();
    }

    final Map<Integer, Epg> channelsMap = Maps.newHashMap();

    @UiThread
    protected void updateAllChannels(long requestId, Epgs liveList) {
        // A stale reply is dropped and leaves loading as the newer request set it.
        if(requestId != this.requestId) return;
        loading = false;

        // Unavailable entries are removed before the list is stored, and the server clock is
        // synced from the reply's now value.
        liveList = noProgramFix.removeUnavailable(liveList);

        currentTimeProvider.updateServerTime(liveList.getNow());

        allChannels.clear();
        allChannels.addAll(liveList.getLives());

        channelsMap.clear();
        for(Epg epg: allChannels) {
            channelsMap.put(epg.getId(), epg);
        }
        resetEpgs();

        notifyChanged();
    }

    /**
     * Maps a channel id to its full guide record for the selected day. A present key means the
     * guide is loaded, even if it is an empty Epg.
     */
    final Map<Integer, Epg> epgs = Maps.newHashMap();

    public class EpgChanged {
        private final int channelId;

        public EpgChanged(int channelId) {
            this.channelId = channelId;
        }

        public int getChannelId() {
            return channelId;
        }
    }

}
