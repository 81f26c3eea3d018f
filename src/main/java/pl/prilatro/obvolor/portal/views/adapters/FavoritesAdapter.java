/*
 * Shows favourite channels in a grid: a full-width section header at position 0, followed by one
 * cell per channel. Channel data flows from a caller-supplied FavoritesDetailsProvider through an
 * anonymous ChannelGridAdapter.ChannelProvider (built in setup) into ChannelGridAdapter, which
 * creates and binds the channel cells. ChannelWrappingAdapter wraps that same adapter and puts a
 * remove button around each cell. getDataSource converts an outer position into a header or
 * channel index and drives the view type, span size and binding. setDetailsProvider, setMaxSpan
 * and the item size setters must be called before the grid lays out rows.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import carbon.widget.TextView;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

/**
 * Instances come from FavoritesAdapter_.getInstance_, which injects intChannelAdapter and activity
 * and then calls setup.
 */
@EBean
public class FavoritesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @RootContext
    protected Activity activity;
    @Bean
    protected ToastUtils toastUtils;

    private FavoritesDetailsProvider detailsProvider;

    private int itemHeight;
    private int itemWidth;
    /**
     * Width and height are pushed to the channel adapter each time a channel cell is created, so
     * they must be set before the first layout.
     */
    private int rectItemSize = -1;

    protected int maxSpan;

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public void setRectItemSize(int rectItemSize) {
        this.rectItemSize = rectItemSize;
    }

    /**
     * A header fills the whole row and a channel cell takes one column. maxSpan is read on every
     * call, so it must match the GridLayoutManager's span count.
     */
    private final GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            final Pair<ViewType, Integer> pair = getDataSource(position);
            // getDataSource throws for positions with no data, so the lookup must only be queried
            // for positions below getItemCount.
            switch (pair.first) {
                case Epg:
                    return 1;
                case SectionHeader:
                    return maxSpan;
                default:
                    throw new RuntimeException("can't get span countPrograms for item " + pair);
            }
        }
    };

    public GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        return spanSizeLookup;
    }

    public void setMaxSpan(int maxSpan) {
        this.maxSpan = maxSpan;
    }

    /**
     * Rebuilds every row, header included, after the provider's data has changed.
     */
    public void update() {
        notifyDataSetChanged();
    }

    public class HorizontalListHolder extends RecyclerView.ViewHolder {
        private final RecyclerView recyclerView;

        public HorizontalListHolder(View itemView) {
            super(itemView);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerView);
        }
    }

    public class SectionHeaderHolder extends RecyclerView.ViewHolder {
        private final TextView title;

        public SectionHeaderHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.sectionTitle);
        }
    }

    /**
     * Supplies favourite channels by index and handles taps and removals. Indices run from 0 to
     * countLive()-1 and carry no header offset.
     */
    public interface FavoritesDetailsProvider {
        Epg getLive(int index);

        int countLive();

        void onLiveClicked(Epg epg);

        void removeChannel(Epg epg);
    }

    /**
     * Creates and binds the actual channel cells; its data comes from the ChannelProvider
     * installed in setup.
     */
    @Bean
    protected ChannelGridAdapter intChannelAdapter;

    /**
     * Built in setup around intChannelAdapter. The outer adapter reads its count to size the
     * channel section.
     */
    protected ChannelWrappingAdapter channelAdapter;

    /**
     * Places each ChannelGridAdapter cell inside the favorite_overlay layout so the remove button
     * sits over the channel view, and forwards count and binding to the wrapped adapter.
     */
    class ChannelWrappingAdapter extends RecyclerView.Adapter<ChannelWrappingAdapter.WrappingHolder> {
        private final ChannelGridAdapter source;

        public ChannelWrappingAdapter(ChannelGridAdapter source) {
            this.source = source;
        }

        protected void onRemoveClicked(Epg epg, int adapterPosition) {
            removeChannel(epg, adapterPosition);
        }

        @Override
        public WrappingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final ViewGroup overlay = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.favorite_overlay, parent, false);
            // The inner cell is created by the wrapped adapter, then added into the overlay's
            // container by WrappingHolder's constructor.
            return new WrappingHolder(overlay, source.onCreateViewHolder(parent, viewType));
        }

        @Override
        public void onBindViewHolder(WrappingHolder holder, int position) {
            // Binding goes to the inner holder at the same position; the overlay itself needs no
            // per-item data.
            source.onBindViewHolder(holder.getItem(), position);
        }

        @Override
        public int getItemCount() {
            return source.getItemCount();
        }

        class WrappingHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final ChannelGridAdapter.ViewHolder item;
            final FrameLayout container;

            public ChannelGridAdapter.ViewHolder getItem() {
                return item;
            }

            /**
             * Registers this holder as the remove button's listener, so a tap removes the channel
             * currently shown in the wrapped cell.
             */
            public WrappingHolder(ViewGroup overlay, ChannelGridAdapter.ViewHolder item) {
                super(overlay);
                this.item = item;
                container = (FrameLayout) overlay.findViewById(R.id.container);
                overlay.findViewById(R.id.remove).setOnClickListener(this);
                container.addView(item.itemView);
            }

            @Override
            public void onClick(View view) {
                // getAdapterPosition is this holder's position in the list that shows the wrapping
                // adapter; removeChannel passes it on unchanged.
                onRemoveClicked(item.getChannel(), getAdapterPosition());
            }
        }
    }

    private ViewGroup createOverlay(final ViewGroup parent) {
        final ViewGroup overlay = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.favorite_overlay, parent, false);
        overlay.setLayoutParams(overlay.getLayoutParams());
        return overlay;
    }

    /**
     * A full refresh when the last channel goes is needed because the header disappears too: one
     * channel gives a count of 2 (header plus cell), and after removal the count is 0, so a single
     * removed-item notice would not match.
     */
    private void removeChannel(final Epg epg, int adapterPosition) {
        detailsProvider.removeChannel(epg);
        // list is empty after remove
        if (detailsProvider.countLive() == 0)
            notifyDataSetChanged();
        else notifyItemRemoved(adapterPosition);
    }

    /**
     * Must run after injection, because it reads intChannelAdapter. It also runs before
     * setDetailsProvider is called, which is safe because detailsProvider is only read later, when
     * the provider's methods are called.
     */
    @AfterInject
    protected void setup() {
        intChannelAdapter.setChannelProvider(new ChannelGridAdapter.ChannelProvider() {
            @Override
            public void channelClicked(Epg epg) {
                detailsProvider.onLiveClicked(epg);
            }

            @Override
            public Epg getChannel(int index) {
                // getLive is called twice per lookup, once for this availability log line and once
                // for the return value.
                Timber.i("CHANNELLL " + detailsProvider.getLive(index).isAvailable());
                return detailsProvider.getLive(index);
            }

            @Override
            public int countChannels() {

                return detailsProvider.countLive();
            }
        });
        channelAdapter = new ChannelWrappingAdapter(intChannelAdapter);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Reverses getItemViewType, which returns the enum ordinal, so the ViewType constants and
        // both switches must stay in step.
        switch (ViewType.values()[viewType]) {
            case Epg:
                // Sizes are copied into the channel adapter just before each channel cell is
                // created, so later changes only affect cells created afterwards.
                intChannelAdapter.setItemWidth(itemWidth);
                intChannelAdapter.setItemHeight(itemHeight);
                return intChannelAdapter.onCreateViewHolder(parent, 0);
            case SectionHeader:
                return new SectionHeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.favourites_section_title_item, parent, false));
            default:
                throw new RuntimeException("Unsupported view type " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // Example with three channels: position 0 is the header, and position 2 maps to channel
        // index 1.
        final Pair<ViewType, Integer> dataSource = getDataSource(position);
        switch (dataSource.first) {
            case Epg:
                if (!(holder instanceof ChannelGridAdapter.ViewHolder))
                    throw new RuntimeException("bad impl. item " + dataSource.first + " received holder " + holder);
                final ChannelGridAdapter.ViewHolder channelViewHolder = (ChannelGridAdapter.ViewHolder) holder;
                // Passes the channel index without the header offset, because the channel adapter
                // indexes the provider directly.
                intChannelAdapter.onBindViewHolder(channelViewHolder, dataSource.second);
                break;
            case SectionHeader:
                if (!(holder instanceof SectionHeaderHolder))
                    throw new RuntimeException("bad impl. item " + dataSource.first + " received holder " + holder);
                final SectionHeaderHolder sectionHeaderHolder = (SectionHeaderHolder) holder;
                // The header text is set, but the header row stays hidden; it still takes position
                // 0 and a full row of spans.
                sectionHeaderHolder.title.setText(activity.getString(dataSource.second));
                sectionHeaderHolder.title.setVisibility(View.GONE);
                break;
            default:
                throw new RuntimeException("Unsupported view type " + dataSource);
        }
    }

    enum ViewType {
        SectionHeader,
        Epg,
    }

    private void log(String line) {
    }

    /**
     * Maps an outer position to a row kind plus either a header string resource or a channel
     * index. With no channels, or with a position past the last channel, it throws, which matches
     * getItemCount returning 0 in the empty case.
     */
    private Pair<ViewType, Integer> getDataSource(int position) {
        int offset = 0;
        log("offset: " + offset);
        if (channelAdapter.getItemCount() > 0) {
            if (position == offset) {
                return new Pair<>(ViewType.SectionHeader, R.string.favorites_channels_title);
            }
            offset++;
            log("+offset: " + offset);
            // With n channels, positions 1 to n are channels, and position p becomes index p-1.
            if (position < channelAdapter.getItemCount() + offset && position >= offset)
                return new Pair<>(ViewType.Epg, position - offset);
            offset += channelAdapter.getItemCount();
        }
        log("offset: " + offset);
        log("  live: " + channelAdapter.getItemCount());
        throw new RuntimeException("Unknown data source for item " + position);
    }

    @Override
    public int getItemViewType(int position) {
        final Pair<ViewType, Integer> dataSource = getDataSource(position);
        return dataSource.first.ordinal();
    }

    /**
     * The header is counted only when there is at least one channel, so an empty favourites list
     * shows nothing at all.
     */
    @Override
    public int getItemCount() {
        int i = 0;
        if (channelAdapter.getItemCount() > 0) {
            i += channelAdapter.getItemCount() + 1; // header
        }
        return i;
    }

    public void setDetailsProvider(FavoritesDetailsProvider detailsProvider) {
        this.detailsProvider = detailsProvider;
    }
}
