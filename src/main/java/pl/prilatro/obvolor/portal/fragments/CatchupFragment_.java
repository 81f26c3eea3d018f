/*
 * Adds view binding, bean injection, argument reading and state saving to CatchupFragment.
 * onCreate runs init_ first. init_ registers this fragment on its own view-change notifier, reads
 * productId and shareUrl from the arguments, fetches the shared manager instances and then applies
 * any saved state. Once the view exists, onViewCreated fires the notifier, and onViewChanged looks
 * up every view, attaches the click handlers and finally calls setup. onDestroyView clears those
 * view references, and FragmentBuilder_ creates instances with their arguments packed into a
 * Bundle.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider_;
import pl.prilatro.obvolor.portal.managers.EpgProgramRecommendationsManager_;
import pl.prilatro.obvolor.portal.managers.PlayerConfigurationManager_;
import pl.prilatro.obvolor.portal.managers.ProgramDetailsManager_;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge_;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.ClockView;
import pl.prilatro.obvolor.portal.views.FavoriteButton;
import pl.prilatro.obvolor.portal.views.ProgressBar;
import pl.prilatro.obvolor.portal.views.RecordingButton;
import pl.prilatro.obvolor.portal.views.ReminderButton;

public final class CatchupFragment_
    extends CatchupFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Bundle keys that the builder writes and injectFragmentArguments_ reads back.
     */
    public final static String PRODUCT_ID_ARG = "productId";
    public final static String SHARE_URL_ARG = "shareUrl";
    /**
     * Root view returned by onCreateView; internalFindViewById searches only inside it, and it is
     * null before the view is created and after onDestroyView.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped in while init_ runs, so registerOnViewChangedListener
        // attaches this fragment to its own notifier; the previous notifier is put back
        // afterwards. init_ comes before super.onCreate so that beans, arguments and restored
        // state are already set when the base class's onCreate runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when no view exists, so each lookup in onViewChanged yields null and the
        // click-listener blocks below skip themselves.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class may supply its own view; fragment_catchup is inflated only when it
        // returns null, and it is not attached, so the container decides attachment.
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (this.contentView_ == null) {
            this.contentView_ = inflater.inflate(R.layout.fragment_catchup, container, false);
        }
        return this.contentView_;
    }

    @Override
    public void onDestroyView() {
        // The view fields are cleared after super.onDestroyView, so the fragment does not keep a
        // destroyed view hierarchy while it lives on, for example in the back stack; onViewChanged
        // fills them again for the next view.
        super.onDestroyView();
        contentView_ = null;
        channelUnavailable = null;
        unavailableCover = null;
        channelUnavailableInfo = null;
        toolbar = null;
        favorite = null;
        frame = null;
        header = null;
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
        buttonsContainer = null;
        record = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Arguments are read before saved state is restored, so a saved productId wins: arguments
        // holding 5 and a saved 7 leave productId at 7. shareUrl is not saved and is set only from
        // the arguments.
        injectFragmentArguments_();
        this.itemSizeResolver = ItemSizeResolver_.getInstance_(getActivity());
        this.recommendationsManager = EpgProgramRecommendationsManager_.getInstance_(getActivity());
        this.bus = EventBus_.getInstance_(getActivity());
        this.currentTimeProvider = CurrentTimeProvider_.getInstance_(getActivity());
        this.programDetailsManager = ProgramDetailsManager_.getInstance_(getActivity());
        this.toastUtils = ToastUtils_.getInstance_(getActivity());
        this.playerConfigurationManager = PlayerConfigurationManager_.getInstance_(getActivity());
        this.restClient = RestClient_.getInstance_(getActivity());
        this.imageLoaderBridge = ImageLoaderBridge_.getInstance_(getActivity());
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewChanged fires only after the base onViewCreated, so view lookups run against the
        // finished hierarchy.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static CatchupFragment_.FragmentBuilder_ builder() {
        return new CatchupFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each cast assumes the view type in the layout; a view of another class under one of
        // these ids fails here with a ClassCastException.
        channelUnavailable = ((TextView) hasViews.internalFindViewById(R.id.channel_unavailable));
        unavailableCover = ((ImageView) hasViews.internalFindViewById(R.id.unavailable_cover));
        channelUnavailableInfo = ((ImageView) hasViews.internalFindViewById(R.id.channel_unavailable_info));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        favorite = ((FavoriteButton) hasViews.internalFindViewById(R.id.favorite));
        frame = ((FrameLayout) hasViews.internalFindViewById(R.id.frame));
        header = ((ViewGroup) hasViews.internalFindViewById(R.id.header));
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
        buttonsContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.buttons_container));
        record = ((RecordingButton) hasViews.internalFindViewById(R.id.record));
        {
            // The share, play and info views are looked up again by id rather than through the
            // fields, and each is null-checked, so an absent view gets no listener.
            View view = hasViews.internalFindViewById(R.id.share);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        share();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.play);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        playClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.channel_unavailable_info);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        channelUnavailableInfo();
                    }

                }
                );
            }
        }
        // setup runs last, after every field and listener is in place, so it can rely on the bound
        // views.
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args!= null) {
            if (args.containsKey("productId")) {
                // productId travels as a Serializable Integer, so it is null when the builder was
                // given null.
                productId = ((Integer) args.getSerializable("productId"));
            }
            if (args.containsKey("shareUrl")) {
                shareUrl = args.getString("shareUrl");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves productId and four state fields under the keys that restoreSavedInstanceState_
        // reads during the next onCreate.
        outState.putSerializable("productId", productId);
        outState.putString("playerConfRequestTag", playerConfRequestTag);
        outState.putBoolean("error13dispatched", error13dispatched);
        outState.putBoolean("errorMessageDisplayed", errorMessageDisplayed);
        outState.putBoolean("loadedOnce", loadedOnce);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // With no saved Bundle the fields keep the values from the arguments and the field
        // initialisers.
        if (savedInstanceState == null) {
            return ;
        }
        // A missing key reads back as null for productId and playerConfRequestTag and as false for
        // the booleans.
        productId = ((Integer) savedInstanceState.getSerializable("productId"));
        playerConfRequestTag = savedInstanceState.getString("playerConfRequestTag");
        error13dispatched = savedInstanceState.getBoolean("error13dispatched");
        errorMessageDisplayed = savedInstanceState.getBoolean("errorMessageDisplayed");
        loadedOnce = savedInstanceState.getBoolean("loadedOnce");
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<CatchupFragment_.FragmentBuilder_, CatchupFragment>
    {


        @Override
        public CatchupFragment build() {
            // build creates this subclass, so the injection above runs even though the declared
            // return type is the base fragment.
            CatchupFragment_ fragment_ = new CatchupFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public CatchupFragment_.FragmentBuilder_ productId(Integer productId) {
            args.putSerializable("productId", productId);
            return this;
        }

        public CatchupFragment_.FragmentBuilder_ shareUrl(String shareUrl) {
            args.putString("shareUrl", shareUrl);
            return this;
        }

    }

}
