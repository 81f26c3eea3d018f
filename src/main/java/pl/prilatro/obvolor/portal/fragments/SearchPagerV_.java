/*
 * Fills in SearchPagerV's annotated members: onCreate obtains the event bus and both search
 * managers, onCreateView inflates searchv, and once the view exists onViewChanged binds
 * programsButton, left and right before calling setup. onDestroyView drops those view references,
 * and FragmentBuilder_ offers no argument setters.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.SearchChannelManager_;
import pl.prilatro.obvolor.portal.managers.SearchEpgManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class SearchPagerV_
    extends SearchPagerV
    implements HasViews, OnViewChangedListener
{

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * The listener registration inside init_ goes to this fragment's notifier because it is
     * swapped in first; the previous notifier is restored afterwards.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Gives null until onCreateView and again after onDestroyView.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.searchv, container, false);
        }
        return contentView_;
    }

    /**
     * With the views nulled, update must not run until onViewChanged binds them again; onResume
     * comes after view creation, so it does not.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        programsButton = null;
        left = null;
        right = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        bus = EventBus_.getInstance_(getActivity());
        searchEpgManager = SearchEpgManager_.getInstance_(getActivity());
        searchChannelManager = SearchChannelManager_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SearchPagerV_ .FragmentBuilder_ builder() {
        return new SearchPagerV_ .FragmentBuilder_();
    }

    /**
     * Binding comes first because setup uses left at once and update later writes to
     * programsButton.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        programsButton = ((TextView) hasViews.internalFindViewById(R.id.programs_button));
        left = ((View) hasViews.internalFindViewById(R.id.left));
        right = ((View) hasViews.internalFindViewById(R.id.right));
        setup();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SearchPagerV_ .FragmentBuilder_, SearchPagerV>
    {


        @Override
        public SearchPagerV build() {
            SearchPagerV_ fragment_ = new SearchPagerV_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
