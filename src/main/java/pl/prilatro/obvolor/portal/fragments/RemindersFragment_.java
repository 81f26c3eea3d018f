/*
 * Concrete subclass of RemindersFragment, created through builder(), that does the
 * AndroidAnnotations wiring for it. In onCreate it fills the @Bean fields and restores loadedOnce
 * from the Bundle. onCreateView falls back to inflating fragment_reminders. After each
 * onViewCreated it binds the @ViewById fields and calls setup(). onDestroyView clears the view
 * fields so no detached hierarchy is held until the next view is created.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.managers.ReminderManager_;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.adapters.RemindersAdapterV_;

public final class RemindersFragment_
    extends RemindersFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // For the length of init_ this fragment's own notifier is made current, so
        // registerOnViewChangedListener attaches this listener to it; the previous notifier is
        // restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Before onCreateView and after onDestroyView there is no content view, so every lookup
        // yields null.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view is used if it supplies one. Otherwise the layout is inflated without
        // attaching it, because the fragment framework adds the returned view to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_reminders, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        recyclerView = null;
        toolbar = null;
        loading = null;
        noData = null;
    }

    /**
     * Each bean is obtained with the host activity as context, so this runs in onCreate while the
     * fragment is attached. Saved state is restored last, once the fields exist.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loginManager = LoginManager_.getInstance_(getActivity());
        restClient = RestClient_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        reminderManager = ReminderManager_.getInstance_(getActivity());
        loginManager = LoginManager_.getInstance_(getActivity());
        itemSizeResolver = ItemSizeResolver_.getInstance_(getActivity());
        adapter = RemindersAdapterV_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after the content view is stored, and it repeats on every view recreation, so
        // setup() runs again each time with freshly bound views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static RemindersFragment_.FragmentBuilder_ builder() {
        return new RemindersFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The toolbar lookup gives null when the layout lacks it, which is the case setup() checks
        // for.
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        loading = hasViews.internalFindViewById(R.id.loading);
        noData = hasViews.internalFindViewById(R.id.no_data);
        setup();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in restoreSavedInstanceState_.
        outState.putBoolean("loadedOnce", loadedOnce);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A fresh creation has no Bundle, so loadedOnce keeps its default of false.
        if (savedInstanceState == null) {
            return ;
        }
        loadedOnce = savedInstanceState.getBoolean("loadedOnce");
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<RemindersFragment_.FragmentBuilder_, RemindersFragment>
    {


        @Override
        public RemindersFragment build() {
            // The builder creates this subclass rather than RemindersFragment, so the wiring above
            // runs, and it passes on the arguments collected in args.
            RemindersFragment_ fragment_ = new RemindersFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
