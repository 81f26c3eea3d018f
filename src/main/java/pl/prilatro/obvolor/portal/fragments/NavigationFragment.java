/*
 * Drives the navigation drawer: a list backed by NavigationDrawerAdapter, a search box that opens
 * a SearchPagerV child fragment, and a logout control. Typing, the keyboard search action and both
 * TwoWayButton callbacks all lead to onQueryChanged, which passes the trimmed query to
 * SearchEpgManager only while the results fragment exists. showSearch adds that child under a
 * fixed tag, and cancelSearch or onClosed removes it and resets the box, so looking up the tag is
 * the "search visible" state. Adapter state is restored from the Bundle kept in onCreate, and the
 * event bus subscription lasts only from onResume to onPause.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FocusChange;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.managers.LoginManager;
import pl.prilatro.obvolor.portal.managers.PreferencesManager_;
import pl.prilatro.obvolor.portal.managers.SearchChannelManager;
import pl.prilatro.obvolor.portal.managers.SearchEpgManager;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.ReactsOnScroll;
import pl.prilatro.obvolor.portal.views.TwoWayButton;
import pl.prilatro.obvolor.portal.views.adapters.NavigationDrawerAdapter;

import timber.log.Timber;

@EFragment(R.layout.navigation_drawer)
public class NavigationFragment extends BaseFragment implements NavigationDrawerAdapter.Provider, ReactsOnScroll, TwoWayButton.OptionSelectListener {
    /**
     * Tag for adding and finding the results fragment; getResultsFragment and isSearchVisible work
     * only because it matches the replace call in showSearch.
     */
    private static final String TAG_SEARCH_RESULTS = "search_results";
    @ViewById
    protected ListView listView;
    @Bean
    protected NavigationDrawerAdapter adapter;
    @Bean
    protected LoginManager loginManager;
    @ViewById
    protected View logoutFrame;
    @ViewById
    protected EditText searchText;
    @ViewById
    protected View cancelSearch;
    @ViewById
    protected View searchResultsFrame;
    @ViewById
    protected TextView appVersion;
    @Bean
    protected EventBus bus;
    @Pref
    protected PreferencesManager_ preferencesManager;
    @Bean
    protected ToastUtils toastUtils;
    @Bean
    protected SearchEpgManager searchEpgManager;
    @Bean
    protected SearchChannelManager searchChannelManager;
    @Bean
    protected Strings strings;
    private int clickCounter;
    /**
     * Bundle kept from onCreate so that setup, which runs once views exist, can hand it to the
     * adapter; it is null on a fresh start.
     */
    private Bundle savedInstanceState;
    /**
     * One shared delayed task that focuses the box and opens the soft keyboard, so
     * cancelShowKeyboard can remove exactly the pending post. The null check covers the task
     * firing after the view fields have been nulled.
     */
    final Runnable keyboardShower = new Runnable() {
        public void run() {
            if (searchText == null) {
                return;
            }
            log("request focus");
            searchText.requestFocusFromTouch();
            AndroidUtils.showKeyboard(searchText);
        }
    };

    /**
     * Any pending keyboard request is dropped before the drawer closes, so the keyboard cannot
     * appear over a closed drawer.
     */
    @Click
    protected void mainDrawerContainer() {
        cancelShowKeyboard();
        getMainActivity().closeNavigationDrawer();
    }


    @TextChange(R.id.search_text)
    protected void searchTextChanged() {
        onQueryChanged();
    }

    /**
     * With no results fragment the text is not forwarded at all. Otherwise the EPG manager gets
     * the trimmed text and the channel manager gets an empty query.
     */
    private void onQueryChanged() {
        String str = searchText.getText().toString().trim();
        if (getResultsFragment() == null) {
            return;
        }
        searchEpgManager.setQuery(str);
        searchChannelManager.setQuery("");
    }

    /**
     * Undoes showSearch: removes the results child, hides the cancel button and results frame, and
     * empties the box. The pending keyboard post is cancelled before the keyboard is hidden, so a
     * late keyboardShower cannot reopen it after cancel.
     */
    @Click
    public void cancelSearch() {
        SearchPagerV resultsFragment = getResultsFragment();
        if (resultsFragment != null) {
            getChildFragmentManager().beginTransaction().remove(resultsFragment).commit();
        }
        cancelSearch.setVisibility(View.GONE);
        searchText.setText("");
        searchResultsFrame.setVisibility(View.INVISIBLE);
        searchText.clearFocus();
        cancelShowKeyboard();
        AndroidUtils.hideKeyboard(searchText);
        log("clear focus, cancel");
    }

    /**
     * Null when search is not open; the cast relies on only SearchPagerV being added under this
     * tag.
     */
    @Nullable
    private SearchPagerV getResultsFragment() {
        return (SearchPagerV) getChildFragmentManager().findFragmentByTag(TAG_SEARCH_RESULTS);
    }

    /**
     * A tap opens search even when the box already has focus, a case in which no focus-change
     * event would fire.
     */
    @Click
    protected void searchText() {
        toastUtils.dev("click");
        showSearch();
    }

    /**
     * Only gaining focus opens search; losing focus leaves results in place until cancelSearch or
     * onClosed.
     */
    @FocusChange(R.id.search_text)
    protected void onSearchFocusChanged(View view, boolean hasFocus) {
        log("focus changed: " + hasFocus);
        if (hasFocus) {
            showSearch();
        }
    }

    @Override
    protected void log(String message) {
        Timber.i("NAVIF " + message);
    }

    /**
     * Mini videos stop, and visibility and the keyboard post are applied on every call. The child
     * fragment is added only when none exists, so repeated clicks and focus events do not stack
     * fragments.
     */
    public void showSearch() {
        getMainActivity().stopMiniVideos();
        cancelSearch.setVisibility(View.VISIBLE);
        searchResultsFrame.setVisibility(View.VISIBLE);
        postShowKeyboard();
        if (isSearchVisible()) {
            return;
        }
        getChildFragmentManager().beginTransaction().replace(R.id.search_results_frame, SearchPagerV_.builder().build(), TAG_SEARCH_RESULTS).commit();
    }

    private void postShowKeyboard() {
        // Waits 500 ms before focusing; cancelShowKeyboard removes the post if the drawer closes
        // in between.
        searchText.postDelayed(keyboardShower, 500);
    }

    protected void cancelShowKeyboard() {
        searchText.removeCallbacks(keyboardShower);
    }

    public boolean isSearchVisible() {
        return getResultsFragment() != null;
    }

    /**
     * Restores adapter state before attaching the adapter, registers this as its provider, and
     * starts with the cancel button and version label hidden. The keyboard search action hides the
     * keyboard and re-sends the query; returning false for other actions leaves them to default
     * handling.
     */
    @AfterViews
    protected void setup() {
        adapter.onRestoreInstanceState(savedInstanceState);
        listView.setAdapter(adapter);
        adapter.setProvider(this);
        cancelSearch.setVisibility(View.GONE);

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    AndroidUtils.hideKeyboard(v);
                    onQueryChanged();
                    return true;
                } else {
                    return false;
                }
            }
        });

        appVersion.setVisibility(View.GONE);
    }

    @Click
    protected void appVersion() {
    }


    /**
     * Adapter state goes into the same Bundle that onCreate later keeps for setup.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        adapter.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
    }

    /**
     * Pairs with registration in onResume, so login events arrive only while the fragment is
     * resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    /**
     * Refreshes the list to catch login changes missed while unregistered. The null check covers
     * resuming before the views are bound.
     */
    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        adapter.notifyDataSetChanged();
        if (searchText != null) {
            log("clear focus, resume");
            searchText.clearFocus();
        }
    }

    @Click
    protected void logout() {
        loginManager.logout();
    }

    /**
     * Arrives through the event bus while resumed; refreshes the list and shows the logout frame
     * only when logged in.
     */
    @Subscribe
    public void onLoginStatusChange(LoginManager.LoginStatusChanged event) {
        adapter.notifyDataSetChanged();
        logoutFrame.setVisibility(loginManager.isLoggedIn() ? View.VISIBLE : View.GONE);
    }

    public void update() {
        adapter.update();
    }

    @Override
    public MainActivity.UiState getCurrentUiState() {
        return getMainActivity().getUiState();
    }

    /**
     * Drops the activity history before closing the drawer and opening the login screen.
     */
    @Override
    public void startSignIn() {
        getMainActivity().dropHistory();
        getMainActivity().closeNavigationDrawer();
        getMainActivity().showLogIn();
    }

    /**
     * Unlike logout(), this turns on animations in the login manager before logging out.
     */
    @Override
    public void startSignOut() {
        loginManager.makeAnimationsVisible();
        loginManager.logout();
    }

    @Override
    public void showSettings() {
        getMainActivity().closeNavigationDrawer();
        getMainActivity().showSettings();
    }

    /**
     * Called when the drawer closes: hides the keyboard, fully cancels search and resets the click
     * counter.
     */
    public void onClosed() {
        AndroidUtils.hideKeyboard(searchText);
        cancelSearch();
        clickCounter = 0;
    }

    /**
     * Scrolling the list hides the keyboard but keeps search open.
     */
    @Override
    public void onScrolled() {
        AndroidUtils.hideKeyboard(searchText);
    }

    /**
     * Both sides of the two-way button re-run the current query; this code does not read which
     * side was chosen.
     */
    @Override
    public void leftSelected() {
        onQueryChanged();
    }

    @Override
    public void rightSelected() {
        onQueryChanged();
    }
}
