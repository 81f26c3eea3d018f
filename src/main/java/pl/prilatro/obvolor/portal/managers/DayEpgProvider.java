/*
 * Keeps the guide for one chosen day. The selected day is held in day, and changes to it or to the
 * EPG category trigger the inherited reload. loadInBackground fetches the channel list through the
 * API for the inherited update to store. getSince and getTill turn day into a range from its time
 * to 23:59:59 of that date, lookups read the inherited list and map, and Updated and
 * CurrentChannelChanged are posted on the bus.
 */
package pl.prilatro.obvolor.portal.managers;

import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.models.Epgs;
import pl.prilatro.obvolor.portal.network.ApiException;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
class DayEpgProvider extends EpgProvider {

    /**
     * Starts at the moment the object is built; clearDate resets it to the current time of that
     * call.
     */
    Date day = new Date();

    public int countChannelPrograms(int channelId) {
        if (map.containsKey(channelId)) {
            return map.get(channelId).countPrograms();
        }
        return 0;
    }

    /**
     * The channel id must be in map: for an unknown id map.get returns null and this call throws.
     */
    public EpgProgram getChannelProgram(int channelId, int position) {
        return map.get(channelId).getEpgProgrammes().get(position);
    }

    public Date getDay() {
        return day;
    }

    public boolean isDateSelected() {
        return day != null;
    }

    /**
     * Clears the stored data before switching back to now and reloading.
     */
    public void clearDate() {
        reset();
        day = new Date();
        reload();
    }

    /**
     * Skips the reload when the date equals the current one to the millisecond.
     */
    public void setDate(Date date) {
        Timber.i("set program date " + date + ", skip=" + (date.compareTo(day) == 0));
        if (date.compareTo(day) == 0) {
            return;
        }
        day = date;
        reload();
    }

    @Override
    @Background
    protected void loadInBackground(List<String> categories, long loadId) {
        long now = System.currentTimeMillis();
        try {
            // Uses neither getSince nor getTill; the categories come from the caller.
            Epgs epgs = client.getApi().getLiveListNoPrograms(0L, 500, categories);
            update(epgs, loadId);
        } catch (ApiException e) {
            onLoadError(e, loadId);
        }
        // Elapsed time is logged whether the call succeeded or failed.
        Timber.i("GET EPG TIME: " + (System.currentTimeMillis() - now));
    }

    /**
     * Linear scan of list; returns the zero-based position, or -1 if the id is absent.
     */
    public int getChannelIndexById(int id) {
        int position = 0;
        for (Epg epg : list) {
            if (epg.getId() == id) {
                return position;
            }
            position += 1;
        }
        return -1;
    }

    /**
     * Reloads only when no channels are stored.
     */
    public void reloadIfNeeded() {
        if (countChannels() == 0) {
            reload();
        }
    }

    @Override
    protected List<String> getMatrixParams() {
        return null;
    }

    public void notifyCurrentChannelChanged(int channelId) {
        bus.post(new CurrentChannelChanged(channelId));
    }

    @Override
    protected void notifyChanged() {
        bus.post(new Updated());
    }

    @Override
    protected long getSince() {
        return day.getTime();
    }

    /**
     * Same calendar day as getSince, ending at 23:59:59 in the device time zone; 09:15 on a day
     * gives 23:59:59 of that day.
     */
    @Override
    protected long getTill() {
        Date till = new Date(getSince());
        till.setHours(23);
        till.setMinutes(59);
        till.setSeconds(59);
        return till.getTime();
    }

    @Subscribe
    public void onCategorySelectionChanged(EpgCategoryProvider.SelectionChanged event) {
        reload();
    }

    public class Updated {
    }

    public class CurrentChannelChanged {
        final int channelId;

        public CurrentChannelChanged(int channelId) {
            this.channelId = channelId;
        }

        public int getChannelId() {
            return channelId;
        }
    }
}
