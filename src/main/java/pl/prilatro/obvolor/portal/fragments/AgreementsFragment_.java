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
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.views.adapters.AgreementsAdapter_;

/**
 * Concrete subclass that binds the agreements fragment's annotated fields and lifecycle. onCreate
 * reads the optional liveId argument and fetches the adapter, login manager and bus beans for the
 * activity. onCreateView inflates the agreements layout when the parent supplies none, and
 * onViewCreated triggers onViewChanged, which looks up the views, wires the accept button to
 * acceptButton and then calls setup. onDestroyView releases the views. The nested builder creates
 * instances and stores liveId as a serializable argument.
 */
public final class AgreementsFragment_
    extends AgreementsFragment
    implements HasViews, OnViewChangedListener
{

    public final static String LIVE_ID_ARG = "liveId";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration inside init_ must reach this instance's notifier, so it is installed
        // temporarily and the previous one restored once creation ends.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null outside the window between onCreateView and onDestroyView.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated without attaching it, since the fragment manager adds the
        // returned view.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.agreements, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Released after the parent teardown so views are not held after the fragment's view is
        // gone.
        super.onDestroyView();
        contentView_ = null;
        recycler = null;
        loading = null;
        toolbar = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // The adapter is fetched like the other beans, per activity, before any view exists; setup
        // attaches it later.
        adapter = AgreementsAdapter_.getInstance_(getActivity());
        loginManager = LoginManager_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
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
        recycler = ((RecyclerView) hasViews.internalFindViewById(R.id.recycler));
        loading = hasViews.internalFindViewById(R.id.loading);
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        // The accept button is kept only as a local reference because the click handler is all
        // that needs it.
        View view_accept_button = hasViews.internalFindViewById(R.id.accept_button);
        if (view_accept_button!= null) {
            view_accept_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AgreementsFragment_.this.acceptButton();
                }

            }
                                      );
        }
        // Setup runs last because it uses recycler and toolbar, which are only assigned just
        // above.
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey(LIVE_ID_ARG)) {
                // The value is read back as a serializable Integer, matching how the builder
                // stores it; absence leaves the field unchanged.
                liveId = ((Integer) args_.getSerializable(LIVE_ID_ARG));
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, AgreementsFragment>
    {


        @Override
        public AgreementsFragment build() {
            // Only the subclass performs injection, so the builder returns it typed as the parent.
            AgreementsFragment_ fragment_ = new AgreementsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ liveId(Integer liveId) {
            args.putSerializable("liveId", liveId);
            return this;
        }

    }

}
