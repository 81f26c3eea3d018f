/*
 * Subclass of DeviceLimitFragment that fills in its argument, beans and views. onCreate reads
 * liveId from the arguments bundle and takes the adapter, devices manager, bus and player
 * configuration manager from their singleton getters. onViewCreated then triggers onViewChanged,
 * which binds recycler and loading, attaches the close click handler and calls setup.
 * FragmentBuilder_ stores liveId under the same "liveId" key that injectFragmentArguments_ reads,
 * so builder().liveId(x).build() produces a fragment whose liveId is x from onCreate on.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.AssignedDevicesManager_;
import pl.prilatro.obvolor.portal.managers.PlayerConfigurationManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.views.adapters.AssignedDevicesAdapter_;

public final class DeviceLimitFragment_ extends DeviceLimitFragment implements HasViews, OnViewChangedListener {

    /**
     * Has the same value as the literal key used by the builder and the argument reader.
     */
    public final static String LIVE_ID_ARG = "liveId";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is installed only around init_ and super.onCreate, so the
        // listener registered in init_ attaches to it. The previous notifier is restored
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, when there is no content view.
        return (contentView_ == null ? null : (T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass's view is kept if it returns one. Otherwise device_limit_fragment is
        // inflated without attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.device_limit_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Both view fields are cleared with the content view so the destroyed hierarchy is not
        // held. A later onCreateView and onViewChanged bind them again.
        super.onDestroyView();
        contentView_ = null;
        recycler = null;
        loading = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Arguments are injected before super.onCreate and before setup, both of which may read
        // liveId.
        injectFragmentArguments_();
        adapter = AssignedDevicesAdapter_.getInstance_(getActivity());
        devicesManager = AssignedDevicesManager_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        playerConfigurationManager = PlayerConfigurationManager_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recycler = ((RecyclerView) hasViews.internalFindViewById(R.id.recycler));
        loading = hasViews.internalFindViewById(R.id.loading);
        View view_close = hasViews.internalFindViewById(R.id.close);
        // The close view is optional. The click handler is attached only when the layout contains
        // it.
        if (view_close != null) {
            view_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DeviceLimitFragment_.this.close();
                }
            });
        }
        // setup runs after recycler and loading are assigned, because it uses recycler at once.
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        // A missing bundle or missing key leaves liveId null.
        if (args != null) {
            if (args.containsKey("liveId")) {
                liveId = ((Integer) args.getSerializable("liveId"));
            }
        }
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, DeviceLimitFragment> {

        public FragmentBuilder_ liveId(Integer liveId) {
            args.putSerializable("liveId", liveId);
            return this;
        }

        @Override
        public DeviceLimitFragment build() {
            DeviceLimitFragment_ fragment_ = new DeviceLimitFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
