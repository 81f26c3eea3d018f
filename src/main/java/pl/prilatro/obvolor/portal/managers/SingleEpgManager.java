/*
 * Singleton that loads the programme guide of one channel for a 12-hour window from a given start
 * time, posting a `Changed` event on the bus after each change. `reloadChannel` records the
 * channel and start, advances `requestId` and starts a background fetch. The UI-thread callbacks
 * accept the answer only when both the channel id and the request id still match, so a newer
 * reload or a `reset` discards older answers. While loading or after a failure, `countPrograms`
 * returns zero.
 */
package pl.prilatro.obvolor.portal.managers;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class SingleEpgManager {
    @Bean
    protected EventBus bus;
    @Bean
    protected RestClient client;
    private Epg epg;
    private long requestId = 0;
    /**
     * -1 means no channel is chosen; `reset` sets it back to that.
     */
    private int epgId = -1;
    private long since;
    private boolean loading;

    public int getEpgId() {
        return epgId;
    }

    private void log(String msg) {
        Timber.i("SINGLEPGMAN " + msg);
    }

    public void reset() {
        loading = false;
        requestId++;
        epgId = -1;
        epg = null;
        notifyChanged();
    }

    /**
     * `notifyChanged` fires before the fetch, so listeners already see `isLoading` true and
     * `countPrograms` returning 0.
     */
    public void reloadChannel(int epgId, long since) {
        log("reload epg: " + epgId + " since " + new Date(since));
        loading = true;
        this.epgId = epgId;
        this.since = since;
        requestId++;
        notifyChanged();
        loadChannelEpgBkg(epgId, requestId, this.epgId);
    }



    @Background
    protected void loadChannelEpgBkg(int epgId, long requestId, int channelEpgId) {
        long s = System.currentTimeMillis();
        try {
            log("Bkg: load " + epgId + ", request " + requestId);
            List<Epg> items = client.getApi().getEpg(since, getTill(), channelEpgId).getLives();
            updateChannelEpg(epgId, items, requestId);
        } catch (ApiException e) {
            onLoadChannelEpgError(epgId, requestId, e);
        } catch (Exception e) {
            onLoadChannelEpgError(epgId, requestId, null);
        }

        long e = System.currentTimeMillis();
        log("GET EPG TIME: " + (e - s));
    }

    @UiThread
    protected void onLoadChannelEpgError(int epgId, long requestId, ApiException e) {
        if (!isCurrentRequest(epgId, requestId)) {
            return;
        }

        loading = false;
        epg = null;
        notifyChanged();
    }

    /**
     * Only the first `Epg` of the list is kept; an empty list leaves `epg` null, which
     * `countPrograms` reports as 0.
     */
    @UiThread
    protected void updateChannelEpg(int epgId, List<Epg> items, long requestId) {
        if (!isCurrentRequest(epgId, requestId)) {
            log("ignore " + epgId + " update - not current request");
            return;
        }
        loading = false;
        if (items.isEmpty()) {
            epg = null;
        } else {
            epg = items.get(0);
        }
        notifyChanged();
    }

    private boolean isCurrentRequest(int epgId, long requestId) {
        return this.epgId == epgId && this.requestId == requestId;
    }

    /**
     * Example: `since` at 08:00 gives 20:00 the same day, and `since` at 20:00 gives 08:00 the
     * next day, since `Calendar` rolls the date over.
     */
    protected long getTill() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(since);
        calendar.add(Calendar.HOUR, 12);
        return calendar.getTimeInMillis();
    }

    protected void notifyChanged() {
        bus.post(new Changed());
    }

    public int countPrograms() {
        if (isLoading()) {
            return 0;
        }
        if (epg == null) {
            return 0;
        }
        return epg.countPrograms();
    }

    /**
     * Meant for positions below `countPrograms`; a positive count implies `epg` is set.
     */
    public EpgProgram getProgram(int position) {
        return epg.getEpgProgrammes().get(position);
    }

    public boolean isLoading() {
        return loading;
    }

    public class Changed {
    }
}
