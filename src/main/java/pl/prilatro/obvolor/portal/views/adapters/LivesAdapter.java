/*
 * Shows products in a RecyclerView using a replaceable item layout. ProductClickListener serves as
 * the data source (get and size) and also receives clicks. Binding stores the product on the
 * holder, shows the progress placeholder and hides the rating, then asks ImageLoaderBridge to load
 * the product's image into the holder. Either callback outcome hides the placeholder and shows the
 * product's rating. Each holder's click handler reports the product it was last bound to.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import carbon.widget.ImageView;
import carbon.widget.ProgressBar;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;
import pl.prilatro.obvolor.portal.views.RatingView;

@EBean
public class LivesAdapter extends RecyclerView.Adapter<LivesAdapter.ViewHolder>{

    @RootContext
    Activity activity;

    @Bean
    protected ImageLoaderBridge imageLoaderBridge;

    /**
     * Layout inflated for every item; change it before the RecyclerView creates holders, since
     * existing holders keep the layout they were built from.
     */
    int itemLayoutId = R.layout.item_catalog_grid;
    /**
     * Must be set before the adapter is used: getItemCount and onBindViewHolder call it without a
     * null check, unlike the click handler.
     */
    private ProductClickListener productClickListener;

    public void setProductClickListener(final ProductClickListener productClickListener){
        this.productClickListener = productClickListener;
    }

    public void setItemLayoutId(final int itemLayoutId){
        this.itemLayoutId = itemLayoutId;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType){
        final View inflated = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        return new ViewHolder(inflated);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position){
        final Product product = productClickListener.get(position);
        // The same instance already bound (compared by reference, not equals) means the image and
        // rating are already in place, so rebinding is skipped; an equal but separate Product
        // object is loaded again.
        if (product == holder.getProduct()){
            return;
        }
        holder.setProduct(product);
        holder.showPlaceholder();
        holder.hideRating();
        // Both outcomes end the same way, so the rating appears even when no image could be
        // loaded.
        imageLoaderBridge.loadAnyImage(holder.getImage(), product, new ImageLoaderBridge.ImageLoadedCallback(){
            @Override
            public void onSuccess()
            {
                holder.hidePlaceholder();
                holder.setRating(product.getRating());
            }

            @Override
            public void onError()
            {
                holder.hidePlaceholder();
                holder.setRating(product.getRating());
            }
        });
    }

    @Override
    public int getItemCount(){
        return productClickListener.size();
    }


    /**
     * Remembers its bound product so onBindViewHolder can skip repeat binds and onClick can report
     * it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private final View view;
        private Product product;
        private final ImageView image;
        private final ProgressBar placeholder;

        private final RatingView rating;

        public ImageView getImage()
        {
            return image;
        }

        public View getView()
        {
            return view;
        }

        public ProgressBar getPlaceholder()
        {
            return placeholder;
        }

        public RatingView getRating()
        {
            return rating;
        }

        public void setProduct(final Product product)
        {
            this.product = product;
        }

        public Product getProduct()
        {
            return product;
        }

        public ViewHolder(final View view)
        {
            super(view);
            this.view = view;
            this.image = (ImageView) view.findViewById(R.id.img);
            this.placeholder = (ProgressBar) view.findViewById(R.id.placeholder);
            this.rating = (RatingView) view.findViewById(R.id.rating);

            // The whole item view is the click target; onClick reads the product at tap time, so
            // it reflects the latest bind.
            this.view.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v){
            // With no listener set, a tap is ignored.
            if (productClickListener != null){
                productClickListener.productClicked(product);
            }
        }

        public void showPlaceholder()
        {
            this.placeholder.setVisibility(View.VISIBLE);
        }

        public void hidePlaceholder()
        {
            this.placeholder.setVisibility(View.GONE);
        }

        public void setRating(final int rating)
        {
            this.rating.setRating(rating);
        }

        public void hideRating()
        {
            this.rating.hide();
        }
    }

    /**
     * One object supplies the items by position, their count, and receives taps.
     */
    public static interface ProductClickListener{
        public void productClicked(final Product product);

        Product get(final int position);

        int size();
    }
}
