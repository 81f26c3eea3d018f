/*
 * Adds the AndroidAnnotations wiring to ChannelDetailsFragmentTab. onCreate injects beans, a
 * dimension and the program id. onCreateView supplies the layout when the parent returns none.
 * onViewCreated fires a private notifier whose onViewChanged binds the view fields and then calls
 * the parent's setup(). Because of this order (inject, inflate, notify, bind, setup), setup()
 * always sees both beans and views. onDestroyView nulls every view reference so none outlives the
 * view, and FragmentBuilder_ carries the optional program id through the arguments bundle.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Resources;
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
import pl.prilatro.obvolor.portal.managers.SingleEpgManager_;
import pl.prilatro.obvolor.portal.utils.ActionHelper_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge_;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.ProgressBar;
import pl.prilatro.obvolor.portal.views.ReadMoreView2;
import pl.prilatro.obvolor.portal.views.adapters.ChannelGridAdapter_;
import pl.prilatro.obvolor.portal.views.adapters.EpgSimpleProgramAdapter_;

public final class ChannelDetailsFragmentTab_
    extends ChannelDetailsFragmentTab
    implements HasViews, OnViewChangedListener
{

    /**
     * The same key is used to write the id in FragmentBuilder_.programId and to read it in
     * injectFragmentArguments_, so it must stay the same for both.
     */
    public final static String PROGRAM_ID_ARG = "programId";
    /**
     * Belongs to this instance only: it collects the listener that init_ registers and is fired
     * once from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier the current one so the registration inside init_ lands on
        // it. The previous notifier is put back afterward, so init_ must run inside this window.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Injection runs before super.onCreate, so the parent's onCreate can already use the
        // beans, programId and minLaterSize.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Yields null before onCreateView and after onDestroyView, which leaves any field bound at
     * those times null.
     */
    public<T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    private View contentView_;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the parent takes precedence; the tab layout is inflated only when the parent
        // returns null. attachToRoot is false because the fragment manager attaches the returned
        // view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.channel_details_fragment_tab, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view and every bound widget are dropped here; onViewChanged rebinds them if the view
        // is created again.
        contentView_ = null;
        recommendedFrame = null;
        laterProgramsFrame = null;
        info = null;
        description = null;
        foldUnfold = null;
        title = null;
        infoText = null;
        recommendedLabel = null;
        recommendedRecyclerView = null;
        laterPrograms = null;
        loading = null;
        progress = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Needs an attached activity; getActivity() is non-null during onCreate.
        Resources resources_ = getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The dimension resource is converted to whole pixels for the current screen density.
        minLaterSize = resources_.getDimensionPixelSize(R.dimen.min_later_size);
        // When the key is absent, programId keeps whatever value it already had.
        injectFragmentArguments_();
        toastUtils = ToastUtils_.getInstance_(getActivity());
        actionHelper = ActionHelper_.getInstance_(getActivity());
        adapter = EpgSimpleProgramAdapter_.getInstance_(getActivity());
        itemSizeResolver = ItemSizeResolver_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        currentTimeProvider = CurrentTimeProvider_.getInstance_(getActivity());
        channelGridAdapter = ChannelGridAdapter_.getInstance_(getActivity());
        imageLoaderBridge = ImageLoaderBridge_.getInstance_(getActivity());
        singleEpgManager = SingleEpgManager_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ChannelDetailsFragmentTab_.FragmentBuilder_ builder() {
        return new ChannelDetailsFragmentTab_.FragmentBuilder_();
    }

    /**
     * Each missing id leaves its field null. The info click listener is attached only when that
     * view exists. setup() runs last so it sees every bound field.
     */
    public void onViewChanged(HasViews hasViews) {
        recommendedFrame = ((ViewGroup) hasViews.internalFindViewById(R.id.recommended_frame));
        laterProgramsFrame = ((ViewGroup) hasViews.internalFindViewById(R.id.later_programs_frame));
        info = ((ViewGroup) hasViews.internalFindViewById(R.id.info));
        description = ((ReadMoreView2) hasViews.internalFindViewById(R.id.description));
        foldUnfold = ((TextView) hasViews.internalFindViewById(R.id.fold_unfold));
        title = ((TextView) hasViews.internalFindViewById(R.id.title));
        infoText = ((TextView) hasViews.internalFindViewById(R.id.infoText));
        recommendedLabel = ((TextView) hasViews.internalFindViewById(R.id.recommended_label));
        recommendedRecyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recommended_recycler_view));
        laterPrograms = ((RecyclerView) hasViews.internalFindViewById(R.id.later_programs));
        loading = hasViews.internalFindViewById(R.id.loading);
        progress = ((ProgressBar) hasViews.internalFindViewById(R.id.progress));
        if (info!= null) {
            info.setOnClickListener(new View.OnClickListener() {
    
                @Override
                public void onClick(View view) {
                    info();
                }
    
            }
            );
        }
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey(PROGRAM_ID_ARG)) {
                // The stored Serializable is cast to Integer; a stored null gives a null
                // programId.
                programId = ((Integer) args_.getSerializable(PROGRAM_ID_ARG));
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ChannelDetailsFragmentTab_.FragmentBuilder_, ChannelDetailsFragmentTab>
    {


        @Override
        public ChannelDetailsFragmentTab build() {
            ChannelDetailsFragmentTab_ fragment_ = new ChannelDetailsFragmentTab_();
            // args is the bundle held by the FragmentBuilder base, already filled by calls such as
            // programId().
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Boxed into the bundle as a Serializable; null is accepted and read back as null.
         */
        public ChannelDetailsFragmentTab_.FragmentBuilder_ programId(Integer programId) {
            args.putSerializable(PROGRAM_ID_ARG, programId);
            return this;
        }

    }

}
