/*
 * A subclass of TvBaseFragment that fills the login and REST fields with per-activity instances
 * and passes view-creation events to its listeners. It names no layout, so onCreateView returns
 * only what the base class builds, which may be null.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.network.RestClient_;

public final class TvBaseFragment_
    extends TvBaseFragment
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    /**
     * You should use TvBaseFragment_.builder() to create the Fragment with arguments
     * 
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier current for init_ and the base onCreate, then restores
        // the earlier one, so registrations made meanwhile bind to this fragment.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before a view exists or after it has been destroyed.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // There is no fallback inflation here, so the base class must supply the view or none is
        // shown.
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
    }

    /**
     * Needs an attached activity. It runs before the base onCreate, so the fields are ready for
     * it.
     */
    private void init_(Bundle savedInstanceState) {
        loginManager = LoginManager_.getInstance_(getActivity());
        restClient = RestClient_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * build() returns a new TvBaseFragment_ carrying the builder's arguments.
     */
    public static TvBaseFragment_.FragmentBuilder_ builder() {
        return new TvBaseFragment_.FragmentBuilder_();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<TvBaseFragment_.FragmentBuilder_, TvBaseFragment>
    {


        @Override
        public TvBaseFragment build() {
            TvBaseFragment_ fragment_ = new TvBaseFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
