/*
 * Binds ProgramInfoFragment to the AndroidAnnotations runtime. onCreate installs its own notifier,
 * registers the fragment, copies the shareUrl and programId arguments into fields and fetches the
 * helper instances, all before the parent's onCreate. The program_info_fragment layout is inflated
 * when the parent supplies no view; once the view exists, the notifier calls onViewChanged, which
 * fills the @ViewById fields and then runs setup(). onDestroyView nulls those fields, which is
 * what the null checks in fold() and update() detect, and FragmentBuilder_ puts arguments into a
 * bundle and builds this subclass.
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
import pl.prilatro.obvolor.portal.managers.EpgProgramRecommendationsManager_;
import pl.prilatro.obvolor.portal.managers.ProgramDetailsManager_;
import pl.prilatro.obvolor.portal.managers.RecordingsManager_;
import pl.prilatro.obvolor.portal.utils.ActionHelper_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge_;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.ReadMoreView;
import pl.prilatro.obvolor.portal.views.adapters.EpgRecommendationAdapter_;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ProgramInfoFragment_
        extends ProgramInfoFragment
        implements HasViews, OnViewChangedListener {

    // Keys match the field names, and the builder and injectFragmentArguments_ both go through
    // these constants.
    public static final String SHARE_URL_ARG = "shareUrl";
    public static final String PROGRAM_ID_ARG = "programId";
    // Set in onCreateView and cleared in onDestroyView; internalFindViewById returns null outside
    // that span.
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is restored after super.onCreate, so only this fragment's
        // registration lands on its own notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so programId and the beans exist before any parent onCreate
        // logic.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null) ? null : ((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to the layout only if the parent returned no view; the view is not attached
        // to the container here.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.program_info_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Dropping these references lets a posted fold() or a late event find detailsContainer or
        // loading null and return early.
        recommended = null;
        info = null;
        detailsContainer = null;
        title = null;
        infoText = null;
        description = null;
        loading = null;
        progress = null;
        catchupAvailable = null;
        recommendedRecyclerView = null;
        buttonsContainer = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Goes to the notifier installed by onCreate; called from anywhere else, it would attach
        // to a different one.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // Each helper comes from its getInstance_ factory using the hosting activity, which must
        // be attached when onCreate runs.
        toastUtils = ToastUtils_.getInstance_(getActivity());
        actionHelper = ActionHelper_.getInstance_(getActivity());
        imageLoaderBridge = ImageLoaderBridge_.getInstance_(getActivity());
        recommendationAdapter = EpgRecommendationAdapter_.getInstance_(getActivity());
        recommendationsManager = EpgProgramRecommendationsManager_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        programDetailsManager = ProgramDetailsManager_.getInstance_(getActivity());
        strings = Strings_.getInstance_(getActivity());
        currentTimeProvider = pl.prilatro.obvolor.portal.managers.CurrentTimeProvider_.getInstance_(getActivity());
        recordingsManager = RecordingsManager_.getInstance_(getActivity());
        itemSizeResolver = ItemSizeResolver_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged for this fragment, so fields are bound and setup() has run each
        // time a new view is created.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static pl.prilatro.obvolor.portal.fragments.ProgramInfoFragment_.FragmentBuilder_ builder() {
        return new pl.prilatro.obvolor.portal.fragments.ProgramInfoFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Only these fields are looked up; header and image are not, so they keep whatever they
        // already hold. setup() uses progress, catchupAvailable and recommendedRecyclerView
        // without null checks, so the layout must provide those ids.
        recommended = ((ViewGroup) hasViews.internalFindViewById(R.id.recommended));
        info = ((ViewGroup) hasViews.internalFindViewById(R.id.info));
        detailsContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.details_container));
        title = ((TextView) hasViews.internalFindViewById(R.id.title));
        infoText = ((TextView) hasViews.internalFindViewById(R.id.infoText));
        description = ((ReadMoreView) hasViews.internalFindViewById(R.id.description));
        loading = hasViews.internalFindViewById(R.id.loading);
        progress = hasViews.internalFindViewById(R.id.progress);
        catchupAvailable = hasViews.internalFindViewById(R.id.catchup_available);
        recommendedRecyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recommended_recycler_view));
        buttonsContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.buttons_container));
        // Called after binding so setup() sees every field assigned.
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args != null) {
            // Fields change only for keys that are present; absent keys leave the field null on a
            // new instance.
            if (args.containsKey(SHARE_URL_ARG)) {
                shareUrl = args.getString(SHARE_URL_ARG);
            }
            if (args.containsKey(PROGRAM_ID_ARG)) {
                // The cast pairs with putSerializable in the builder.
                programId = ((Integer) args.getSerializable(PROGRAM_ID_ARG));
            }
        }
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<pl.prilatro.obvolor.portal.fragments.ProgramInfoFragment_.FragmentBuilder_, ProgramInfoFragment> {


        @Override
        public ProgramInfoFragment build() {
            // The builder produces this subclass so the hooks above run, while callers receive it
            // typed as ProgramInfoFragment.
            ProgramInfoFragment_ fragment_ = new ProgramInfoFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public pl.prilatro.obvolor.portal.fragments.ProgramInfoFragment_.FragmentBuilder_ shareUrl(String shareUrl) {
            args.putString(SHARE_URL_ARG, shareUrl);
            return this;
        }

        public pl.prilatro.obvolor.portal.fragments.ProgramInfoFragment_.FragmentBuilder_ programId(Integer programId) {
            // e.g. builder().programId(42).build() yields arguments whose programId key holds 42,
            // read back in onCreate.
            args.putSerializable(PROGRAM_ID_ARG, programId);
            return this;
        }

    }

}
