/*
 * Lists EPG search results in a RecyclerView, reading the count and each EpgProgram from a
 * ResultProvider. Each row is inflated at the current item width with a 4:3 image frame, and on
 * bind it gets the program's image, title and genre. Tapping the image hands the bound program
 * back to the provider. The provider must be set before the RecyclerView asks for a count or
 * binds, since both call it.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;

import timber.log.Timber;

@SuppressWarnings("ConstantConditions")
@EBean public class TvSearchResultAdapter extends RecyclerView.Adapter<TvSearchResultAdapter.ViewHolder> {
    @Bean protected CurrentTimeProvider timeProvider;
    @Bean protected ImageLoaderBridge imageLoaderBridge;

    /**
     * Every position shares this one view type. toggleViewType bumps it, so holders built at an
     * earlier width stop matching and new rows are inflated with the current itemWidth.
     */
    private int itemViewType = 1;

    private ResultProvider provider;

    @RootContext protected Activity activity;

    private int itemHeight;
    private int itemWidth;

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    /**
     * Affects only holders created afterwards; it does not refresh the list by itself.
     */
    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tv_search_result, parent, false);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Overrides the layout's width with itemWidth while keeping the height from the layout
        // file.
        layoutParams.width = itemWidth;
        view.setLayoutParams(layoutParams);

        return new ViewHolder(view, itemWidth);
    }

    @Override public void onBindViewHolder(final ViewHolder holder, int position) {
        EpgProgram epgProgram = provider.getEpgProgram(position);
        holder.setEpgProgram(epgProgram);

        // Reset on every bind because a recycled holder may still carry CENTER_INSIDE from an
        // earlier failed load.
        holder.getImage().setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The callback keeps a reference to this holder. If loading fails, the image is replaced
        // by the no-image icon, centered without cropping.
        imageLoaderBridge.loadAnyImage(holder.getImage(), epgProgram, new ImageLoaderBridge.ImageLoadedCallback() {
            @Override public void onSuccess() {

            }

            @Override public void onError() {
                holder.getImage().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.getImage().setImageResource(R.drawable.ic_no_image);
            }
        });
        holder.title.setText(epgProgram.getTitle());
        holder.info.setText(epgProgram.getGenre());
    }

    @Override public int getItemCount() {
        return provider.size();
    }

    public void setProvider(ResultProvider provider) {
        this.provider = provider;
    }

    private void log(String message) {
        Timber.i("TVSR", message);
    }

    public void toggleViewType() {
        itemViewType++;
    }

    @Override public int getItemViewType(int position) {
        return itemViewType;
    }



    public interface ResultProvider {

        int size();

        EpgProgram getEpgProgram(int i);

        void onProgramClicked(EpgProgram epgProgram);
    }

    /**
     * Caches the row's child views and the program last bound to it, which the click handler
     * reports.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView image;
        private final TextView title;
        private final TextView info;
        private final FrameLayout imageSet;

        private EpgProgram epgProgram;

        public ImageView getImage() {
            return image;
        }

        public TextView getInfo() {
            return info;
        }

        public TextView getTitle() {
            return title;
        }

        public FrameLayout getImageSet() {
            return imageSet;
        }

        public void setEpgProgram(EpgProgram epgProgram) {
            this.epgProgram = epgProgram;
        }

        public EpgProgram getEpgProgram() {
            return epgProgram;
        }

        public ViewHolder(View view, int width) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image);
            image.setOnClickListener(this);
            title = (TextView) view.findViewById(R.id.title);
            info = (TextView) view.findViewById(R.id.info);
            imageSet = (FrameLayout) view.findViewById(R.id.image_set);
            ViewGroup.LayoutParams layoutParams = imageSet.getLayoutParams();
            // Sizes the image frame to the item width with a height of three quarters of it, e.g.
            // width 400 gives height 300.
            layoutParams.height = (int) ((width / 4f) * 3);
            layoutParams.width = width;
            imageSet.setLayoutParams(layoutParams);
        }

        @Override
        public void onClick(View v) {
            v.getId();
            // Reports the program set by the most recent bind, so a click always refers to the
            // row's current content.
            provider.onProgramClicked(epgProgram);
        }
    }
}
