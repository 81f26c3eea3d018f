/*
 * Shows EPG search results in a RecyclerView, with each row inflated from the search_item_tv
 * layout. The adapter keeps no list of its own. The listener passed to setProductClickListener
 * supplies the item count and the product for each position, and it also receives clicks.
 * getItemCount and onBindViewHolder call that listener without a null check, so it must be set
 * before the RecyclerView lays out rows.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import carbon.widget.TextView;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.EpgProduct;
import pl.prilatro.obvolor.portal.utils.ToStringHelper;

@EBean
public class TvSearchResultsAdapter extends RecyclerView.Adapter<TvSearchResultsAdapter.ViewHolder> {
    @RootContext
    Activity activity;
    private ProductClickListener productClickListener;

    /**
     * Serves as the data source as well as the click callback, so size and getEpgProduct must
     * agree: bound positions run from 0 to size minus one.
     */
    public interface ProductClickListener {
        void productClicked(EpgProduct product);

        int size();

        EpgProduct getEpgProduct(int position);
    }

    public void setProductClickListener(ProductClickListener productClickListener) {
        this.productClickListener = productClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_item_tv, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final EpgProduct epgProduct = productClickListener.getEpgProduct(position);
        holder.setProduct(epgProduct);
        // The row title is the title of the product's live item, then ": ", then the product's own
        // title, for example "News 24: Evening Report".
        holder.getTitle().setText(epgProduct.getLive().getTitle() + ": " + epgProduct.getTitle());
        holder.getDescription().setText(String.format("Data: %s", ToStringHelper.formatDateAndTime(epgProduct.getSince())));
    }

    @Override
    public int getItemCount() {
        return productClickListener.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView title;
        private final TextView description;
        /**
         * Replaced on every bind, so a recycled holder reports the product it shows now rather
         * than the one it first held.
         */
        private EpgProduct product;

        public TextView getTitle() {
            return title;
        }

        public TextView getDescription() {
            return description;
        }

        public void setProduct(EpgProduct product) {
            this.product = product;
        }

        public EpgProduct getProduct() {
            return product;
        }

        public ViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // With no listener set, the click is ignored.
            if (productClickListener != null)
                productClickListener.productClicked(product);
        }
    }
}
