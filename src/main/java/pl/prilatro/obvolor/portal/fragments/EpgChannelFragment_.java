/*
 * Subclass of EpgChannelFragment that supplies its view, arguments, shared helper objects and view
 * bindings. onCreate reads the "channelId" and "sidePadding" arguments and fetches the helper
 * instances from the hosting activity before the parent's onCreate runs. onCreateView keeps or
 * inflates the root view. onViewCreated then fires the view-changed notifier, whose callback
 * onViewChanged binds the child views, hooks the logo click and calls setup(). The nested builder
 * is the way to create an instance with its arguments already in place.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import carbon.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.EpgManager_;
import pl.prilatro.obvolor.portal.managers.LiveRecommendationsManager_;
import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.managers.ReminderManager_;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.ActionHelper_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge_;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.adapters.EpgProgramAdapter_;
import pl.prilatro.obvolor.portal.views.adapters.RowSpace4dp_;
import pl.prilatro.obvolor.portal.views.adapters.UniversalAdapter_;

public final class EpgChannelFragment_ extends EpgChannelFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * These keys are shared by the builder and injectFragmentArguments_, so a renamed key must
     * change in one place only, here.
     */
    public final static String CHANNEL_ID_ARG = "channelId";
    public final static String SIDE_PADDING_ARG = "sidePadding";
    private View contentView_;
    /**
     * Private to this instance, so view-changed callbacks reach this fragment and not another.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in globally so that registerOnViewChangedListener in init_ lands
        // on this fragment's notifier. The previous notifier is put back afterwards so outer code
        // keeps its own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the parent's onCreate already sees the injected arguments
        // and helper objects.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no root view, so every binding
        // lookup returns null.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent may build the view itself. Only when it returns null is
        // fragment_channel_program inflated, with attachToRoot false because the fragment manager
        // adds the view to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_channel_program, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the root and all bound views stops the fragment from holding the destroyed
        // hierarchy. internalFindViewById then returns null until the next onCreateView.
        contentView_ = null;
        recyclerView = null;
        noData = null;
        unavailableCover = null;
        label = null;
        logo = null;
        mainContainer = null;
        catchupAvailable = null;
        mainPlaceholder = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registers on whichever notifier is current, which during onCreate is this instance's
        // own.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // Each helper comes from getActivity(), so init_ needs the fragment to be attached to an
        // activity, as it is during onCreate.
        this.loginManager = LoginManager_.getInstance_(getActivity());
        this.restClient = RestClient_.getInstance_(getActivity());
        this.bus = EventBus_.getInstance_(getActivity());
        this.rowSpace4dp = RowSpace4dp_.getInstance_(getActivity());
        this.itemSizeResolver = ItemSizeResolver_.getInstance_(getActivity());
        this.recommendationsAdapter = UniversalAdapter_.getInstance_(getActivity());
        this.adapter = EpgProgramAdapter_.getInstance_(getActivity());
        this.recommendationsManager = LiveRecommendationsManager_.getInstance_(getActivity());
        this.actionHelper = ActionHelper_.getInstance_(getActivity());
        this.reminderManager = ReminderManager_.getInstance_(getActivity());
        this.provider = EpgManager_.getInstance_(getActivity());
        this.imageLoaderBridge = ImageLoaderBridge_.getInstance_(getActivity());
        this.toastUtils = ToastUtils_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged on this fragment once the view hierarchy exists, since that is when
        // binding can succeed.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A view whose id is missing from the layout binds as null. Only the logo is null-checked
        // before use here.
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        noData = hasViews.internalFindViewById(R.id.no_data);
        unavailableCover = hasViews.internalFindViewById(R.id.unavailable_cover);
        label = ((TextView) hasViews.internalFindViewById(R.id.label));
        logo = ((ImageView) hasViews.internalFindViewById(R.id.logo));
        mainContainer = ((RelativeLayout) hasViews.internalFindViewById(R.id.main_container));
        catchupAvailable = hasViews.internalFindViewById(R.id.catchup_available);
        mainPlaceholder = hasViews.internalFindViewById(R.id.main_placeholder);
        if (logo!= null) {
            logo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EpgChannelFragment_.this.logo();
                }

            });
        }
        // Called last, so setup() can rely on every binding above having been made.
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            // Missing keys leave the field at the value it already held. For example, with only
            // channelId supplied, sidePadding is not touched.
            if (args_.containsKey(CHANNEL_ID_ARG)) {
                channelId = args_.getInt(CHANNEL_ID_ARG);
            }
            if (args_.containsKey(SIDE_PADDING_ARG)) {
                sidePadding = args_.getInt(SIDE_PADDING_ARG);
            }
        }
    }

    /**
     * Collects arguments in the inherited args bundle, then build() creates the fragment and hands
     * it that bundle, so the values are read back in onCreate.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, EpgChannelFragment>
    {


        @Override
        public EpgChannelFragment build() {
            // The concrete subclass is created so that the injection and binding above run for it.
            EpgChannelFragment_ fragment_ = new EpgChannelFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ channelId(int channelId) {
            // Chainable. For example, builder().channelId(7).sidePadding(16).build() yields a
            // fragment whose channelId field becomes 7 in onCreate.
            args.putInt(CHANNEL_ID_ARG, channelId);
            return this;
        }

        public FragmentBuilder_ sidePadding(int sidePadding) {
            args.putInt(SIDE_PADDING_ARG, sidePadding);
            return this;
        }

    }

}
