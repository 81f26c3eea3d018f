/*
 * Shows channels as a grid of logo tiles supplied by a ChannelProvider and reports taps on a tile
 * back to that provider. setItemWidth and setItemHeight can force a tile size before tiles are
 * created. Binding a tile hides its rating, dims it and shows a cover when the channel is flagged
 * unavailable, and starts an asynchronous logo load whose result is only logged. The provider must
 * be set before the grid asks for the item count.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import carbon.widget.ImageView;
import carbon.widget.RelativeLayout;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.HideUnavailableManager;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;
import pl.prilatro.obvolor.portal.views.RatingView;

import timber.log.Timber;

@EBean
public class ChannelGridAdapter extends RecyclerView.Adapter<ChannelGridAdapter.ViewHolder> {

    @RootContext
    protected Activity activity;
    @Bean
    protected ImageLoaderBridge imageLoaderBridge;

    private ChannelProvider channelProvider;

    /**
     * Tile size in pixels; 0 keeps the layout's own size. A change applies only to holders created
     * afterwards.
     */
    private int itemWidth;
    private int itemHeight;


    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }


    public void setChannelProvider(ChannelProvider channelProvider) {
        this.channelProvider = channelProvider;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View view = LayoutInflater.from(viewGroup.getContext())
            .inflate(R.layout.channel_grid_item, viewGroup, false);

        ViewGroup.LayoutParams lp = view.getLayoutParams();

        // When a height is set, both setter values replace the inflated size, so set the width as
        // well; an unset width is 0.
        if (itemHeight > 0 || itemHeight > 0) {
            lp.height = itemHeight;
            lp.width = itemWidth;
        }

        view.setLayoutParams(lp);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        final Epg channel = channelProvider.getChannel(i);
        viewHolder.setChannel(channel);
        // The rating is hidden on every bind so a recycled tile never shows the previous channel's
        // rating.
        viewHolder.hideRating();

        // A channel without the availability flag counts as available, so only an explicit false
        // dims the tile.
        if (channel.hasAvailableFlag()) {
            viewHolder.setAvailable(channel.isAvailable());
        } else {
            viewHolder.setAvailable(true);
        }

        Timber.v("logo load grid");
        // The logo loads in the background, and both callbacks only log, so this code does nothing
        // further when a load fails.
        imageLoaderBridge.loadImageLogo(viewHolder.getImage(), channel, new ImageLoaderBridge.ImageLoadedCallback() {
            @Override
            public void onSuccess() {
                Timber.v("logo load grid success");
            }

            @Override
            public void onError() {
                Timber.v("logo load grid failed");
            }
        });
    }


    @Override
    public int getItemCount() {
        return channelProvider.countChannels();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final RelativeLayout view;
        private final carbon.widget.ImageView image;
        private final RatingView rating;
        private final View play;
        private final View unavailableCover;
        private final View imageMask;
        private Epg channel;

        public ImageView getImage() {
            return image;
        }

        public RelativeLayout getView() {
            return view;
        }

        public RatingView getRating() {
            return rating;
        }

        public View getImageMask() {
            return imageMask;
        }

        public View getPlay() {
            return play;
        }

        public View getUnavailableCover() {
            return unavailableCover;
        }

        public void setChannel(Epg channel) {
            this.channel = channel;
        }

        public Epg getChannel() {
            return channel;
        }

        public ViewHolder(View itemView) {
            super(itemView);
            view = (RelativeLayout) itemView;
            image = (carbon.widget.ImageView) itemView.findViewById(R.id.logo);
            rating = (RatingView) itemView.findViewById(R.id.rating);
            play = itemView.findViewById(R.id.play);
            unavailableCover = itemView.findViewById(R.id.unavailable_cover);
            imageMask = itemView.findViewById(R.id.imageMask);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A tap before any provider is set is ignored; otherwise the provider receives the
            // channel last bound to this holder.
            if (channelProvider != null) {
                channelProvider.channelClicked(channel);
            }
        }

        public void setRating(int rating) {
            this.rating.setRating(rating);
        }

        public void hideRating() {
            rating.hide();
        }

        /**
         * Both branches set both the cover and the alpha. An unavailable tile shows the cover and
         * draws at UNAVAILABLE_ALPHA, an available one draws at full opacity, so a recycled tile
         * is always reset.
         */
        public void setAvailable(boolean available) {
            unavailableCover.setVisibility(available ? View.GONE : View.VISIBLE);
            image.setAlpha(available ? 1 : HideUnavailableManager.UNAVAILABLE_ALPHA);
        }
    }

    /**
     * Indexes passed to getChannel run from 0 to countChannels() - 1.
     */
    public interface ChannelProvider {
        int countChannels();

        Epg getChannel(int index);

        void channelClicked(Epg channel);


    }
}
