/*
 * Subclass that wires MiniVideoFragmentV's annotations. In onCreate it fetches the five beans and
 * restores the saved request fields. When the view is created it inflates mini_video_fragment and
 * binds the four views with their click and long-click listeners, and onSaveInstanceState saves
 * the same fields back. killVideoSessionBkg is rerouted onto a background executor, and builder
 * creates instances with their arguments. onDestroyView drops every view reference.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.PlayerConfigurationManager_;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class MiniVideoFragmentV_ extends MiniVideoFragmentV
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is installed only for init_, so the static registration reaches
        // it. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so the beans and restored fields such as productId are
        // set for every later callback.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null when no layout exists, that is, before onCreateView or after onDestroyView.
        return ((contentView_ == null)?null:contentView_.<T>findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflated without attaching; the container adds the returned view.
            contentView_ = inflater.inflate(R.layout.mini_video_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared references let destroyed views be collected. killPlayer's null check on
        // clickCover depends on this.
        super.onDestroyView();
        contentView_ = null;
        mainContainer = null;
        clickCover = null;
        channelUnavailable = null;
        frame = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        itemSizeResolver = ItemSizeResolver_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        playerConfigurationManager = PlayerConfigurationManager_.getInstance_(getActivity());
        restClient = RestClient_.getInstance_(getActivity());
        // Restoring here means a pending playerConfRequestTag is already back when onResume calls
        // update.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static MiniVideoFragmentV_.FragmentBuilder_ builder() {
        return new MiniVideoFragmentV_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mainContainer = ((View) hasViews.internalFindViewById(R.id.main_container));
        clickCover = ((View) hasViews.internalFindViewById(R.id.click_cover));
        channelUnavailable = ((View) hasViews.internalFindViewById(R.id.channel_unavailable));
        frame = ((FrameLayout) hasViews.internalFindViewById(R.id.frame));
        if (clickCover != null) {
            clickCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MiniVideoFragmentV_.this.clickCover(view);
                }
            });
        }
        if (mainContainer != null) {
            // Click and long click share mainContainer. Because onLongClick returns false, Android
            // also fires the click on release, and onSingleClick skips it using
            // cancelNextClickEvent.
            mainContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MiniVideoFragmentV_.this.onSingleClick(view);
                }
            });
            mainContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return MiniVideoFragmentV_.this.onLongClick();
                }
            });
        }
        // The parameterless setup runs once views and listeners are in place, not setup(int,
        // String).
        setup();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read in restoreSavedInstanceState_. productId goes in as
        // Serializable, so a null Integer survives the round trip.
        outState.putString("playerConfRequestTag", playerConfRequestTag);
        outState.putSerializable("productId", productId);
        outState.putString("productType", productType);
        outState.putString("videoSessionId", videoSessionId);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // With no saved state, all four fields keep their default of null.
        if (savedInstanceState == null) {
            return ;
        }
        playerConfRequestTag = savedInstanceState.getString("playerConfRequestTag");
        // getSerializable gives null for a missing key, so productId stays null rather than being
        // unboxed.
        productId = ((Integer) savedInstanceState.getSerializable("productId"));
        productType = savedInstanceState.getString("productType");
        videoSessionId = savedInstanceState.getString("videoSessionId");
    }

    @Override
    void killVideoSessionBkg(final String videoSessionId) {
        // Queues the superclass body on the background executor, so the network call never blocks
        // the calling thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MiniVideoFragmentV_.super.killVideoSessionBkg(videoSessionId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builder whose build returns a new MiniVideoFragmentV_ carrying the collected arguments,
     * typed as the base class.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<MiniVideoFragmentV_.FragmentBuilder_, MiniVideoFragmentV>
    {


        @Override
        public MiniVideoFragmentV build() {
            MiniVideoFragmentV_ fragment_ = new MiniVideoFragmentV_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
