/*
 * Concrete subclass that fills in everything NavigationFragment declares by annotation. onCreate
 * fills the bean and preference fields through init_ while this fragment's notifier is installed.
 * onCreateView inflates the navigation_drawer layout and keeps its root, and onViewCreated fires
 * onViewChanged. onViewChanged looks up each view by id, attaches click, focus and text listeners
 * that call the parent's handlers, and then calls setup. onDestroyView nulls the root and every
 * view field, which is why the parent checks searchText for null; instances come from builder().
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.managers.PreferencesManager_;
import pl.prilatro.obvolor.portal.managers.SearchChannelManager_;
import pl.prilatro.obvolor.portal.managers.SearchEpgManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.adapters.NavigationDrawerAdapter_;

public final class NavigationFragment_ extends NavigationFragment
        implements HasViews, OnViewChangedListener {

    /**
     * Notifier this instance registers with in init_ and fires from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view from onCreateView; it is null before that and after onDestroyView, and lookups
     * then return null.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier so the registration in init_ attaches to it, then
        // restores the previous one. init_ runs first so the beans are set before the parent's
        // onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast to whatever view type the caller expects.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the parent's view if it returns one; otherwise it inflates the layout without
        // attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.navigation_drawer, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // After teardown every view field is nulled, so code that runs later, such as
        // keyboardShower, must expect nulls.
        super.onDestroyView();
        contentView_ = null;
        listView = null;
        logoutFrame = null;
        searchText = null;
        cancelSearch = null;
        searchResultsFrame = null;
        appVersion = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Preferences get a new object for each fragment, while the other beans come from
        // getInstance_ with the activity.
        preferencesManager = new PreferencesManager_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        adapter = NavigationDrawerAdapter_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        searchEpgManager = SearchEpgManager_.getInstance_(getActivity());
        searchChannelManager = SearchChannelManager_.getInstance_(getActivity());
        strings = Strings_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        loginManager = LoginManager_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged, and through it setup, once the root view exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static NavigationFragment_.FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Each listener is attached only if its view is found in the layout. The search box is looked
     * up a second time as a TextView for the text watcher, which forwards only onTextChanged.
     * setup runs last, after all fields and listeners are in place.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        listView = (ListView) hasViews.internalFindViewById(R.id.list_view);
        logoutFrame = hasViews.internalFindViewById(R.id.logout_frame);
        searchText = (EditText) hasViews.internalFindViewById(R.id.search_text);
        cancelSearch = hasViews.internalFindViewById(R.id.cancel_search);
        searchResultsFrame = hasViews.internalFindViewById(R.id.search_results_frame);
        appVersion = (TextView) hasViews.internalFindViewById(R.id.app_version);
        // These two views are needed only for their listeners, so they are locals rather than
        // fields.
        View view_main_drawer_container = hasViews.internalFindViewById(R.id.main_drawer_container);
        View view_logout = hasViews.internalFindViewById(R.id.logout);
        if (view_main_drawer_container != null) {
            view_main_drawer_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NavigationFragment_.this.mainDrawerContainer();
                }
            });
        }
        if (appVersion != null) {
            appVersion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NavigationFragment_.this.appVersion();
                }
            });
        }
        if (cancelSearch != null) {
            cancelSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NavigationFragment_.this.cancelSearch();
                }
            });
        }
        if (searchText != null) {
            searchText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NavigationFragment_.this.searchText();
                }
            });
            searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    NavigationFragment_.this.onSearchFocusChanged(view, hasFocus);
                }
            });
        }
        if (view_logout != null) {
            view_logout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NavigationFragment_.this.logout();
                }
            });
        }
        TextView view_search_text = (TextView) hasViews.internalFindViewById(R.id.search_text);
        if (view_search_text != null) {
            view_search_text.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    NavigationFragment_.this.searchTextChanged();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        setup();
    }

    /**
     * Builds the subclass rather than the parent so the annotated fields get filled; the collected
     * args become the fragment arguments.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, NavigationFragment> {

        @Override
        public NavigationFragment build() {
            NavigationFragment_ fragment_ = new NavigationFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
