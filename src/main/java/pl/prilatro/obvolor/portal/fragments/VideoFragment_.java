/*
 * Extends VideoFragment with lifecycle wiring that binds six view fields and falls back to the
 * fragment_video layout. During onCreate, init_ registers the fragment on its own notifier, copies
 * productId and productType from the arguments, fills collaborators from the activity and then
 * restores saved state, so a saved productId replaces the argument value. onViewCreated triggers
 * onViewChanged, which binds the views, attaches the info click handler and calls setup().
 * onDestroyView clears these fields again. FragmentBuilder_ creates instances with both arguments
 * set.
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
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class VideoFragment_ extends VideoFragment
        implements HasViews, OnViewChangedListener {

    /**
     * Bundle keys shared by the builder and injectFragmentArguments_; PRODUCT_ID_ARG is also the
     * key for productId in saved state.
     */
    public static final String PRODUCT_ID_ARG = "productId";
    public static final String PRODUCT_TYPE_ARG = "productType";
    /**
     * Holds the root between onCreateView and onDestroyView; while it is null, every view lookup
     * returns null.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this instance's notifier so init_'s registration targets it; the earlier
        // notifier is put back after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);

        // Must precede super.onCreate so the parent's onCreate already sees injected fields and
        // restored state.
        init_(savedInstanceState);

        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);

    }

    /**
     * Unchecked cast to the caller's view type; a mismatch surfaces only at the caller's
     * assignment.
     */
    public <T extends View> T internalFindViewById(int id) {
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflates fragment_video only when the parent supplies no view, without attaching it to
        // container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_video, container, false);
        }

        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears the root and every bound view so none outlive the view hierarchy; onViewChanged
        // rebinds them after the next onViewCreated.
        contentView_ = null;
        channelUnavailable = null;
        unavailableCover = null;
        channelUnavailableInfo = null;
        toolbar = null;
        favorite = null;
        frame = null;


    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();

        // Collaborators come from the hosting activity, which must already be attached at this
        // point.
        itemSizeResolver = ItemSizeResolver_.getInstance_(getActivity());
        liveRecommendationsManager = LiveRecommendationsManager_.getInstance_(getActivity());
        epgDetailsManager = EpgDetailsManager_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        currentTimeProvider = CurrentTimeProvider_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        playerConfigurationManager = PlayerConfigurationManager_.getInstance_(getActivity());
        restClient = RestClient_.getInstance_(getActivity());

        // Runs after injectFragmentArguments_, so a saved productId wins. For example, argument 5
        // with a saved value of 9 gives productId 9.
        restoreSavedInstanceState_(savedInstanceState);


    }

    @Override

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Invokes onViewChanged on this fragment, since it registered itself on this notifier
        // during init_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        // Ids missing from the inflated layout give null fields; only channelUnavailableInfo is
        // guarded before a listener is attached.
        channelUnavailable = hasViews.internalFindViewById(R.id.channel_unavailable);
        unavailableCover = hasViews.internalFindViewById(R.id.unavailable_cover);
        channelUnavailableInfo = hasViews.internalFindViewById(R.id.channel_unavailable_info);
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
        favorite = hasViews.internalFindViewById(R.id.favorite);
        frame = hasViews.internalFindViewById(R.id.frame);

        if (channelUnavailableInfo != null) {
            channelUnavailableInfo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    VideoFragment_.this.channelUnavailableInfo();
                }
            });
        }

        // setup() runs only after all six fields are bound.
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            if (args_.containsKey(PRODUCT_ID_ARG)) {
                // Cast back to Integer because the builder stores it with putSerializable.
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
        // productId is saved alongside the arguments because restoreSavedInstanceState_ reads it
        // back under the same key and overrides the argument.
        outState.putSerializable(PRODUCT_ID_ARG, productId);
        outState.putString("playerConfRequestTag", playerConfRequestTag);
        outState.putBoolean("error13dispatched", error13dispatched);
        outState.putBoolean("errorMessageDisplayed", errorMessageDisplayed);
        outState.putBoolean("loadedOnce", loadedOnce);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A null bundle means there is no prior state, so the fields keep their initial values.
        if (savedInstanceState == null) {
            return;
        }

        // Overrides the productId set from the arguments earlier in init_.
        productId = (Integer) savedInstanceState.getSerializable("productId");
        playerConfRequestTag = savedInstanceState.getString("playerConfRequestTag");
        error13dispatched = savedInstanceState.getBoolean("error13dispatched");
        errorMessageDisplayed = savedInstanceState.getBoolean("errorMessageDisplayed");
        loadedOnce = savedInstanceState.getBoolean("loadedOnce");
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, VideoFragment> {

        @Override
        public VideoFragment build() {
            // Creates the VideoFragment_ variant so the lifecycle wiring above applies, and passes
            // the accumulated args bundle as its arguments.
            VideoFragment_ fragment_ = new VideoFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ productId(Integer productId) {
            // Stored as Serializable so a null Integer can be passed and later read back as null.
            args.putSerializable(PRODUCT_ID_ARG, productId);
            return this;
        }

        public FragmentBuilder_ productType(String productType) {
            args.putString(PRODUCT_TYPE_ARG, productType);
            return this;
        }
    }
}
