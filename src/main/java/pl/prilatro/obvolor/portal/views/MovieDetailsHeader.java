/*
 * Header view for a movie details screen. Its setters toggle or fill the buy, availability,
 * play/progress, timer, share, trailer, gallery, rating and info views, and its click handlers
 * forward taps to a single MovieHeaderListener. The product id is kept here and passed to the
 * favorite button together with the type "MOVIE". The annotated fields are filled by
 * MovieDetailsHeader_ after inflation, and setup() runs once binding is done.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.view.View;

import carbon.widget.ImageView;
import carbon.widget.RelativeLayout;
import carbon.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;

import timber.log.Timber;

@EViewGroup(R.layout.movie_header)
public class MovieDetailsHeader extends RelativeLayout {
    /**
     * These fields stay null until MovieDetailsHeader_.onViewChanged binds them, so the setters
     * below may be called only after inflation.
     */
    @ViewById protected ImageView image, trailer, gallery, play;
    @ViewById protected View share, timer;
    @ViewById protected TextView buy, availableFrom, infoText;
    @ViewById protected FavoriteButton favorite;
    @ViewById protected RatingView rating;
    @ViewById protected carbon.widget.ProgressBar progress;
    @Bean protected EventBus bus;
    @Bean protected Strings strings;

    public MovieDetailsHeader(Context context) {
        super(context);
    }

    public void showBuy(boolean show) {
        buy.setVisibility(show ? VISIBLE : GONE);
    }

    public void showAvailable(boolean show) {
        availableFrom.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * setBuyButtonText and setAvailable each show one of buy and availableFrom and hide the other,
     * whereas showBuy and showAvailable toggle each view on its own.
     */
    public void setBuyButtonText(String text) {
        buy.setVisibility(VISIBLE);
        availableFrom.setVisibility(GONE);
        buy.setText(text);
    }

    public void setAvailable(String text) {
        buy.setVisibility(GONE);
        availableFrom.setVisibility(VISIBLE);
        availableFrom.setText(text);
    }

    public void showPlay(boolean show) {
        play.setVisibility(show ? VISIBLE : GONE);
        // The progress bar copies the play button's visibility, so both appear and disappear
        // together, and each call resets progress to 0.
        progress.setVisibility(play.getVisibility());
        progress.setProgress(0f);
    }

    public void setInfo(String text) {
        infoText.setText(text);
    }

    public void setProgress(float progressValue) {
        // Values below 0.001 hide the bar. For example, 0.0005 sets it to GONE, while 0.5 calls
        // setProgress(0.5) without touching visibility, so a bar hidden earlier stays hidden.
        if (progressValue < 0.001f) progress.setVisibility(GONE);
        else progress.setProgress(progressValue);
    }

    public void showTimer(boolean show) {
        timer.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Logs the size and the image field on every layout pass.
        Timber.i("OONNLAYOUT " + getWidth() + " " + getHeight() + " " + image);
    }

    /**
     * Tap callbacks for the header; tapping either the image or the play button results in
     * playClicked.
     */
    public interface MovieHeaderListener {
        void playClicked();

        void trailerClicked();

        void galleryClicked();

        void buyClicked();

        void shareClicked();
    }

    /**
     * Must be set before any tap arrives, because the click handlers call it without a null check.
     */
    private MovieHeaderListener movieHeaderListener;

    public void setMovieHeaderListener(MovieHeaderListener listener) {
        this.movieHeaderListener = listener;
    }

    /**
     * Passing null hides the rating view (see RatingView.setRating).
     */
    public void setRating(Integer rating) {
        this.rating.setRating(rating);
    }

    public void showShare(boolean show) {
        this.share.setVisibility(show ? VISIBLE : GONE);
    }

    @Click
    protected void share() {
        this.movieHeaderListener.shareClicked();
    }

    @Click
    protected void play() {
        this.movieHeaderListener.playClicked();
    }

    @Click
    protected void image() {
        this.movieHeaderListener.playClicked();
    }

    @Click
    protected void gallery() {
        this.movieHeaderListener.galleryClicked();
    }

    @Click
    protected void trailer() {
        this.movieHeaderListener.trailerClicked();
    }

    @Click
    protected void buy() {
        this.movieHeaderListener.buyClicked();
    }

    /**
     * Runs after view binding and puts the progress bar at 0.33; a later showPlay call resets it
     * to 0.
     */
    @AfterViews
    protected void setup() {
        progress.setProgress(0.33f);
    }

    public void showTrailer(boolean show) {
        trailer.setVisibility(show ? VISIBLE : GONE);
    }

    public void showGallery(boolean show) {
        gallery.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Stays null until setProductId is called.
     */
    protected Integer productId = null;

    public Integer getProductId() {
        return productId;
    }

    /**
     * Stores the id and passes it to the favorite button with the fixed type "MOVIE" and the
     * current favorite state.
     */
    public void setProductId(int productId, boolean isFavorite) {
        this.productId = productId;
        favorite.setProductAndValue(productId, "MOVIE", isFavorite);
    }
}
