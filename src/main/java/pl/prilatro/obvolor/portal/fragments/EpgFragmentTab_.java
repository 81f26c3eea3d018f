/*
 * Subclass that does the wiring EpgFragmentTab's annotations ask for. In onCreate it reads the
 * fragment arguments, obtains the manager beans through their getInstance_ factories and restores
 * currentChannelId, all before the base onCreate runs. After the view is created it finds the
 * views by id, attaches the arrow click handlers and calls setup(); onDestroyView drops those view
 * references again. The nested builder packs startDate, currentChannelId and programId into the
 * arguments Bundle that injectFragmentArguments_ later reads.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

import java.util.Date;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider_;
import pl.prilatro.obvolor.portal.managers.EpgCategoryProvider_;
import pl.prilatro.obvolor.portal.managers.EpgManager_;
import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.CategoryButton;

public final class EpgFragmentTab_
    extends EpgFragmentTab
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects this fragment as a view-change listener during onCreate, so it is notified once the
     * layout exists.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    public final static String START_DATE_ARG = "startDate";
    public final static String CURRENT_CHANNEL_ID_ARG = "currentChannelId";
    public final static String PROGRAM_ID_ARG = "programId";

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, when no content view is held.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is installed only for the duration of injection, so the registration in
        // init_ lands on it, and the previous notifier is then put back. Injection comes before
        // super.onCreate, so the base onCreate already sees the injected fields.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        loginManager = LoginManager_.getInstance_(getActivity());
        restClient = RestClient_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        epgCategoryProvider = EpgCategoryProvider_.getInstance_(getActivity());
        timeProvider = CurrentTimeProvider_.getInstance_(getActivity());
        itemSizeResolver = ItemSizeResolver_.getInstance_(getActivity());
        epgManager = EpgManager_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        // Saved state is restored after the arguments, so on recreation the last viewed channel
        // overrides the channel originally requested.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Inflates epg_fragment_tab here when the base class produced no view.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.epg_fragment_tab, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onDestroyView() {
        // Nulls the view fields, so the base class's posted tasks, which check programsPager for
        // null, do nothing once the view is gone.
        super.onDestroyView();
        contentView_ = null;
        programsPager = null;
        toolbar = null;
        left = null;
        right = null;
        categories = null;
        loading = null;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Arrows missing from the layout get no click handler; setup() runs only after every view
        // field is assigned.
        programsPager = ((RecyclerViewPager) hasViews.internalFindViewById(R.id.epg_view));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        left = ((ImageView) hasViews.internalFindViewById(R.id.left));
        right = ((ImageView) hasViews.internalFindViewById(R.id.right));
        categories = ((CategoryButton) hasViews.internalFindViewById(R.id.categories));
        loading = hasViews.internalFindViewById(R.id.loading);
        if (left != null) {
            left.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EpgFragmentTab_.this.left();
                }

            });
        }
        if (right != null) {
            right.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EpgFragmentTab_.this.right();
                }

            });
        }
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // Only keys present in the arguments override the field defaults of -1 and null.
        if (args_!= null) {
            if (args_.containsKey(START_DATE_ARG)) {
                startDate = ((java.util.Date) args_.getSerializable(START_DATE_ARG));
            }
            if (args_.containsKey(CURRENT_CHANNEL_ID_ARG)) {
                currentChannelId = args_.getInt(CURRENT_CHANNEL_ID_ARG);
            }
            if (args_.containsKey(PROGRAM_ID_ARG)) {
                programId = args_.getInt(PROGRAM_ID_ARG);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_CHANNEL_ID_ARG, currentChannelId);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return ;
        }
        // Bundle.getInt returns 0 for a missing key.
        currentChannelId = savedInstanceState.getInt(CURRENT_CHANNEL_ID_ARG);
    }

    /**
     * Each setter writes one argument and returns the builder for chaining; build() attaches the
     * Bundle to a new instance.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, EpgFragmentTab>
    {


        @Override
        public EpgFragmentTab build() {
            EpgFragmentTab_ fragment_ = new EpgFragmentTab_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ startDate(Date startDate) {
            args.putSerializable(START_DATE_ARG, startDate);
            return this;
        }

        public FragmentBuilder_ currentChannelId(int currentChannelId) {
            args.putInt(CURRENT_CHANNEL_ID_ARG, currentChannelId);
            return this;
        }

        public FragmentBuilder_ programId(int programId) {
            args.putInt(PROGRAM_ID_ARG, programId);
            return this;
        }

    }

}
