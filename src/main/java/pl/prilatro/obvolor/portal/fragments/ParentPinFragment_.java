/*
 * Extends ParentPinFragment to supply its dependencies, fragment arguments and views at fixed
 * lifecycle points. During onCreate, init_ registers this fragment with its own notifier, reads
 * the arguments and fetches the manager singletons. onCreateView falls back to inflating the
 * parent login layout. onViewCreated then fires the notifier, so onViewChanged binds the view
 * fields, attaches the login click handler and calls setup. FragmentBuilder_ writes the three
 * optional arguments under the same keys that injectFragmentArguments_ reads back.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dd.CircularProgressButton;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.ParentPinManager;
import pl.prilatro.obvolor.portal.managers.ParentPinManager_;
import pl.prilatro.obvolor.portal.managers.PlayerConfigurationManager_;
import pl.prilatro.obvolor.portal.managers.SubscriberDetailManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class ParentPinFragment_
    extends ParentPinFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public static final String LIVE_ID_ARG = "liveId";
    public static final String POST_ACTION_ARG = "postAction";
    public static final String LOCK_TYPE_ARG = "lockType";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped only for the span of init_, so
        // registerOnViewChangedListener attaches this fragment to its own notifier. Restoring the
        // previous notifier afterwards leaves any outer registration untouched.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so the arguments and managers are already set when the
        // parent's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so lookups outside that window
        // yield null rather than throwing.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the parent takes precedence, and the layout is inflated only when the
        // parent returns null. attachToRoot is false because the fragment's container attaches the
        // view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_parent_login, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing every view reference after the view is destroyed keeps the fragment from
        // holding the old hierarchy while it has no view.
        contentView_ = null;
        loginButton = null;
        pin = null;
        toolbar = null;
        errorText = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        bus = EventBus_ .getInstance_(getActivity());
        parentPinManager = ParentPinManager_ .getInstance_(getActivity());
        playerConfigurationManager = PlayerConfigurationManager_ .getInstance_(getActivity());
        subscriberDetailManager = SubscriberDetailManager_ .getInstance_(getActivity());
        toastUtils = ToastUtils_ .getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewChanged runs only after the parent's onViewCreated has finished.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ParentPinFragment_.FragmentBuilder_ builder() {
        return new ParentPinFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        loginButton = ((CircularProgressButton) hasViews.internalFindViewById(R.id.loginButton));
        pin = ((EditText) hasViews.internalFindViewById(R.id.pin));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        errorText = ((TextView) hasViews.internalFindViewById(R.id.error_text));
        // The click handler is attached only when the layout actually contains the loginButton id.
        View view_loginButton = hasViews.internalFindViewById(R.id.loginButton);
        if (view_loginButton!= null) {
            view_loginButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ParentPinFragment_.this.loginButton();
                }

            }
            );
        }
        // setup runs last, after all four view fields are bound.
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // Each field is assigned only when its key is present, so a missing key or a null Bundle
        // leaves that field at its existing value.
        if (args_!= null) {
            if (args_.containsKey(POST_ACTION_ARG)) {
                postAction = ((ParentPinFragment.PostAction) args_.getSerializable(POST_ACTION_ARG));
            }
            if (args_.containsKey(LIVE_ID_ARG)) {
                liveId = ((Integer) args_.getSerializable(LIVE_ID_ARG));
            }
            if (args_.containsKey(LOCK_TYPE_ARG)) {
                lockType = ((ParentPinManager.LockType) args_.getSerializable(LOCK_TYPE_ARG));
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ParentPinFragment_.FragmentBuilder_, ParentPinFragment>
    {


        @Override
        public ParentPinFragment build() {
            ParentPinFragment_ fragment_ = new ParentPinFragment_();
            // args accumulates the chained setters. For example,
            // builder().liveId(5).lockType(t).build() yields a fragment whose arguments hold
            // liveId and lockType but no postAction.
            fragment_.setArguments(args);
            return fragment_;
        }

        public ParentPinFragment_.FragmentBuilder_ postAction(ParentPinFragment.PostAction postAction) {
            args.putSerializable(POST_ACTION_ARG, postAction);
            return this;
        }

        public ParentPinFragment_.FragmentBuilder_ liveId(Integer liveId) {
            args.putSerializable(LIVE_ID_ARG, liveId);
            return this;
        }

        public ParentPinFragment_.FragmentBuilder_ lockType(ParentPinManager.LockType lockType) {
            args.putSerializable(LOCK_TYPE_ARG, lockType);
            return this;
        }

    }

}
