/*
 * Keeps the signed-in user's favorite products in memory and mirrors add and remove requests to
 * the server. A load or a toggle first marks its state on the calling thread (the loading flag or
 * a pending entry). It then starts a background call, and a UI-thread callback applies the result.
 * favoritesSet answers membership, and favorites keeps the server's order for lookups by position.
 * A pending entry overrides both while its request is in flight. Listeners hear of changes through
 * StateChanged for the whole list and ItemStateChanged for a single product, both posted on the
 * event bus.
 */
package pl.prilatro.obvolor.portal.managers;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.models.Bookmarks;
import pl.prilatro.obvolor.portal.models.FavoriteBookmark;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class FavoritesManager {
    @Bean
    EventBus bus;
    @Bean
    protected RestClient client;
    @Bean
    protected Strings strings;
    @Bean
    protected ErrorManager errorManager;
    @Bean
    protected LoginManager loginManager;
    @Bean
    protected ToastUtils toastUtils;

    /**
     * Set by a login change or by a completed add or remove. reloadIfDirty then refetches the
     * whole list. A successful load or clear resets it.
     */
    private boolean dirty;
    protected boolean loading;
    /**
     * Starts false so the first ensureLoaded fetches. A failed load sets it false again, so the
     * next ensureLoaded retries.
     */
    protected boolean lastLoadSuccess = false;

    public boolean isLoading() {
        return loading;
    }

    @AfterInject
    protected void setup() {
        // Registration is what lets onLoginStateChanged receive LoginStatusChanged events from the
        // bus.
        bus.register(this);
    }

    @Subscribe
    public void onLoginStateChanged(LoginManager.LoginStatusChanged e) {
        // Only marks the list stale. The fetch happens on the next reloadIfDirty, and only if the
        // user is logged in by then.
        dirty = true;
    }

    /**
     * Also drops pending entries, so a favorite request still in flight finds nothing to remove
     * and onFavorited ignores its success. Setting lastLoadSuccess true keeps ensureLoaded from
     * fetching until reload is called.
     */
    public void clear() {
        loading = false;
        favorites.clear();
        favoritesMap.clear();
        favoritesSet.clear();
        pendingOperations.clear();

        lastLoadSuccess = true;
        dirty = false;
        notifyStateChanged();
    }

    public void reloadIfDirty() {
        // A running load always wins, so this never starts a second fetch on top of one in
        // progress.
        if (loading) {
            return;
        }

        if (!dirty) {
            return;
        }

        if (! loginManager.isLoggedIn()) {
            return;
        }

        reload();
    }

    /**
     * Unlike reloadIfDirty, this ignores dirty and fetches only when no load has succeeded yet or
     * the last one failed.
     */
    public void ensureLoaded() {
        if (loading) {
            return;
        }

        if (lastLoadSuccess) {
            return;
        }

        if (! loginManager.isLoggedIn()) {
            return;
        }

        reload();
    }

    public void reload() {
        // reload itself does not check loading; only reloadIfDirty and ensureLoaded guard against
        // overlapping fetches. loading is set before the background start, so those guards and
        // StateChanged listeners see it at once.
        loading = true;
        notifyStateChanged();
        loadInBkg();
    }

    @Background
    protected void loadInBkg() {
        try {
            // Blocks on the worker thread. Success and ApiException are both handed to UI-thread
            // callbacks, so the collections are not touched here.
            Bookmarks wrapper = client.getApi().getFavorites();
            onLoadSuccess(wrapper);
        } catch (ApiException e) {
            onLoadFailed(e);
        }
    }

    @UiThread
    protected void onLoadFailed(ApiException e) {
        loading = false;
        lastLoadSuccess = false;

        // Cleared on failure so hasNoData does not report an empty list when the fetch never
        // returned one.
        noData = false;
        notifyStateChanged();
        // The retry path calls reload directly, bypassing the loading guard.
        errorManager.onError(this, e, strings.get(R.string.cant_load_data), new ErrorManager.ErrorRetry() {
            @Override
            public void retry() {
                reload();
            }
        });
    }

    /**
     * desiredState is the value the product will have if its request succeeds. isFavorite returns
     * it so the row shows the requested state before the server answers.
     */
    private class PendingFavChange {
        int id;
        boolean desiredState;

        public PendingFavChange(int id, boolean desiredState) {
            this.id = id;
            this.desiredState = desiredState;
        }
    }

    /**
     * Keyed by product id. toggleState refuses to start a second request for an id that already
     * has an entry.
     */
    final Map<Integer, PendingFavChange> pendingOperations = Maps.newHashMap();
    /**
     * Holds only server results in their order. Toggles do not touch it, so getCount and
     * getProduct lag until the next successful load.
     */
    final List<Bookmarks.ProductWrapper> favorites = Lists.newArrayList();
    final Map<Integer, Bookmarks.ProductWrapper> favoritesMap = Maps.newHashMap();
    /**
     * Updated by loads, completed toggles and setFavorite, so it can hold ids that favorites does
     * not yet contain.
     */
    final Set<Integer> favoritesSet = Sets.newHashSet();

    public boolean isOperationInProgress(final int id) {
        return pendingOperations.containsKey(id);
    }

    public boolean isFavorite(final int id) {
        return isFavorite(id, false);
    }

    /**
     * Checks run in this order: logged out gives false even with a request pending; a pending
     * entry's desiredState comes next; set membership is last. Example: id 7 is not in the set and
     * has no pending entry. With assumeFavorite true the result is true; with a pending unfavorite
     * for 7 it is false.
     */
    public boolean isFavorite(final int id, boolean assumeFavorite) {
        if (! loginManager.isLoggedIn()) {
            return false;
        }

        if (isOperationInProgress(id)) {
            return pendingOperations.get(id).desiredState;
        }

        return favoritesSet.contains(id) || assumeFavorite;
    }

    /**
     * The direction comes from favoritesSet, not from any pending state. type is passed through,
     * but only the remove call sends it.
     */
    public void toggleState(final int id, final String type) {
        if (isOperationInProgress(id)) {
            return;
        }

        if (! loginManager.isLoggedIn()) {
            showNotLoggedInInfo();
            return ;
        }

        if (favoritesSet.contains(id)) {
            startUnfavorite(id, type);
        } else {
            startFavorite(id, type);
        }
    }

    protected void startFavorite(int id, String type) {
        // The pending entry is stored before the notification, so listeners calling isFavorite
        // during the event already see the requested state.
        pendingOperations.put(id, new PendingFavChange(id, true));
        notifyItemStateChanged(id);
        favoriteInBkg(id, type);
    }

    protected void startUnfavorite(int id, String type) {
        pendingOperations.put(id, new PendingFavChange(id, false));
        notifyItemStateChanged(id);
        unfavoriteInBkg(id, type);
    }

    @Background
    protected void favoriteInBkg(int id, String type) {
        try {
            // The add request carries only the id; type is not sent.
            client.getApi().addFavorite(new FavoriteBookmark(id, null));
            onFavorited(id);
        } catch (ApiException e) {
            onFavoriteFailed(id, e);
        }
    }

    @Background
    protected void unfavoriteInBkg(int id, String type) {
        try {
            client.getApi().deleteFavorite(id, type);
            onUnfavorited(id);
        } catch (ApiException e) {
            onUnfavoriteFailed(id, e);
        }
    }

    @UiThread
    protected void onFavoriteFailed(int id, ApiException e) {
        // Only the pending entry is removed and the set is left alone, so isFavorite falls back to
        // the state before the toggle.
        pendingOperations.remove(id);
        notifyItemStateChanged(id);

        if (e.getType() == ApiException.Type.Unauthorized) {
            showNotLoggedInInfo();
        }
    }

    private void showNotLoggedInInfo() {
        bus.post(new MainActivity.ShowLoginScreen());
    }

    @UiThread
    protected void onFavorited(int id) {
        // remove returns null when clear or setFavorite has already dropped the entry. The late
        // success is then discarded instead of re-adding the id.
        if (pendingOperations.remove(id) == null) {
            return;
        }

        favoritesSet.add(id);
        // Only the set changes here. Marking dirty lets the next reloadIfDirty bring favorites and
        // favoritesMap back in line with the server.
        dirty = true;
        notifyItemStateChanged(id);
    }

    @UiThread
    protected void onUnfavoriteFailed(int id, ApiException e) {
        if (pendingOperations.remove(id) == null) {
            return;
        }

        notifyItemStateChanged(id);

        if (e.getType() == ApiException.Type.Unauthorized) {
            showNotLoggedInInfo();
        }
    }

    @UiThread
    protected void onUnfavorited(int id) {
        // Removes the id from the set whether or not a pending entry is still present.
        pendingOperations.remove(id);
        favoritesSet.remove(id);
        dirty = true;
        notifyItemStateChanged(id);
    }

    private void notifyItemStateChanged(int id) {
        bus.post(new ItemStateChanged(id));
    }

    /**
     * Skips toggleState's login and in-progress checks, and replaces any pending entry already
     * stored for the id.
     */
    public void unfavorite(int id, String type) {
        startUnfavorite(id, type);
    }

    /**
     * Changes the set without a network call or a bus event. Dropping the pending entry makes a
     * later onFavorited for this id a no-op.
     */
    public void setFavorite(int id, boolean isFavorited) {
        pendingOperations.remove(id);
        if (isFavorited) {
            favoritesSet.add(id);
        } else {
            favoritesSet.remove(id);
        }
    }

    private boolean noData;

    public boolean hasNoData() {
        // True only after a load succeeded with zero items and while no new load is running.
        return !isLoading() && noData;
    }

    @UiThread
    protected void onLoadSuccess(Bookmarks wrapper) {
        // All three collections are rebuilt from scratch. If the server repeats a product id, the
        // list keeps both entries and the map keeps the last one.
        favorites.clear();
        favoritesMap.clear();
        favoritesSet.clear();

        if (wrapper.size() > 0) {
            for (Bookmarks.ProductWrapper w: wrapper.getItems()) {
                int productId = w.getItem().getId();
                favorites.add(w);
                favoritesMap.put(productId, w);
                favoritesSet.add(productId);
            }
        }

        noData = favorites.isEmpty();
        loading = false;
        lastLoadSuccess = true;
        dirty = false;
        Timber.i("notify about new favs, count=" + getCount());
        notifyStateChanged();
    }

    public int getCount() {
        return favorites.size();
    }

    /**
     * position indexes the server order in favorites; a position outside 0..getCount()-1 throws
     * from List.get.
     */
    public Product getProduct(int position) {
        return favorites.get(position).getItem();
    }

    /**
     * Carries the product id so a listener can refresh one row instead of the whole list.
     */
    public class ItemStateChanged {
        private final int productId;

        public ItemStateChanged(int productId) {
            this.productId = productId;
        }

        public int getProductId() {
            return productId;
        }
    }

    public class StateChanged {

    }

    private void notifyStateChanged() {
        bus.post(new StateChanged());
    }
}
