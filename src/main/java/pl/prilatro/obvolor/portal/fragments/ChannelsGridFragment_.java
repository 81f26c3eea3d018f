/*
 * Adds the AndroidAnnotations wiring to ChannelsGridFragment: onCreate fills the bean fields
 * through init_, onCreateView keeps the root view, and onViewCreated fires the notifier so that
 * onViewChanged binds the RecyclerView and the loading view and then calls setup(). View lookups
 * read contentView_, so they only find views between onCreateView and onDestroyView. Instances are
 * meant to come from builder(), which attaches the argument bundle.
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

import pl.prilatro.obvolor.portal.managers.CurrentEpgProvider_;
import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.adapters.ChannelGridAdapter_;

public final class ChannelsGridFragment_
    extends ChannelsGridFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier that collects the listeners registered while init_ runs, and is fired
     * once the view exists.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view kept for internalFindViewById; it is null before onCreateView and again after
     * onDestroyView.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this notifier the static current one, so the registration in init_ lands on it.
        // The previous notifier is put back after super.onCreate, so that later fragments do not
        // register on this instance.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null instead of throwing when there is no view, for example when called after
        // onDestroyView.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from super takes priority. The layout is inflated only when super returns null,
        // with attachToRoot false because the fragment manager adds the view to the container
        // itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(pl.prilatro.obvolor.portal.R.layout.fragment_current_programs, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references lets the destroyed hierarchy be collected while the
        // fragment itself lives on, for example on the back stack.
        contentView_ = null;
        recyclerView = null;
        loading = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registers this fragment so that notifyViewChanged in onViewCreated calls back into
        // onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Every bean is looked up with the hosting activity, which getActivity() returns once the
        // fragment is attached, as it is during onCreate.
        loginManager = LoginManager_ .getInstance_(getActivity());
        restClient = RestClient_ .getInstance_(getActivity());
        bus = EventBus_ .getInstance_(getActivity());
        itemSizeResolver = ItemSizeResolver_ .getInstance_(getActivity());
        adapter = ChannelGridAdapter_ .getInstance_(getActivity());
        currentEpgProvider = CurrentEpgProvider_ .getInstance_(getActivity());
        toastUtils = ToastUtils_ .getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super so that the base class has finished its own view handling before the
        // fields are bound.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ChannelsGridFragment_ .FragmentBuilder_ builder() {
        return new ChannelsGridFragment_ .FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // setup() is called only after both view fields have been assigned.
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(pl.prilatro.obvolor.portal.R.id.recyclerView));
        loading = hasViews.internalFindViewById(pl.prilatro.obvolor.portal.R.id.loading);
        setup();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ChannelsGridFragment_ .FragmentBuilder_, ChannelsGridFragment>
    {


        @Override
        public ChannelsGridFragment build() {
            // The builder's args bundle is attached before the fragment is returned, so it
            // survives when the system recreates the fragment.
            ChannelsGridFragment_ fragment_ = new ChannelsGridFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
