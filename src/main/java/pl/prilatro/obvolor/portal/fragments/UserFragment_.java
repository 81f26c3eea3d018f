/*
 * Concrete subclass of UserFragment, created through builder(), that supplies its event bus and
 * login manager and binds the login and action text views. onCreate runs init_ with this
 * fragment's notifier made current, so the listener registration is attached to that notifier.
 * onViewCreated fires the notifier, and onViewChanged then binds the two views and routes clicks
 * on action to UserFragment.action. No setup method is called here, so the base class first uses
 * its views in onResume.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class UserFragment_ extends UserFragment implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The current notifier is swapped for this one only around init_ and super.onCreate, and
        // then restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null whenever no content view is held.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Falls back to inflating fragment_user, unattached to the container, when the
            // superclass returns null.
            contentView_ = inflater.inflate(R.layout.fragment_user, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the view references after the superclass teardown, so the fragment keeps no hold
        // on the destroyed views.
        contentView_ = null;
        login = null;
        action = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        bus = EventBus_.getInstance_(getActivity());
        // Both beans come from their getInstance_ factories with the activity as context; unlike
        // the TV fragments, no preferences object is built here.
        loginManager = LoginManager_.getInstance_(getActivity());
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
        login = hasViews.internalFindViewById(R.id.login);
        action = hasViews.internalFindViewById(R.id.action);
        // The click listener is attached only if the layout has an action view; without one,
        // action() is never wired to a click.
        if (action != null) {
            action.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    UserFragment_.this.action();
                }
            });
        }
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, UserFragment> {

        @Override
        public UserFragment build() {
            UserFragment_ fragment_ = new UserFragment_();
            // Arguments set on the builder reach the fragment through setArguments.
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
