/*
 * Wires a ProgramDetailsFragment up through the AndroidAnnotations runtime API. onCreate reads the
 * shareUrl and programId arguments and looks up the helper and manager instances. onCreateView
 * supplies the program_details_fragment layout. onViewCreated fires the notifier, which calls back
 * onViewChanged to bind the view fields by id, attach the play and share click handlers and
 * finally call setup(). onDestroyView clears every bound field again, so those fields are non-null
 * only between view creation and view destruction, and the nested builder stores arguments in the
 * bundle that onCreate later reads.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import pl.prilatro.obvolor.portal.views.ClockView;
import pl.prilatro.obvolor.portal.views.FavoriteButton;
import pl.prilatro.obvolor.portal.views.ProgressBar;
import pl.prilatro.obvolor.portal.views.ReadMoreView;
import pl.prilatro.obvolor.portal.views.RecordingButton;
import pl.prilatro.obvolor.portal.views.ReminderButton;
import pl.prilatro.obvolor.portal.views.adapters.EpgRecommendationAdapter_;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ProgramDetailsFragment_ extends ProgramDetailsFragment
        implements HasViews, OnViewChangedListener
{

    // Bundle keys shared by the builder, which writes them, and injectFragmentArguments_, which
    // reads them; both sides go through these constants, so they stay consistent.
    public static final String SHARE_URL_ARG = "shareUrl";
    public static final String PROGRAM_ID_ARG = "programId";
    // Root view returned from onCreateView; internalFindViewById searches only inside it and
    // returns null while it is unset.
    private View contentView_;
    // Notifier owned by this instance: onCreate makes it current just long enough for init_ to
    // register this fragment, and onViewCreated uses it to trigger onViewChanged.
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier so the registerOnViewChangedListener call inside init_
        // attaches to it rather than to whatever notifier was current; the previous one is put
        // back after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so arguments and helper instances are already in their
        // fields when the parent's onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null both before onCreateView and after onDestroyView, so any id looked up
        // outside that window, or missing from the layout, comes back null.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view produced by the parent takes precedence, and the layout below is inflated only
        // when the parent returns null; attachToRoot is false because the fragment manager adds
        // the returned view to the container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.program_details_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // After super returns, all view references are dropped so a fragment kept alive without a
        // view does not hold the old hierarchy; anything called later must tolerate these fields
        // being null.
        super.onDestroyView();
        contentView_ = null;
        header = null;
        recommended = null;
        info = null;
        detailsContainer = null;
        videoFrame = null;
        title = null;
        infoText = null;
        timeText = null;
        description = null;
        timer = null;
        loading = null;
        imageLoader = null;
        gradientCircle = null;
        separator1 = null;
        separator2 = null;
        play = null;
        share = null;
        time = null;
        progress = null;
        image = null;
        favorite = null;
        record = null;
        recommendedRecyclerView = null;
        toolbar = null;
        buttonsContainer = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registration goes to the notifier installed by onCreate, which is why init_ is called
        // only from there.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // Each helper is obtained from its getInstance_ factory with the hosting activity as
        // context, so the fragment must be attached when onCreate runs.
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
        // Firing the notifier calls back onViewChanged on this fragment, so views are bound and
        // setup() has run; this repeats every time the view is re-created.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    // Entry point for creating the fragment with arguments, e.g.
    // builder().programId(42).shareUrl(url).build().
    public static pl.prilatro.obvolor.portal.fragments.ProgramDetailsFragment_ .FragmentBuilder_ builder() {
        return new pl.prilatro.obvolor.portal.fragments.ProgramDetailsFragment_ .FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null when the id is absent from the inflated layout, and the casts
        // assume the layout's view types; a mismatch fails here with ClassCastException.
        header = ((ViewGroup) hasViews.internalFindViewById(R.id.header));
        recommended = ((ViewGroup) hasViews.internalFindViewById(R.id.recommended));
        info = ((ViewGroup) hasViews.internalFindViewById(R.id.info));
        detailsContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.details_container));
        videoFrame = ((ViewGroup) hasViews.internalFindViewById(R.id.video_frame));
        title = ((TextView) hasViews.internalFindViewById(R.id.title));
        infoText = ((TextView) hasViews.internalFindViewById(R.id.infoText));
        timeText = ((TextView) hasViews.internalFindViewById(R.id.time_text));
        description = ((ReadMoreView) hasViews.internalFindViewById(R.id.description));
        timer = ((ReminderButton) hasViews.internalFindViewById(R.id.timer));
        loading = hasViews.internalFindViewById(R.id.loading);
        imageLoader = hasViews.internalFindViewById(R.id.image_loader);
        gradientCircle = hasViews.internalFindViewById(R.id.gradient_circle);
        separator1 = hasViews.internalFindViewById(R.id.separator1);
        separator2 = hasViews.internalFindViewById(R.id.separator2);
        play = ((ImageView) hasViews.internalFindViewById(R.id.play));
        share = ((ImageView) hasViews.internalFindViewById(R.id.share));
        time = ((ClockView) hasViews.internalFindViewById(R.id.time));
        progress = ((ProgressBar) hasViews.internalFindViewById(R.id.progress));
        image = ((ImageView) hasViews.internalFindViewById(R.id.image));
        favorite = ((FavoriteButton) hasViews.internalFindViewById(R.id.favorite));
        record = ((RecordingButton) hasViews.internalFindViewById(R.id.record));
        recommendedRecyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recommended_recycler_view));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        buttonsContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.buttons_container));
        {
            View view = hasViews.internalFindViewById(R.id.play);
            // Click handlers are attached only when the view exists, so a layout without a play or
            // share button is tolerated.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        // Calls the fragment's play() through the outer instance, not anything on
                        // the clicked view.
                        ProgramDetailsFragment_.this.play();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.share);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ProgramDetailsFragment_.this.share();
                    }

                }
                );
            }
        }
        // setup() is called last so every field above is already bound when it runs.
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args!= null) {
            // Each field is overwritten only when its key is present; a missing key leaves the
            // field at its previous value, which is null for a new instance.
            if (args.containsKey(SHARE_URL_ARG)) {
                shareUrl = args.getString(SHARE_URL_ARG);
            }
            if (args.containsKey(PROGRAM_ID_ARG)) {
                // Read with getSerializable and cast to Integer, matching the putSerializable in
                // the builder; a bundle holding another type under this key would fail the cast.
                programId = ((Integer) args.getSerializable(PROGRAM_ID_ARG));
            }
        }
    }

    // Collects arguments into the inherited args bundle; each setter returns this for chaining.
    public static class FragmentBuilder_
            extends FragmentBuilder<pl.prilatro.obvolor.portal.fragments.ProgramDetailsFragment_ .FragmentBuilder_, ProgramDetailsFragment>
    {


        @Override
        public ProgramDetailsFragment build() {
            // Instantiates the underscore subclass so the injection and view-binding hooks above
            // run, even though the return type is the parent class.
            ProgramDetailsFragment_ fragment_ = new ProgramDetailsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public pl.prilatro.obvolor.portal.fragments.ProgramDetailsFragment_ .FragmentBuilder_ shareUrl(String shareUrl) {
            // A null url is still stored as a present key, so injection later sets shareUrl to
            // null rather than skipping it.
            args.putString(SHARE_URL_ARG, shareUrl);
            return this;
        }

        public pl.prilatro.obvolor.portal.fragments.ProgramDetailsFragment_ .FragmentBuilder_ programId(Integer programId) {
            // Stored as a Serializable, so with programId(42) the arguments carry 42 under this
            // key until onCreate copies it back into the field.
            args.putSerializable(PROGRAM_ID_ARG, programId);
            return this;
        }

    }

}
