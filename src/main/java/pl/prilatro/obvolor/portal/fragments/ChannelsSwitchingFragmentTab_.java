/*
 * Supplies the AndroidAnnotations wiring for ChannelsSwitchingFragmentTab. init_ fills the bean
 * fields during onCreate, and onCreateView keeps the root view so views can be looked up.
 * onViewCreated then fires the notifier, which calls onViewChanged, and onViewChanged binds the
 * toolbar and runs setup(). Only the toolbar is bound, because the categories slot is filled by a
 * child fragment rather than a bound view.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.managers.CurrentEpgProvider_;
import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class ChannelsSwitchingFragmentTab_
    extends ChannelsSwitchingFragmentTab
    implements HasViews, OnViewChangedListener
{

    /**
     * Notifier owned by this instance; it receives the listener registered in init_ and is fired
     * from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view for lookups, present only between onCreateView and onDestroyView.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static current notifier is swapped for this one while the beans are set up, then
        // restored after super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when there is no view instead of failing on a null root.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates fragment_channels_tab itself only when super returns no view. attachToRoot is
        // false because the fragment manager attaches the view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(pl.prilatro.obvolor.portal.R.layout.fragment_channels_tab, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the root and toolbar references after the view is gone, so a fragment kept alive
        // does not hold the old hierarchy.
        contentView_ = null;
        toolbar = null;
    }

    private void init_(Bundle savedInstanceState) {
        // This registration is what makes onViewCreated reach onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Beans are obtained through the hosting activity, which exists once the fragment is
        // attached.
        loginManager = LoginManager_ .getInstance_(getActivity());
        restClient = RestClient_ .getInstance_(getActivity());
        bus = EventBus_ .getInstance_(getActivity());
        currentEpgProvider = CurrentEpgProvider_ .getInstance_(getActivity());
        toastUtils = ToastUtils_ .getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired after super so the base class's view handling runs first.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ChannelsSwitchingFragmentTab_ .FragmentBuilder_ builder() {
        return new ChannelsSwitchingFragmentTab_ .FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The toolbar must be assigned before setup(), which reads it.
        toolbar = ((Toolbar) hasViews.internalFindViewById(pl.prilatro.obvolor.portal.R.id.toolbar));
        setup();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ChannelsSwitchingFragmentTab_ .FragmentBuilder_, ChannelsSwitchingFragmentTab>
    {


        @Override
        public ChannelsSwitchingFragmentTab build() {
            // The builder's args are set on the new instance before it is returned.
            ChannelsSwitchingFragmentTab_ fragment_ = new ChannelsSwitchingFragmentTab_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
