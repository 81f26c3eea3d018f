/*
 * Channel search that fetches the live channel list without programmes and keeps channels whose
 * title starts with the phrase, ignoring case. Results flow through the SearchManager machinery
 * and are announced with Updated on the bus.
 */
package pl.prilatro.obvolor.portal.managers;

import android.text.TextUtils;

import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.EBean;

import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.network.SortOptions;

@EBean(scope = EBean.Scope.Singleton)
public class SearchChannelManager extends SearchManager<Epg> {

    SortOptions sortBy;

    @Override
    public void setSortBy(SortOptions sort) {
        sortBy = sort;
    }

    @Override
    SearchManager<Epg>.Result search(int from, int limit, String phrase) {
        // from and limit are not used: every search asks for up to 1000 channels from offset 0,
        // and the total equals the match count. An empty or null phrase returns an empty result
        // without calling the API.
        List<Epg> result = Lists.newArrayList();


        if (!TextUtils.isEmpty(phrase)) {
            for (Epg epg : client.getApi().getLiveListNoPrograms(0L, 1000, null).getLives()) {
                // Both sides are lower-cased before a prefix test; for example, phrase "tv"
                // matches "TV One" but not "My TV".
                if (epg.getTitle().toLowerCase().startsWith(phrase.toLowerCase())) {
                    result.add(epg);
                }
            }

        }

        return new Result(result, result.size());
    }

    @Override
    protected void notifyChanged() {
        bus.post(new Updated());
    }

    @Override
    public void reloadIfNeeded() {

    }

    @Override
    protected String getTag() {
        return "epg search: ";
    }

    public class Updated {
    }

}
