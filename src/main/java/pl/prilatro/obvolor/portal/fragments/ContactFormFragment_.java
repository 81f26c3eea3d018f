/*
 * A generated AndroidAnnotations subclass that wires up ContactFormFragment. onCreate injects its
 * beans. Once the view exists, onViewChanged binds the fields by id, attaches the send click
 * handler and calls setup(). onDestroyView drops the view references, which are assigned again on
 * the next onViewChanged. builder() creates this subclass with the given arguments.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.ContactManager_;
import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class ContactFormFragment_
    extends ContactFormFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment's own notifier is made current while init_ registers this fragment with it.
        // The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // With no content view, before creation or after destruction, every lookup returns null.
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // Each bean is fetched with the activity as context, so getActivity() must be non-null by
        // the time onCreate runs.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.toastUtils = ToastUtils_.getInstance_(this.getActivity());
        this.contactManager = ContactManager_.getInstance_(this.getActivity());
        this.bus = EventBus_.getInstance_(this.getActivity());
        this.loginManager = LoginManager_.getInstance_(this.getActivity());
        this.strings = Strings_.getInstance_(this.getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifying here runs onViewChanged once per created view, after the parent's own
        // onViewCreated.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The annotated layout is inflated only when the parent's onCreateView returns no view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_send_message_wrapper, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these fields means no destroyed views are kept; onViewChanged assigns them
        // again for the next view.
        contentView_ = null;
        toolbar = null;
        topic = null;
        content = null;
        email = null;
        loading = null;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
        topic = hasViews.internalFindViewById(R.id.topic);
        content = hasViews.internalFindViewById(R.id.content);
        email = hasViews.internalFindViewById(R.id.email);
        loading = hasViews.internalFindViewById(R.id.loading);
        // The click handler is attached only if the layout contains a send view. It calls send(),
        // so validation and sending go through the parent class.
        View view_send = hasViews.internalFindViewById(R.id.send);
        if (view_send!= null) {
            view_send.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ContactFormFragment_.this.send();
                }

            }
            );
        }
        // setup() runs only after every field is bound, so toolbar and topic are ready when it
        // configures navigation.
        setup();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, ContactFormFragment>
    {


        @Override
        public ContactFormFragment build() {
            // The builder's arguments are set on the generated subclass, so injection and view
            // binding still take place.
            ContactFormFragment_ fragment_ = new ContactFormFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
