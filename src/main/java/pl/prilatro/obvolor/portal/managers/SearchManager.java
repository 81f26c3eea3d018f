/*
 * Keeps a paged product search list driven by a query string. A query change runs a reload at once
 * or after a short wait. `reload` and `loadMore` both bump `requestId` and call `load`, which runs
 * the subclass `search` on a background thread. `load` then hands the page or the error to
 * `updateProducts` or `onLoadError`, and those callbacks drop any answer whose request id no
 * longer matches the current one. Paging goes on only while the last page came back full and there
 * have been at most fifteen failures in a row. Every state change goes through `setState`, which
 * calls the subclass `notifyChanged`.
 */
package pl.prilatro.obvolor.portal.managers;

import android.os.Handler;
import android.text.TextUtils;

import com.google.common.collect.Lists;

import java.util.List;

import junit.framework.Assert;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;

import timber.log.Timber;

@EBean
public abstract class SearchManager<T extends Product> implements ProductProvider {
    /**
     * Wait in milliseconds between the last `setQuery` call and the reload it schedules; each new
     * call restarts the wait, so fast typing leads to a single search.
     */
    private static final long QUERY_SEARCH_DELAY = 650;
    /**
     * Page size passed to `search`; a page holding exactly this many items is taken to mean more
     * may follow.
     */
    private static final int DEFAULT_COUNT = 50;

    @Bean
    protected RestClient client;

    @Bean
    protected EventBus bus;

    /**
     * Bound to the looper of the thread that creates the manager; used for the delayed reload and
     * the posted `loadMore`.
     */
    final Handler handler = new Handler();

    private State state = State.Idle;
    private String error;
    /**
     * Holds every accepted page of the current query in order; the indexes given to `getProduct`
     * point into it.
     */
    final List<T> products = Lists.newArrayList();
    /**
     * Failed loads in a row; each accepted result sets it back to zero.
     */
    int errorCounter;
    String query;
    private int totalResults;

    /**
     * One shared runnable, so that `removeCallbacks` can cancel a pending delayed reload.
     */
    final Runnable reloadRunner = new Runnable() {
        @Override
        public void run() {
            reload();
        }
    };
    /**
     * Advanced by `reload`, `loadMore` and `reset`; a background result carries the value current
     * at its start and is thrown away unless that value still matches.
     */
    long requestId = 0;
    /**
     * Size of the last accepted page. It starts at `DEFAULT_COUNT` so the first list can page, and
     * `onLoadError` puts it back there so paging can be tried again.
     */
    int lastElementsCount = DEFAULT_COUNT;

    @Override
    public boolean isLoadingNew() {
        return state == State.FirstLoad;
    }

    @Override
    public void reset() {
         // Advancing `requestId` here makes any load still running stale, so its late result
         // cannot fill the cleared list again.
         products.clear(); totalResults = 0; query = ""; error = null; requestId++; setState(State.Idle);
    }

    @Override
    public T getProduct(int index) {
        logMessage("get product " + index);
        // Reading the last product is what asks for the next page, so a list scrolled to its end
        // drives paging.
        triggerLoadMoreIfNeeded(index);
        return products.get(index);
    }

