/*
 * Concrete subclass that fills in the annotated fields of the add-device fragment and drives its
 * setup. In onCreate it reads the limit argument and fetches the manager, bus and toast beans for
 * the activity. onCreateView keeps the inflated root, and onViewCreated fires the view-changed
 * callback, which looks up the views, attaches the add-button click handler and only then calls
 * setup. onDestroyView clears every view reference. The nested builder is the way to create
 * instances with a limit argument.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dd.CircularProgressButton;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.parceler.Parcels;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.AddDeviceManager_;
import pl.prilatro.obvolor.portal.models.Limit;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class AddDeviceFragment_
    extends AddDeviceFragment
    implements HasViews, OnViewChangedListener
{

    public final static String LIMIT_ARG = "limit";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this fragment's own notifier makes the listener registration inside init_
        // land on it; the previous notifier is put back afterwards so other components are
        // unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookups made before onCreateView or after onDestroyView yield null rather than throwing.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The parent normally returns no view, so the add_device layout is inflated here without
        // attaching it to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.add_device, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Fields are cleared only after the parent teardown, which still reads the name field to
        // hide the keyboard.
        super.onDestroyView();
        contentView_ = null;
        addDevice = null;
        name = null;
        loading = null;
        toolbar = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // Beans are obtained per activity, so fragments in the same activity receive them through
        // the same getInstance_ call.
        addDeviceManager = AddDeviceManager_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        addDevice = ((CircularProgressButton) hasViews.internalFindViewById(R.id.add_device));
        name = ((EditText) hasViews.internalFindViewById(R.id.name));
        loading = hasViews.internalFindViewById(R.id.loading);
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        // The listener is attached only when the layout contains the button; the click delegates
        // to the parent's addDevice.
        if (addDevice!= null) {
            addDevice.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AddDeviceFragment_.this.addDevice();
                }

            }
                                      );
        }
        // Setup must follow the lookups above because it dereferences the button and toolbar.
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            // When the key is missing, limit keeps its current value, null on a fresh instance,
            // which sends addDevice down the rename path.
            if (args_.containsKey(LIMIT_ARG)) {
                limit = ((Limit) Parcels.unwrap(args_.getParcelable(LIMIT_ARG)));
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, AddDeviceFragment>
    {


        @Override
        public AddDeviceFragment build() {
            // Building the subclass rather than the parent is what causes the injection in
            // onCreate to run.
            AddDeviceFragment_ fragment_ = new AddDeviceFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ limit(Limit limit) {
            // The key string matches LIMIT_ARG, and the model is wrapped with Parceler so it can
            // be unwrapped in injectFragmentArguments_.
            args.putParcelable("limit", Parcels.wrap(limit));
            return this;
        }

    }

}
