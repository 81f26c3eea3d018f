/*
 * Supplies the wiring that SearchPageFragment's annotations describe. onCreate reads the dimension
 * resources, the source argument and the helper beans; onCreateView inflates search_page;
 * onViewCreated binds loading and recyclerView and then calls setup. onDestroyView clears the view
 * references, and FragmentBuilder_ creates instances with source packed into the arguments bundle.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Resources;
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
import pl.prilatro.obvolor.portal.managers.SearchChannelManager_;
import pl.prilatro.obvolor.portal.managers.SearchEpgManager_;
import pl.prilatro.obvolor.portal.utils.ActionHelper_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class SearchPageFragment_
    extends SearchPageFragment
    implements HasViews, OnViewChangedListener
{

    public final static String SOURCE_ARG = "source";

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * The fragment's own notifier is installed only while init_ runs, so the listener registration
     * inside it attaches to that notifier; the previous notifier is restored afterwards.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Gives null before onCreateView and after onDestroyView, while contentView_ is null.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    /**
     * Uses the base class view if one is returned, otherwise inflates search_page without
     * attaching it to the container, as a Fragment must.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.search_page, container, false);
        }
        return contentView_;
    }

    /**
     * Drops the view fields so the destroyed hierarchy is not kept alive by the fragment instance.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        loading = null;
        recyclerView = null;
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        productWidth = resources_.getDimension(R.dimen.product_width);
        bigProductWidth = resources_.getDimension(R.dimen.big_product_width);
        injectFragmentArguments_();
        searchEpgManager = SearchEpgManager_.getInstance_(getActivity());
        searchChannelManager = SearchChannelManager_.getInstance_(getActivity());
        itemSizeResolver = ItemSizeResolver_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        actionHelper = ActionHelper_.getInstance_(getActivity());
    }

    /**
     * Triggers onViewChanged, which binds the view fields and then calls setup, so setup can rely
     * on recyclerView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SearchPageFragment_ .FragmentBuilder_ builder() {
        return new SearchPageFragment_ .FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        loading = ((View) hasViews.internalFindViewById(R.id.loading));
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        setup();
    }

    /**
     * If the bundle or the key is missing, source stays null and setup's switch throws
     * NullPointerException, so pages must be built with builder().source(...).
     */
    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey(SOURCE_ARG)) {
                source = ((SearchPageFragment.Source) args_.getSerializable(SOURCE_ARG));
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SearchPageFragment_ .FragmentBuilder_, SearchPageFragment>
    {


        @Override
        public SearchPageFragment build() {
            SearchPageFragment_ fragment_ = new SearchPageFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Stores the enum as a Serializable under SOURCE_ARG, the key injectFragmentArguments_
         * reads back.
         */
        public SearchPageFragment_ .FragmentBuilder_ source(SearchPageFragment.Source source) {
            args.putSerializable(SOURCE_ARG, source);
            return this;
        }

    }

}
