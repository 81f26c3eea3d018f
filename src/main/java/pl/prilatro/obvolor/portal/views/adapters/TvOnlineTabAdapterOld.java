/*
 * Lays out the TV tab in rows of six channels from a ChannelProvider, each row drawn by one of
 * three view kinds. getItemCount and getItemType derive the rows arithmetically from countChannels
 * instead of storing them. onBindViewHolder pulls the six entries for a row on demand through
 * getItem. View types pack a generation counter, bumped by each size setter, above the row kind,
 * and holders refresh their progress on a Handler timer. setChannelProvider must come before any
 * count, bind or holder creation, since all of them call the provider.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Random;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.OnAttachedListener;
import pl.prilatro.obvolor.portal.views.TvOnlineTabItemView;
import pl.prilatro.obvolor.portal.views.TvOnlineTabMultitemType1View;
import pl.prilatro.obvolor.portal.views.TvOnlineTabMultitemType1View_;
import pl.prilatro.obvolor.portal.views.TvOnlineTabMultitemType2View_;
import pl.prilatro.obvolor.portal.views.TvOnlineTabMultitemType3PortView_;
import pl.prilatro.obvolor.portal.views.TvOnlineTabMultitemType3View_;

@SuppressWarnings("ConstantConditions")
@EBean
public class TvOnlineTabAdapterOld extends RecyclerView.Adapter<TvOnlineTabAdapterOld.ViewHolder> {

    @Bean protected EventBus bus;
    @Bean protected CurrentTimeProvider timeProvider;
    @Bean protected ToastUtils toastUtils;
    @RootContext protected Activity activity;

    private final Handler handler = new Handler();
    private final Random rnd = new Random();

    private int itemWidth;
    private int itemHeight;

    private boolean horizontal;

    /**
     * Storing a new width also switches to width-based sizing and bumps the generation. Holders
     * sized earlier then no longer match the requested view types and are rebuilt.
     */
    public void setItemWidth(int width) {
        log("set width " + width);
        horizontal = false;
        this.itemWidth = width;

        toggleItemViewType();
        notifyDataSetChanged();
    }

    public void setItemHeight(int height) {
        log("set height " + height);

        horizontal = true;
        this.itemHeight = height;

        toggleItemViewType();
        notifyDataSetChanged();
    }

    private ChannelProvider channelProvider;

    public void setChannelProvider(ChannelProvider channelProvider) {
        this.channelProvider = channelProvider;
    }

    @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int holderViewType) {
        log("produce view " + holderViewType);

        // Drops the generation bits. Only 0, 1 and 2 are handled below; any other value reaches
        // the exception.
        int vt = holderViewType & 0b1111; // get last 4 bits
        TvOnlineTabMultitemType1View view = null;
        switch (vt) {
            case 0: {
                if (horizontal) {
                    view = TvOnlineTabMultitemType1View_.build(activity, null);
                    view.setHeight(itemHeight);
                } else {
                    view = TvOnlineTabMultitemType1View_.build(activity, null);
                    view.setWidth(itemWidth);
                }
                break;
            }

            case 1: {
                if (horizontal) {
                    view = TvOnlineTabMultitemType2View_.build(activity, null);
                    view.setHeight(itemHeight);
                } else {
                    view = TvOnlineTabMultitemType2View_.build(activity, null);
                    view.setWidth(itemWidth);
                }
                break;
            }

            // Kind 2 is the trailing partial row, and it is the only kind whose view class differs
            // between the height-sized and width-sized cases.
            case 2: {
                if (horizontal) {
                    view = TvOnlineTabMultitemType3View_.build(activity, null);
                    view.setHeight(itemHeight);
                } else {
                    view = TvOnlineTabMultitemType3PortView_.build(activity, null);
                    view.setWidth(itemWidth);
                }
                break;
            }
        }
        if (view == null) throw new RuntimeException("unsupported view type " + holderViewType + ", vt " + vt);

        return new ViewHolder(view);
    }

    @Override public void onBindViewHolder(ViewHolder holder, int position) {
        // Row n shows channels 6n to 6n + 5; for example, row 2 starts at index 12.
        holder.view.bind(get6itemsFrom(position * 6));
    }

    /**
     * Stops at countChannels, so the last row may hold fewer than six entries.
     */
    private List<Epg> get6itemsFrom(int i) {
        List<Epg> list = Lists.newArrayList();
        final int to = Math.min(channelProvider.countChannels(), i + 6);
        for (int j = i; j < to; j++) {
            log("add item to display " + j);
            list.add(channelProvider.getItem(j));
        }
        return list;
    }

    int itemType = 0;

    private void toggleItemViewType() {
        itemType++;
    }

    @Override public int getItemViewType(int position) {
        // Generation in the upper bits, row kind in the low four bits: generation 1 with kind 2
        // gives 18.
        return (itemType << 4) + getItemType(position);
    }

    /**
     * Full rows alternate between kinds 0 and 1 by position parity, and the last row gets kind 2
     * only when it is partial. With 14 channels there are 3 rows of kinds 0, 1 and 2; with 12
     * there are 2 rows of kinds 0 and 1.
     */
    protected int getItemType(int position) {
        if (channelProvider.countChannels() % 6 != 0 && position == getItemCount() - 1) {
            return 2;
        } else {
            return position % 2;
        }
    }

    /**
     * Ceiling of countChannels / 6: 14 channels give 2 full rows plus a remainder of 2, so 3 rows,
     * while zero channels give 0.
     */
    @Override public int getItemCount() {
        int items = channelProvider.countChannels() / 6;
        int rest = channelProvider.countChannels() % 6;

        if (rest == 0) {
            log("item count " + items + ", no rest, subitems " + channelProvider.countChannels());
            return items;
        } else {
            log("item count " + (items + 1) + ", groups " + items + " rest " + rest + ", subitems " + channelProvider.countChannels());
            return items + 1;
        }
    }

    public interface ChannelProvider extends TvOnlineTabItemView.ItemClickListener {

        boolean isVisible();

        boolean isOnTop();

        void notifyEpgInvalid(int position);

        int countChannels();

        Epg getItem(int position);
    }

    private void log(String s) {
    }

    private class CloseOther {
        private final int programId;

        public CloseOther(int programId) {
            this.programId = programId;
        }

        public int getProgramId() {
            return programId;
        }
    }

    /**
     * Same timer logic as the row holder of TvOnlineTabAdapter. While attached, positioned and
     * visible, it posts itself every 1500 to 1999 ms and refreshes the view's progress. Invalid
     * data is reported to the provider with position 0.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, Runnable, OnAttachedListener, View.OnTouchListener {

        private TvOnlineTabMultitemType1View view;

        public TvOnlineTabMultitemType1View getView() {
            return view;
        }

        /**
         * Returns without posting when the holder has no adapter position or the provider is not
         * visible, so the loop ends until the next onAttached.
         */
        private void startUpdatingProgress() {
            int adapterPosition = getAdapterPosition();

            if (adapterPosition == RecyclerView.NO_POSITION) {
                return;
            }

            if (!channelProvider.isVisible()) {
                log("set progress of = not visible");
                return;
            }

            // Clearing pending posts first keeps a single queued callback per holder.
            stopUpdatingProgress();
            handler.postDelayed(this, rnd.nextInt(500) + 1500);
        }

        public ViewHolder(TvOnlineTabMultitemType1View view) {
            super(view);
            this.view = view;
            // Captures the provider current at construction, so the provider has to be set before
            // the RecyclerView creates holders.
            this.view.setItemClickListener(channelProvider);
            bus.registerWhileAttached(view, this);
        }

        @Subscribe public void onEvent(MainActivity.OnPause pause) {
            stopUpdatingProgress();
        }

        @Subscribe public void onEvent(CloseOther event) {
        }

        @Override public boolean onTouch(View v, MotionEvent event) {
            return false;
        }

        /**
         * Each tick removes any other queued tick before doing work, then reschedules itself
         * through the checks in startUpdatingProgress.
         */
        @Override public void run() {
            stopUpdatingProgress();
            if (!view.updateProgress()) {
                channelProvider.notifyEpgInvalid(0);
            }
            startUpdatingProgress();
        }

        void stopUpdatingProgress() {
            handler.removeCallbacks(this);
        }

        @Override public void onAttached() {
            log("Attached ");
            startUpdatingProgress();
        }

        @Override public void onDetached() {
            log("Detached");
            stopUpdatingProgress();
        }

        @Override public void onClick(View v) {
        }
    }
}
