/*
 * Concrete subclass of TvOnlineFragmentTab that fills the bean and preference fields its
 * annotations ask for and binds its views; it is the class that is actually instantiated, through
 * builder(). onCreate makes this fragment's notifier current while init_ runs, so the listener
 * registration inside init_ lands on that notifier. onViewCreated then fires the notifier, which
 * binds recyclerView and loading from contentView_ and calls setup. notifyEpgInvalid is rerouted
 * to the main thread, and onDestroyView drops the view references once the view is gone.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.PreferencesManager_;
import pl.prilatro.obvolor.portal.managers.TvOnlineCategoryProvider_;
import pl.prilatro.obvolor.portal.managers.TvOnlineTabProvider_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.adapters.TvOnlineTabAdapter_;

public final class TvOnlineFragmentTab_
        extends TvOnlineFragmentTab
        implements HasViews, OnViewChangedListener {

    /**
     * Per-fragment notifier, made current only for the span of init_ and super.onCreate.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier swaps the shared current notifier and returns the previous one, which is
        // put back afterwards so that later registrations by other components are not attached
        // here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, when no content view is held.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the superclass returns no view, the fragment_tv_online_tab layout is inflated without
        // attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_tv_online_tab, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // super runs first, so the base class can still remove its layout listener and reach
        // recyclerView before the fields are nulled.
        super.onDestroyView();
        contentView_ = null;
        recyclerView = null;
        loading = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Each bean is obtained from its getInstance_ factory with the activity as context;
        // preferencesManager is constructed directly.
        preferencesManager = new PreferencesManager_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        bus = EventBus_.getInstance_(getActivity());
        categoryProvider = TvOnlineCategoryProvider_.getInstance_(getActivity());
        adapter = TvOnlineTabAdapter_.getInstance_(getActivity());
        provider = TvOnlineTabProvider_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged once the view exists, which is where setup finally runs.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Both views are bound by id before setup, because setup uses recyclerView at once.
        recyclerView = hasViews.internalFindViewById(R.id.recyclerView);
        loading = hasViews.internalFindViewById(R.id.loading);
        setup();
    }

    @Override
    public void notifyEpgInvalid(final int liveId) {
        // Handed to UiThreadExecutor with an empty id and zero delay, so the base implementation
        // runs on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TvOnlineFragmentTab_.super.notifyEpgInvalid(liveId);
            }
        }, 0L);
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, TvOnlineFragmentTab> {

        @Override
        public TvOnlineFragmentTab build() {
            TvOnlineFragmentTab_ fragment_ = new TvOnlineFragmentTab_();
            // args is filled by the builder, so any arguments set on it reach the fragment through
            // setArguments.
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
