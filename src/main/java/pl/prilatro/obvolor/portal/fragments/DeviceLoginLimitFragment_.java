/*
 * A subclass of DeviceLoginLimitFragment that wires it up at runtime and is built through its
 * nested FragmentBuilder_. In onCreate it reads the deviceName and limit arguments and fetches the
 * adapter, REST client, app state controller and event bus instances. onCreateView inflates
 * device_limit_fragment when the base class returns no view. onViewCreated then binds recycler,
 * loading and the close button before calling setup(). loadDevicesInt and toggleInt run the base
 * logic on a background executor. onDevicesFetched, onToggleFailed and onToggleSuccess run the
 * base logic on the UI thread, so results from background work reach views on the main thread.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.parceler.Parcels;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.AppStateController_;
import pl.prilatro.obvolor.portal.models.Device;
import pl.prilatro.obvolor.portal.models.Limit;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.views.adapters.AssignedDevicesAdapter_;

public final class DeviceLoginLimitFragment_
    extends DeviceLoginLimitFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Argument keys; injectFragmentArguments_ and the builder use the same strings as literals, so
     * any rename must change all three places together.
     */
    public final static String DEVICE_NAME_ARG = "deviceName";
    public final static String LIMIT_ARG = "limit";
    private View contentView_;
    /**
     * Per-instance notifier that collects the listener registered in init_ and fires it from
     * onViewCreated, once the view exists.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier the current one so registerOnViewChangedListener in init_
        // attaches to it, then restores the previous one. init_ runs before super.onCreate so
        // arguments and beans are already set when the base onCreate executes.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no view, so every lookup yields null
        // and onViewChanged gets null fields.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by the base class wins; only a null result falls back to inflating the
        // layout, with attachToRoot false because the fragment manager adds it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.device_limit_fragment, container, false);
        }
        return contentView_;
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Drops view references so a fragment kept alive without a view, for example on the back
        // stack, does not hold the old hierarchy.
        contentView_ = null;
        recycler = null;
        loading = null;
    }

    /**
     * Runs during onCreate, when getActivity() is already available for the getInstance_ lookups.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        adapter = AssignedDevicesAdapter_.getInstance_(getActivity());
        client = RestClient_.getInstance_(getActivity());
        appStateController = AppStateController_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, which binds the views and then calls setup().
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * A convenience builder for creating DeviceLoginLimitFragment fragment instances.
     * @see DeviceLoginLimitFragment_.FragmentBuilder_
     * @return a builder to create any arguments
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        recycler = ((RecyclerView) hasViews.internalFindViewById(R.id.recycler));
        loading = hasViews.internalFindViewById(R.id.loading);
        View view_close = hasViews.internalFindViewById(R.id.close);
        // The close view may be absent from the layout; in that case no listener is attached and
        // close() is never triggered from here.
        if (view_close!= null) {
            view_close.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DeviceLoginLimitFragment_.this.close();
                }

            }
            );
        }
        // Called last, so setup() sees every bound field (null for any id missing from the
        // layout).
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        // With no arguments bundle, or a missing key, the fields keep their defaults.
        if (args!= null) {
            if (args.containsKey("deviceName")) {
                deviceName = args.getString("deviceName");
            }
            if (args.containsKey("limit")) {
                // The builder stores limit as a Parcels wrapper, and unwrap turns it back into the
                // Limit model.
                limit = Parcels.unwrap(args.getParcelable("limit"));
            }
        }
    }

    protected void onDevicesFetched(final List<Device> freeSlotDevices) {
        // Posts the base handler to the main thread with an empty id and no delay, so it may be
        // called from the background tasks below.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DeviceLoginLimitFragment_.super.onDevicesFetched(freeSlotDevices);
            }

        }
        , 0L);
    }

    protected void onToggleFailed(final ApiException ex) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DeviceLoginLimitFragment_.super.onToggleFailed(ex);
            }

        }
        , 0L);
    }

    protected void onToggleSuccess() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DeviceLoginLimitFragment_.super.onToggleSuccess();
            }

        }
        , 0L);
    }

    protected void loadDevicesInt() {
        // Runs the base loading logic on the BackgroundExecutor with no delay. Any Throwable goes
        // to the default uncaught exception handler rather than staying inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    DeviceLoginLimitFragment_.super.loadDevicesInt();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    protected void toggleInt(final String newDeviceId, final String oldDeviceId) {
        // Same background dispatch as loadDevicesInt; both device ids are passed through
        // unchanged.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    DeviceLoginLimitFragment_.super.toggleInt(newDeviceId, oldDeviceId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * A fluent builder for DeviceLoginLimitFragment fragment.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, DeviceLoginLimitFragment>
    {


        @Override
        public DeviceLoginLimitFragment build() {
            // Instantiates this subclass rather than the base so that init_ and view binding take
            // place. The accumulated args bundle becomes the fragment's arguments.
            DeviceLoginLimitFragment_ fragment_ = new DeviceLoginLimitFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ deviceName(String deviceName) {
            args.putString("deviceName", deviceName);
            return this;
        }

        public FragmentBuilder_ limit(Limit limit) {
            // Wrapping with Parcels lets the Limit model be stored as a Parcelable in the Bundle;
            // injectFragmentArguments_ unwraps it.
            args.putParcelable("limit", org.parceler.Parcels.wrap(limit));
            return this;
        }

    }

}
