/*
 * Supplies CategoryFragment's injected members and its view binding. onCreate runs init_ first.
 * init_ registers this fragment on its own view-change notifier, resolves the two title colours,
 * reads the source argument and fetches the bus, toast and image-loader instances. When the view
 * is created, the notifier calls onViewChanged, which binds recyclerView and then runs setup.
 * onDestroyView clears both view references, and FragmentBuilder_ packs source into the arguments
 * of a new instance.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class CategoryFragment_
    extends CategoryFragment
    implements HasViews, OnViewChangedListener
{

    public final static String SOURCE_ARG = "source";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped in during init_, so registerOnViewChangedListener
        // attaches to this fragment's notifier; the earlier notifier is restored after
        // super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by the base class takes precedence; categories_fragment is inflated only
        // when none is returned.
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (this.contentView_ == null) {
            this.contentView_ = inflater.inflate(R.layout.categories_fragment, container, false);
        }
        return this.contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        recyclerView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Colours are resolved once at creation, so setSelected only reads stored ints.
        this.colorSelected = ContextCompat.getColor(getActivity(), R.color.accent);
        this.colorNotSelected = ContextCompat.getColor(getActivity(), R.color.icon_unselected);
        injectFragmentArguments_();
        this.bus = EventBus_.getInstance_(getActivity());
        this.toastUtils = ToastUtils_.getInstance_(getActivity());
        this.imageLoaderBridge = ImageLoaderBridge_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static CategoryFragment_.FragmentBuilder_ builder() {
        return new CategoryFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // recyclerView must be bound before setup, which configures it straight away.
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args!= null) {
            // Without a source argument the field stays NotSet, and setup throws as soon as the
            // first view is bound.
            if (args.containsKey("source")) {
                source = ((Source) args.getSerializable("source"));
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<CategoryFragment_.FragmentBuilder_, CategoryFragment>
    {


        @Override
        public CategoryFragment build() {
            // build returns this subclass, so the injection above always runs.
            CategoryFragment_ fragment_ = new CategoryFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public CategoryFragment_.FragmentBuilder_ source(Source source) {
            args.putSerializable("source", source);
            return this;
        }

    }

}
