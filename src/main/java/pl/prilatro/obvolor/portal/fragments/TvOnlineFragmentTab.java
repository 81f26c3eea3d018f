/*
 * Shows the TV-online tab as a vertical list of sections taken from a shared tab provider, with a
 * child category fragment hosted in the categories container. setup runs once the views are bound:
 * it adds the category fragment if it is missing, attaches the adapter and passes itself to the
 * adapter as its ChannelProvider. The adapter then gets its section counts, its sections, program
 * clicks and EPG invalidation through this fragment, which hands them on to the provider. While
 * the fragment is resumed it listens on the event bus and refreshes the loading view and the
 * adapter whenever the provider reports an update. The list's layout manager and item width are
 * applied after the first layout pass and again on each later size change.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.managers.HideUnavailableManager;
import pl.prilatro.obvolor.portal.managers.PreferencesManager_;
import pl.prilatro.obvolor.portal.managers.TvOnlineCategoryProvider;
import pl.prilatro.obvolor.portal.managers.TvOnlineTabProvider;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.models.MainSections;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.adapters.TvOnlineTabAdapter;

import timber.log.Timber;

@EFragment(R.layout.fragment_tv_online_tab)
public class TvOnlineFragmentTab extends BaseFragment implements TvOnlineTabAdapter.ChannelProvider {
    /**
     * Tag for the category child fragment, so that setup can find it again after recreation
     * instead of adding a second copy.
     */
    private static final String TAG_CATEGORIES = "tvo_categories_tag";

    @ViewById
    protected RecyclerView recyclerView;
    @Bean
    protected TvOnlineTabAdapter adapter;
    @Bean
    protected TvOnlineTabProvider provider;
    @Bean
    protected TvOnlineCategoryProvider categoryProvider;
    @Bean
    protected EventBus bus;
    @ViewById
    protected View loading;

    @Pref
    protected PreferencesManager_ preferencesManager;
    @Bean
    protected ToastUtils toastUtils;

    private LinearLayoutManager layoutManager;
    private CategoryFragment categoryFragment;

    @AfterViews
    protected void setup() {
        recyclerView.setHasFixedSize(true);
        // The child fragment manager restores its children on recreation, so the lookup by tag
        // comes first, and a new category fragment is built and committed only when none is found.
        categoryFragment = (CategoryFragment) getChildFragmentManager().findFragmentByTag(TAG_CATEGORIES);

        if (categoryFragment == null) {
            categoryFragment = CategoryFragment_.builder().source(CategoryFragment.Source.TvOnline).build();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.categories, categoryFragment, TAG_CATEGORIES)
                    .commit();
        }

        // Sizes read at this point can still be zero before the first layout pass, so the
        // measurement is posted to run on a later turn of the message loop.
        postMeasure();
        recyclerView.setAdapter(adapter);
        adapter.setChannelProvider(this);

        // isFirstRun comes from the base class; only on that run is the category selection cleared
        // and the provider fully reloaded, while later resumes rely on reloadEasy in onResume.
        if (isFirstRun()) {
            categoryProvider.selectNone(false);
            provider.reload();
        }

        // Baseline sizes for gll, which reapplies sizing only when one of them differs from the
        // current list size.
        oldHeight = recyclerView.getHeight();
        oldWidth = recyclerView.getWidth();
        getView().getViewTreeObserver().addOnGlobalLayoutListener(gll);

    }

    private void postMeasure() {
        // The Handler is bound to the current thread's looper, and setup runs on the main thread,
        // so the runnable also runs there; the activity check skips it if the fragment was
        // detached before it ran.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                setOrientationAndSize(getActivity().getResources().getConfiguration().orientation, recyclerView.getWidth(), recyclerView.getHeight());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with unregister in onPause, so bus events reach this fragment
        // only while it is resumed, and update then picks up any change missed while paused.
        bus.register(this);
        update();
        provider.reloadEasy();
    }

    private void update() {
        // The loading view is visible exactly while the provider reports loading; called on resume
        // and on each Updated event.
        loading.setVisibility(provider.isLoading() ? View.VISIBLE : View.GONE);
        adapter.update();
    }

    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    @Override
    public void programClicked(Epg epg, EpgProgram program) {
        // Any program click opens the whole channel for its EPG; the clicked program itself is not
        // used.
        getMainActivity().showChannel(epg);
    }

    @Override
    public MainSections.Section getSection(int position) {
        return provider.getSection(position);
    }

    @Override
    public int countSections() {
        return provider.countSections();
    }

    @UiThread
    @Override
    public void notifyEpgInvalid(int liveId) {
        provider.reloadEasy();
    }

    @Override
    public boolean isOnTop() {
        // Returns false while detached, so the event handlers do nothing instead of reaching a
        // null activity.
        if (getActivity() == null) {
            return false;
        }
        return getMainActivity().isTvOnlineActive();
    }

    @Subscribe
    public void onEvent(TvOnlineTabProvider.Updated event) {
        update();
    }

    @Subscribe
    public void onEvent(MainActivity.ViewHierarchyChanged event) {
        // A full adapter refresh is done only while the TV-online section is the active one.
        if (!isOnTop()) {
            return;
        }
        adapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    int oldHeight, oldWidth;

    // Re-applies layout settings whenever the list's size changes.
    final ViewTreeObserver.OnGlobalLayoutListener gll = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Global layout fires on every layout pass of the hierarchy. For example, a list that
            // goes from 1080 to 1920 wide stores 1920 and calls setOrientationAndSize with width
            // 1920, while a pass at the same size does nothing.
            Timber.i("TOFT on global lay");
            // Returns early once the list reference has been cleared.
            if (null == recyclerView) {
                return;
            }
            if (recyclerView.getHeight() != oldHeight || recyclerView.getWidth() != oldWidth) {
                oldHeight = recyclerView.getHeight();
                oldWidth = recyclerView.getWidth();
                Timber.i("TOFT lay changed " + recyclerView.getWidth() + " " + recyclerView.getHeight());
                setOrientationAndSize(getActivity().getResources().getConfiguration().orientation, recyclerView.getWidth(), recyclerView.getHeight());
            }
        }
    };

    @Override
    public void onDestroyView() {
        Timber.i("TOFT on global lay unregister");
        // Removes the same gll instance that setup added, while getView still returns the view, so
        // the listener is not left on the view tree.
        getView().getViewTreeObserver().removeOnGlobalLayoutListener(gll);
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Timber.i("TOFT config changed");
    }

    /**
     * The layout manager is created once per list view and attached only if the list has none. The
     * list is always made vertical and each item gets the full list width.
     */
    private void setOrientationAndSize(int orientation, int width, int height) {
        if (getActivity() == null) {
            return;
        }

        // A LinearLayoutManager can be attached to only one RecyclerView, so after the view is
        // recreated the new list has no manager and a fresh one is built, even though the field
        // still holds the old one.
        if (null == layoutManager || null == recyclerView.getLayoutManager()) {
            log("no layout manager instance");
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        }

        if (null == recyclerView.getLayoutManager()) {
            log("no layout manager set");
            recyclerView.setLayoutManager(layoutManager);
        }
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter.setItemWidth(width);
    }


    @Override
    protected void log(String message) {
        // Prefixes each message with TVOFT in Timber's info log.
        Timber.i("TVOFT " + message);
    }

    @Subscribe
    public void onEvent(HideUnavailableManager.HideStateChanged event) {
        // A change to the hide-unavailable setting triggers a full reload, as on first run, rather
        // than reloadEasy.
        provider.reload();
    }


}
