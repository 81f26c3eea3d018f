/*
 * Extends VideoFragmentTab by wiring its lifecycle hooks. onCreate installs this fragment's own
 * OnViewChangedNotifier, then init_ registers the fragment, copies productId and productType from
 * the arguments, fills the collaborator fields from the activity and restores four saved values.
 * onCreateView keeps the root in contentView_. onViewCreated fires the notifier, so onViewChanged
 * binds each child view by id, attaches the info click handler and calls setup(). onDestroyView
 * clears those fields again, and onSaveInstanceState writes the same four keys that
 * restoreSavedInstanceState_ reads.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider_;
import pl.prilatro.obvolor.portal.managers.EpgDetailsManager_;
import pl.prilatro.obvolor.portal.managers.LiveRecommendationsManager_;
import pl.prilatro.obvolor.portal.managers.PlayerConfigurationManager_;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver_;
import pl.prilatro.obvolor.portal.utils.ParentalControlFetcher_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class VideoFragmentTab_ extends VideoFragmentTab
        implements HasViews, OnViewChangedListener {

    /**
     * Bundle keys that the builder writes and injectFragmentArguments_ reads back; changing one
     * side's string alone leaves productId or productType unset.
     */
    public static final String PRODUCT_ID_ARG = "productId";
    public static final String PRODUCT_TYPE_ARG = "productType";
    /**
     * Root view from onCreateView. It is null before that call and after onDestroyView, and then
     * internalFindViewById returns null for every id.
     */
    private View contentView_;
    /**
     * Per-instance notifier that collects this fragment's registration during onCreate and later
     * calls onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier the current one so the registration in init_ lands on it;
        // the previous notifier is restored once super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);

        // init_ runs before super.onCreate, so arguments, collaborators and restored state are
        // already in place when the parent's onCreate executes.
        init_(savedInstanceState);

        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a wrong requested type only fails where the caller assigns the
        // result.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A view returned by the parent takes precedence; fragment_video_tab is inflated only when
        // it returns null, and it is not attached to container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_video_tab, container, false);
        }

        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dropping the root and every bound view after teardown stops the fragment holding dead
        // views; the next onViewCreated binds them again.
        contentView_ = null;
        channelUnavailable = null;
        unavailableCover = null;
        channelUnavailableInfo = null;
        toolbar = null;
        favorite = null;
        remoteFrame = null;
        tabDetailsFrame = null;
        frame = null;

    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();

        // Each collaborator is looked up with the hosting activity, so getActivity() must be
        // non-null here.
        itemSizeResolver = ItemSizeResolver_.getInstance_(getActivity());
        liveRecommendationsManager = LiveRecommendationsManager_.getInstance_(getActivity());
        epgDetailsManager = EpgDetailsManager_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        parentalControlFetcher = ParentalControlFetcher_.getInstance_(getActivity());
        currentTimeProvider = CurrentTimeProvider_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        playerConfigurationManager = PlayerConfigurationManager_.getInstance_(getActivity());
        restClient = RestClient_.getInstance_(getActivity());

        // With a null bundle, as on first creation, the four state fields keep their initial
        // values.
        restoreSavedInstanceState_(savedInstanceState);

    }

    @Override

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the parent handled the view and triggers onViewChanged, because init_
        // registered this fragment on this notifier.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        // An id absent from the layout yields null; of these fields, only channelUnavailableInfo
        // is null-checked before use.
        channelUnavailable = hasViews.internalFindViewById(R.id.channel_unavailable);
        unavailableCover = hasViews.internalFindViewById(R.id.unavailable_cover);
        channelUnavailableInfo = hasViews.internalFindViewById(R.id.channel_unavailable_info);
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
        favorite = hasViews.internalFindViewById(R.id.favorite);
        remoteFrame = hasViews.internalFindViewById(R.id.remote_frame);
        tabDetailsFrame = hasViews.internalFindViewById(R.id.tab_details_frame);
        frame = hasViews.internalFindViewById(R.id.frame);

        if (channelUnavailableInfo != null) {
            channelUnavailableInfo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    VideoFragmentTab_.this.channelUnavailableInfo();
                }
            });
        }

        // Called last, so setup() sees every view field bound and the click handler attached.
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            if (args_.containsKey(PRODUCT_ID_ARG)) {
                // Read as Serializable and cast to Integer, matching the builder's
                // putSerializable; a stored null leaves productId null.
                productId = ((Integer) args_.getSerializable(PRODUCT_ID_ARG));
            }
            if (args_.containsKey(PRODUCT_TYPE_ARG)) {
                productType = args_.getString(PRODUCT_TYPE_ARG);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only these four fields are saved here; productId and productType come back from the
        // fragment arguments instead.
        outState.putString("playerConfRequestTag", playerConfRequestTag);
        outState.putBoolean("error13dispatched", error13dispatched);
        outState.putBoolean("errorMessageDisplayed", errorMessageDisplayed);
        outState.putBoolean("playedOnce", playedOnce);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        playerConfRequestTag = savedInstanceState.getString("playerConfRequestTag");
        error13dispatched = savedInstanceState.getBoolean("error13dispatched");
        errorMessageDisplayed = savedInstanceState.getBoolean("errorMessageDisplayed");
        playedOnce = savedInstanceState.getBoolean("playedOnce");
    }

    /**
     * For example, builder().productId(7).productType(t).build() yields a fragment whose arguments
     * hold both keys, which init_ copies into fields during onCreate.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, VideoFragmentTab> {

        @Override
        public VideoFragmentTab build() {
            VideoFragmentTab_ fragment_ = new VideoFragmentTab_();
            // The builder's args bundle becomes the fragment's arguments as is.
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ productId(Integer productId) {
            args.putSerializable(PRODUCT_ID_ARG, productId);
            return this;
        }
        
        public FragmentBuilder_ productType(String productType) {
            args.putString(PRODUCT_TYPE_ARG, productType);
            return this;
        }
    }
}