    /**
     * Example: with 50 products and a full last page, index 49 posts `loadMore` and index 48 does
     * nothing. The call is posted rather than made directly, which keeps the state change out of
     * the running `getProduct`.
     */
    @SupposeUiThread
    void triggerLoadMoreIfNeeded(int index) {
        if (isLoading()) {
            logMessage("already loading, don't load more");
            return;
        }

        // A page shorter than `DEFAULT_COUNT` means the server ran out of results, so no further
        // page is asked for.
        if (lastElementsCount == DEFAULT_COUNT) {
            if (errorCounter > 15) {
                logMessage("max errors in row reached. stop load more to save battery");
                return;
            }

            if (index == products.size() - 1) {
                logMessage("didn't reach end of list, load more");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadMore();
                    }
                });
            } else {
                logMessage("reached end of list");
            }
        } else {
            logMessage("load more? lastElementsCount=" + lastElementsCount + ", max=" + DEFAULT_COUNT);
        }
    }

    @Override
    public int countProducts() {
        return products.size();
    }

    public int getTotalResults() {
        return totalResults;
    }

    public void clear() {
        reset();
    }

    protected void log(String msg) {
    }

    private void logMessage(String msg) {
        log(msg);
    }

    /**
     * Cancels any pending delayed reload, empties the list and starts again from offset 0; with an
     * empty query it only goes back to Idle with an empty list.
     */
    public void reload() {
        logMessage("reload, query >" + query +"<");
        cancelScheduledReload();
        products.clear();
        requestId++;
        if (TextUtils.isEmpty(getQuery())) {
            setState(State.Idle);
        } else {
            setState(State.FirstLoad);
            load(requestId, 0, getQuery());
        }
    }

    @Override
    public void loadMore() {
        logMessage("loadMore");
        setState(State.LoadMore);
        requestId++;
        load(requestId, products.size(), getQuery());
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        setQuery(query, false);
    }

    /**
     * Null and empty count as the same for both the old and the new query, so setting "" over null
     * changes nothing. A changed non-empty query reloads at once when `immediate` is set and
     * otherwise after `QUERY_SEARCH_DELAY`; an empty one clears everything through `reset`.
     */
    public void setQuery(String query, boolean immediate) {
        if (TextUtils.isEmpty(this.query)) {
            this.query = "";
        }
        if (TextUtils.isEmpty(query)) {
            query = "";
        }

        if (query.equals(this.query)) {
            return;
        }

        this.query = query;

        if (TextUtils.isEmpty(query)) {
            clear();
        } else if (immediate) {
            reload();
        } else {
            postReload();
        }
    }

    private void postReload()  {
        cancelScheduledReload();
        handler.postDelayed(reloadRunner, QUERY_SEARCH_DELAY);
    }

    private void cancelScheduledReload() {
        handler.removeCallbacks(reloadRunner);
    }

    public boolean hasQuery() {
        return !TextUtils.isEmpty(query);
    }

    /**
     * Runs off the UI thread. Failures other than `ApiException` are wrapped as an Unknown
     * `ApiException`, so `onLoadError` deals with one type only.
     */
    @Background
    void load(long requestId, int offset, String query) {
        logMessage("load in background from " + offset);
        try {
            Result result = search(offset, DEFAULT_COUNT, getQuery());
            updateProducts(requestId, result);
        } catch (ApiException e) {
            Timber.e( "Load list exception", e);
            onLoadError(requestId, e);
        } catch (Exception e) {
            Timber.e("Load list exception", e);
            onLoadError(requestId, new ApiException(ApiException.Type.Unknown, e));
        }
    }

    /**
     * Implemented per product type; returns the page starting at `from`, with up to `count` items,
     * together with the overall total.
     */
    abstract Result search(int from, int count, String query);

    @Override
    public String getError() {
        return error;
    }

    @Override
    public boolean hasError() {
        return !TextUtils.isEmpty(error);
    }

    @Override
    public boolean isIdle() {
        return state == State.Idle;
    }

    /**
     * Stale errors are dropped just like stale results. Going back to Idle makes `isLoading`
     * false, so a later `getProduct` on the last item can try paging again.
     */
    @UiThread
    void onLoadError(long requestId, ApiException e) {
        if (requestId != this.requestId) {
            log("Invalid request");
            return;
        }
        errorCounter++;
        error = strings.get(R.string.cant_load_data);
        lastElementsCount = DEFAULT_COUNT;
        setState(State.Idle);
    }

    /**
     * Both loading states append the page and take the server total; on a first load the list was
     * already emptied by `reload`. `lastElementsCount` records the page size that decides whether
     * paging continues.
     */
    @UiThread
    void updateProducts(final long requestId, Result result) {
        if (requestId != this.requestId) {
            log("Invalid request");
            return;
        }
        errorCounter = 0;
        error = null;
        lastElementsCount = result.getItems().size();
        logMessage("Update list with " + result.getItems().size());
        switch (state) {
            case FirstLoad:
                products.addAll(result.getItems());
                totalResults = result.getTotalResults();
                setState(State.Idle);
                break;
            case LoadMore:
                products.addAll(result.getItems());
                totalResults = result.getTotalResults();
                setState(State.Idle);
                break;
            default:
                Assert.fail("Cannot update list from this state " + state);
                break;
        }
    }

    @SupposeUiThread
    void setState(State state) {
        this.state = state;
        notifyChanged();
    }

    abstract protected void notifyChanged();

    private boolean isLoading() {
        return state != State.Idle;
    }

    @Bean
    Strings strings;

    abstract protected String getTag();

    /**
     * Idle means no request is outstanding; FirstLoad and LoadMore tell a fresh query from a
     * next-page request, and `isLoadingNew` is true only for FirstLoad.
     */
    public enum State {
        Idle, FirstLoad, LoadMore
    }

    /**
     * One page of items together with the server's total count of results for the query.
     */
    class Result {
        final List<T> items;
        final int totalResults;

        public Result(List<T> items, int totalResults) {
            this.items = items;
            this.totalResults = totalResults;
        }

        public List<T> getItems() {
            return items;
        }

        public int getTotalResults() {
            return totalResults;
        }
    }
}
