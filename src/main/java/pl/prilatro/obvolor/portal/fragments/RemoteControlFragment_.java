/*
 * Concrete subclass of RemoteControlFragment, created through builder(), that does its
 * AndroidAnnotations wiring. In onCreate it fills the bean fields, including loginManager and
 * restClient, which are declared higher in the class hierarchy. onCreateView falls back to
 * inflating fragment_remote_control. After each onViewCreated it binds the list and loading views,
 * hooks the close button and calls setup(). No instance state is saved here.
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
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider_;
import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.managers.RemoteControlCategoryProvider_;
import pl.prilatro.obvolor.portal.managers.RemoteControlEpgProvider_;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.adapters.TvChannelsAdapter_;

public final class RemoteControlFragment_
    extends RemoteControlFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap limits registerOnViewChangedListener in init_ to this fragment's own
        // notifier during creation.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // There is no content view outside onCreateView to onDestroyView, so every lookup yields
        // null.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it only when the superclass returns no view;
        // the fragment framework attaches the returned view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_remote_control, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        recyclerView = null;
        // These references are cleared so the fragment does not keep the destroyed view tree until
        // the next onCreateView.
        loading = null;
    }

    /**
     * Each bean is obtained with the host activity as context, which requires the fragment to be
     * attached during onCreate.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loginManager = LoginManager_.getInstance_(getActivity());
        restClient = RestClient_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        categoryProvider = RemoteControlCategoryProvider_.getInstance_(getActivity());
        adapter = TvChannelsAdapter_.getInstance_(getActivity());
        currentEpgProvider = RemoteControlEpgProvider_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        currentTimeProvider = CurrentTimeProvider_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This binds views and calls setup() again each time a new view is created.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static RemoteControlFragment_.FragmentBuilder_ builder() {
        return new RemoteControlFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        loading = hasViews.internalFindViewById(R.id.loading);
        // The close button is optional. When it is present, clicks call close(), which hands
        // control to the parent fragment.
        View view_close = hasViews.internalFindViewById(R.id.close);
        if (view_close!= null) {
            view_close.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    RemoteControlFragment_.this.close();
                }

            }
            );
        }
        setup();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<RemoteControlFragment_.FragmentBuilder_, RemoteControlFragment>
    {


        @Override
        public RemoteControlFragment build() {
            // The builder produces this subclass so that the wiring above runs, and it passes on
            // the collected args.
            RemoteControlFragment_ fragment_ = new RemoteControlFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
