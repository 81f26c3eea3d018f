/*
 * Adds AndroidAnnotations wiring to ChannelDetailsFragment. onCreate injects utility beans and the
 * program id from the arguments, and onCreateView supplies the channel details layout when the
 * parent returns none. onViewCreated fires a per-instance notifier whose onViewChanged binds the
 * view fields before calling the parent's setup(), so setup() runs with both beans and views in
 * place. onDestroyView drops all view references, and FragmentBuilder_ builds instances with an
 * optional program id.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider_;
import pl.prilatro.obvolor.portal.utils.ActionHelper_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge_;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.ProgressBar;
import pl.prilatro.obvolor.portal.views.ReadMoreView;
import pl.prilatro.obvolor.portal.views.adapters.ChannelGridAdapter_;

public final class ChannelDetailsFragment_
    extends ChannelDetailsFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Shared by FragmentBuilder_.programId and injectFragmentArguments_; both sides must use the
     * same key or the id is lost.
     */
    public final static String PROGRAM_ID_ARG = "programId";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this notifier current so the registration in init_ attaches to it. The prior
        // notifier is restored once super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // Runs after init_, so the parent's onCreate can rely on injected beans and programId.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public<T extends View> T internalFindViewById(int id) {
        // Null whenever no view exists, so lookups made outside the view's lifetime bind null.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    private View contentView_;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Used only when the parent's onCreateView gives null. Inflates without attaching,
            // because the fragment manager adds the view to the container.
            contentView_ = inflater.inflate(R.layout.channel_details_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the view and all bound widgets so the fragment keeps no references while its view
        // is destroyed.
        contentView_ = null;
        recommended = null;
        info = null;
        detailsContainer = null;
        foldUnfold = null;
        title = null;
        infoText = null;
        recommendedLabel = null;
        description = null;
        recommendedRecyclerView = null;
        loading = null;
        progress = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registers onViewChanged with the notifier installed in onCreate, so it runs after
        // onViewCreated.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // If there are no arguments or no programId key, the field is left at its current value.
        injectFragmentArguments_();
        toastUtils = ToastUtils_.getInstance_(getActivity());
        actionHelper = ActionHelper_.getInstance_(getActivity());
        itemSizeResolver = ItemSizeResolver_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        currentTimeProvider = CurrentTimeProvider_.getInstance_(getActivity());
        channelGridAdapter = ChannelGridAdapter_.getInstance_(getActivity());
        imageLoaderBridge = ImageLoaderBridge_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ChannelDetailsFragment_.FragmentBuilder_ builder() {
        return new ChannelDetailsFragment_.FragmentBuilder_();
    }

    /**
     * Any id missing from the layout leaves its field null. setup() is called only after all
     * fields are assigned.
     */
    public void onViewChanged(HasViews hasViews) {
        recommended = ((ViewGroup) hasViews.internalFindViewById(R.id.recommended));
        info = ((ViewGroup) hasViews.internalFindViewById(R.id.info));
        detailsContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.details_container));
        foldUnfold = ((TextView) hasViews.internalFindViewById(R.id.fold_unfold));
        title = ((TextView) hasViews.internalFindViewById(R.id.title));
        infoText = ((TextView) hasViews.internalFindViewById(R.id.infoText));
        recommendedLabel = ((TextView) hasViews.internalFindViewById(R.id.recommended_label));
        description = ((ReadMoreView) hasViews.internalFindViewById(R.id.description));
        recommendedRecyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recommended_recycler_view));
        loading = hasViews.internalFindViewById(R.id.loading);
        progress = ((ProgressBar) hasViews.internalFindViewById(R.id.progress));
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey(PROGRAM_ID_ARG)) {
                // A stored null yields a null programId after the cast.
                programId = ((Integer) args_.getSerializable(PROGRAM_ID_ARG));
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ChannelDetailsFragment_.FragmentBuilder_, ChannelDetailsFragment>
    {


        @Override
        public ChannelDetailsFragment build() {
            ChannelDetailsFragment_ fragment_ = new ChannelDetailsFragment_();
            // Passes along the bundle filled by the builder's setters, which
            // injectFragmentArguments_ reads during onCreate.
            fragment_.setArguments(args);
            return fragment_;
        }

        public ChannelDetailsFragment_.FragmentBuilder_ programId(Integer programId) {
            args.putSerializable(PROGRAM_ID_ARG, programId);
            return this;
        }

    }

}
