/*
 * Concrete subclass of TvOnlineFragment, created through builder(), that fills its injected beans
 * and bound views in a fixed order. init_ runs during onCreate under this fragment's own notifier,
 * and the views are bound and setup is called once onViewCreated fires that notifier. Its beans
 * include an item size resolver, an adapter, a main-sections provider and an auto-swiper, each
 * fetched from its getInstance_ factory with the activity as context. notifyEpgInvalid is
 * forwarded to the main thread, and onDestroyView clears the four view fields together with the
 * content view.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import carbon.widget.ImageView;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.MainSectionsProvider_;
import pl.prilatro.obvolor.portal.managers.PreferencesManager_;
import pl.prilatro.obvolor.portal.utils.AutoSwiper_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.adapters.TvOnlineAdapter_;

public final class TvOnlineFragment_ extends TvOnlineFragment implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is restored after super.onCreate, which keeps this fragment's
        // registration out of whatever notifier was current before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookups before onCreateView or after onDestroyView yield null, because no content view
        // is held then.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates fragment_tv_online, unattached to the container, only when the superclass
        // returns no view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_tv_online, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The fields are nulled only after the superclass teardown, so the superclass still sees
        // them while it tears down.
        super.onDestroyView();
        contentView_ = null;
        recyclerView = null;
        handContainer = null;
        hand = null;
        loading = null;
    }

    private void init_(Bundle savedInstanceState) {
        preferencesManager = new PreferencesManager_(getActivity());
        // Registers with the notifier that onCreate swapped in, which is why init_ must run
        // between the two replaceNotifier calls.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        bus = EventBus_.getInstance_(getActivity());
        itemSizeResolver = ItemSizeResolver_.getInstance_(getActivity());
        adapter = TvOnlineAdapter_.getInstance_(getActivity());
        provider = MainSectionsProvider_.getInstance_(getActivity());
        autoSwiper = AutoSwiper_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged on this fragment once its view exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout leaves its field null; setup is still called after all
        // four lookups.
        recyclerView = hasViews.internalFindViewById(R.id.recyclerView);
        handContainer = hasViews.internalFindViewById(R.id.hand_container);
        hand = hasViews.internalFindViewById(R.id.hand);
        loading = hasViews.internalFindViewById(R.id.loading);
        setup();
    }

    @Override
    public void notifyEpgInvalid(final int liveId) {
        // Wrapped so that the base notifyEpgInvalid runs on the main thread through
        // UiThreadExecutor, with an empty id and no delay.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TvOnlineFragment_.super.notifyEpgInvalid(liveId);
            }
        }, 0L);
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, TvOnlineFragment> {

        @Override
        public TvOnlineFragment build() {
            TvOnlineFragment_ fragment_ = new TvOnlineFragment_();
            // Copies the builder's args bundle onto the new fragment before returning it.
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
