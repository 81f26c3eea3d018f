/*
 * Favorite toggle for one product. It inflates the favorite layout and shows the star on or off
 * image from FavoritesManager, plus a progress indicator while an operation on that product runs.
 * A click toggles the favorite. While attached it listens on the event bus and refreshes on
 * manager changes. setup() must run before a product is set, because setProductAndValue and update
 * use the manager it fetches.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import carbon.widget.ImageView;
import carbon.widget.RelativeLayout;

import junit.framework.Assert;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.FavoritesManager;
import pl.prilatro.obvolor.portal.managers.FavoritesManager_;
import pl.prilatro.obvolor.portal.utils.EventBus;

@EViewGroup(R.layout.favorite)
public class FavoriteButton extends RelativeLayout implements View.OnClickListener {
    @ViewById
    protected ImageView star;
    @ViewById
    protected carbon.widget.ProgressBar favPlaceholder;

    @Bean
    protected EventBus bus;

    /**
     * Defaults are opaque white and the bundled favorite on/off drawables, replaced by XML
     * attributes when given.
     */
    private int starColor = 0xffffffff;
    private int starImageOn = R.drawable.ic_favorite_on_36;

    private String type;
    private int starImageOff = R.drawable.ic_favorite_off_36;
    protected FavoritesManager favoritesManager;
    /**
     * Null means no product yet: update does nothing, item events are ignored and a click fails
     * the assertion.
     */
    protected Integer productId = null;

    public FavoriteButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FavoriteButton, 0, 0);
        if (a != null) {
            // Each keeps its default if unset.
            starColor = a.getColor(R.styleable.FavoriteButton_starColor, starColor);
            starImageOn = a.getResourceId(R.styleable.FavoriteButton_starImageOn, starImageOn);
            starImageOff = a.getResourceId(R.styleable.FavoriteButton_starImageOff, starImageOff);
            a.recycle();
        }
    }


    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    @AfterViews
    protected void setup() {
        // In the layout editor no manager is fetched.
        if (!isInEditMode())
            favoritesManager = FavoritesManager_.getInstance_(getContext());
        setOnClickListener(this);
        star.setTint(starColor);
    }

    public Integer getProductId() {
        return productId;
    }

    public void setProduct(int productId, String type) {
        setProductAndValue(productId, type, null);
    }

    protected void update() {
        if (productId == null)
            return;
        // INVISIBLE rather than GONE keeps the placeholder's space in the layout.
        favPlaceholder.setVisibility(favoritesManager.isOperationInProgress(productId.intValue()) ? View.VISIBLE : View.INVISIBLE);
        star.setImageResource(favoritesManager.isFavorite(productId.intValue()) ? starImageOn : starImageOff);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering only while attached, paired with the unregister in onDetachedFromWindow,
        // keeps detached buttons from receiving events.
        bus.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        bus.unregister(this);
    }

    @Subscribe
    public void onManagerStateChanged(FavoritesManager.StateChanged event) {
        // A manager-wide change may affect this product, so every such event refreshes.
        update();
    }

    @Subscribe
    public void onManagerItemStateChanged(FavoritesManager.ItemStateChanged event) {
        if (productId != null && event.getProductId() == productId.intValue()) update();
    }

    @Override
    public void onClick(View v) {
        Assert.assertNotNull(productId);
        // type is whatever setProductAndValue stored, null when the product came from
        // setProduct(Integer).
        favoritesManager.toggleState(productId, type);
    }


    public void setProductAndValue(int productId, String type, Boolean isChecked) {
        this.productId = productId;
        this.type = type;
        // A null isChecked leaves the manager's state alone; true or false is written first, so
        // the following update shows it.
        if (isChecked != null) {
            favoritesManager.setFavorite(productId, isChecked);
        }
        update();
    }


    public void setProduct(Integer productId) {
        // Unboxing makes a null productId throw NullPointerException.
        setProduct(productId.intValue(), null);
    }
}
