/*
 * Concrete form of MovieDetailsHeader that is built in code through build(context). The
 * constructor registers this view on its own notifier and injects the Strings and EventBus
 * instances. The first onFinishInflate inflates R.layout.movie_header and fires the notifier,
 * after which onViewChanged binds twelve child views and attaches click listeners that call the
 * base class's share, play, image, gallery, trailer and buy methods. Finally it runs setup().
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.view.View;

import carbon.widget.ImageView;
import carbon.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class MovieDetailsHeader_
    extends MovieDetailsHeader
    implements HasViews, OnViewChangedListener
{

    /**
     * Ensures the layout is inflated and bound only once, however many times onFinishInflate runs.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public MovieDetailsHeader_(Context context) {
        super(context);
        init_();
    }

    public static MovieDetailsHeader build(Context context) {
        MovieDetailsHeader_ instance = new MovieDetailsHeader_(context);
        // Without this call, a header created with new would have no children and all its view
        // fields would stay null.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.movie_header, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The super call runs on every call, even when the guard skips inflation.
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this view's notifier so the registration below lands on it, then restores the
        // previous notifier so other views are not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The beans are injected in the constructor, before inflation, so setup() and the click
        // handlers can use them.
        strings = Strings_.getInstance_(getContext());
        bus = EventBus_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
        "unchecked"
    })
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast: if the requested type does not match the found view, a
        // ClassCastException surfaces at the caller's assignment.
        return ((T) findViewById(id));
    }

    public void onViewChanged(HasViews hasViews) {
        image = ((ImageView) hasViews.internalFindViewById(R.id.image));
        play = ((ImageView) hasViews.internalFindViewById(R.id.play));
        trailer = ((ImageView) hasViews.internalFindViewById(R.id.trailer));
        gallery = ((ImageView) hasViews.internalFindViewById(R.id.gallery));
        buy = ((TextView) hasViews.internalFindViewById(R.id.buy));
        availableFrom = ((TextView) hasViews.internalFindViewById(R.id.availableFrom));
        infoText = ((TextView) hasViews.internalFindViewById(R.id.infoText));
        favorite = ((FavoriteButton) hasViews.internalFindViewById(R.id.favorite));
        rating = ((RatingView) hasViews.internalFindViewById(R.id.rating));
        // timer and share are typed as plain View, so they are assigned without a cast.
        timer = hasViews.internalFindViewById(R.id.timer);
        share = hasViews.internalFindViewById(R.id.share);
        progress = ((carbon.widget.ProgressBar) hasViews.internalFindViewById(R.id.progress));
        // A listener is attached only when the view exists in the layout; if the id is not found,
        // that click is simply not wired.
        if (share!= null) {
            share.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    share();
                }

            });
        }
        if (play!= null) {
            play.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    play();
                }

            });
        }
        if (image!= null) {
            image.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    image();
                }

            });
        }
        if (gallery!= null) {
            gallery.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    gallery();
                }

            });
        }
        if (trailer!= null) {
            trailer.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    trailer();
                }

            });
        }
        if (buy!= null) {
            buy.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    buy();
                }

            });
        }
        // setup() runs last, after every field and listener is in place, so it can rely on any of
        // them.
        setup();
    }

}
