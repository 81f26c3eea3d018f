/*
 * A subclass of DevicesFragment that wires it up at runtime and is built through its nested
 * FragmentBuilder_ with an optional hideHeader flag. In onCreate it reads that flag and fetches
 * the adapter, toast, login, devices provider and event bus instances. onCreateView inflates
 * fragment_devices when the base class returns no view. onViewCreated binds recyclerView, toolbar,
 * loading, line and label, then calls setup(). onDestroyView clears those references again.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.DevicesProvider_;
import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.adapters.DevicesAdapter_;

public final class DevicesFragment_
    extends DevicesFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Argument key; injectFragmentArguments_ and the builder repeat it as a literal, so the three
     * must stay identical.
     */
    public final static String HIDE_HEADER_ARG = "hideHeader";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this fragment's notifier so init_ registers the listener with it, then restores
        // the previous notifier. Running init_ first means hideHeader and the beans are set before
        // the base onCreate and before setup().
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Returns null before the view is created and after it is destroyed.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class's view takes priority; fragment_devices is inflated only when it returns
        // null, without attaching to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_devices, container, false);
        }
        return contentView_;
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Clears every bound view so the old hierarchy is not retained after the view is
        // destroyed.
        contentView_ = null;
        recyclerView = null;
        toolbar = null;
        loading = null;
        line = null;
        label = null;
    }

    /**
     * Needs getActivity() for the getInstance_ lookups, which is available during onCreate.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        adapter = DevicesAdapter_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        loginManager = LoginManager_.getInstance_(getActivity());
        devicesProvider = DevicesProvider_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged, which binds the views and runs setup().
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * A convenience builder for creating DevicesFragment fragment instances.
     * @see DevicesFragment_.FragmentBuilder_
     * @return a builder to create any arguments
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        loading = hasViews.internalFindViewById(R.id.loading);
        line = hasViews.internalFindViewById(R.id.line);
        label = ((TextView) hasViews.internalFindViewById(R.id.label));
        // setup() reads hideHeader and all five views, so it must stay after the assignments
        // above.
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args!= null) {
            // A missing key leaves hideHeader at false, so the header is shown by default.
            if (args.containsKey("hideHeader")) {
                hideHeader = args.getBoolean("hideHeader");
            }
        }
    }

    /**
     * A fluent builder for DevicesFragment fragment.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, DevicesFragment>
    {


        @Override
        public DevicesFragment build() {
            // Creates the subclass so that argument injection and view binding happen; the
            // builder's args bundle becomes the arguments.
            DevicesFragment_ fragment_ = new DevicesFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ hideHeader(boolean hideHeader) {
            args.putBoolean("hideHeader", hideHeader);
            return this;
        }

    }

}
