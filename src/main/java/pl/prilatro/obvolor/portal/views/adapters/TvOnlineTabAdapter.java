/*
 * Shows TV sections as a RecyclerView of rows, each row holding up to three Epg entries, with a
 * separator row between sections. update() reads the sections from the ChannelProvider and cuts
 * them into ItemsWrapper rows tagged with a rotating layout type, then stores them in items.
 * getItemViewType packs that tag with a generation counter, and onCreateViewHolder picks the row
 * view from the low bits and sizes it by width or height. Each MultiItemViewHolder runs its own
 * Handler loop that refreshes the row's progress while it is attached and the provider is visible.
 * setChannelProvider must be called before update() and before any holder is created, since both
 * read channelProvider.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.MainSections;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.OnAttachedListener;
import pl.prilatro.obvolor.portal.views.TvOnlineTabItemView;
import pl.prilatro.obvolor.portal.views.TvOnlineTabMultitemTypeAview;
import pl.prilatro.obvolor.portal.views.TvOnlineTabMultitemTypeAview_;
import pl.prilatro.obvolor.portal.views.TvOnlineTabMultitemTypeBview_;
import pl.prilatro.obvolor.portal.views.TvOnlineTabMultitemTypeCview_;

@SuppressWarnings("ConstantConditions")
@EBean
public class TvOnlineTabAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row layout tags stored in ItemsWrapper. They must stay below 16 because getItemViewType
     * keeps them in the low four bits. Note that TYPE_C is 1 and TYPE_B is 2.
     */
    private static final int TYPE_A = 0;
    private static final int TYPE_C = TYPE_A + 1;
    private static final int TYPE_B = TYPE_C + 1;

    private static final int TYPE_D = TYPE_B + 1;
    /**
     * Tag 4 marks a separator row between sections; it gets its own holder and carries no Epg
     * data.
     */
    private static final int TYPE_SEPARATOR = TYPE_D + 1;

    @Bean protected EventBus bus;
    @Bean protected CurrentTimeProvider timeProvider;
    @Bean protected ToastUtils toastUtils;
    @RootContext protected Activity activity;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the adapter. Every holder shares it for its progress callbacks.
     */
    private final Handler handler = new Handler();
    private final Random rnd = new Random();

    private int itemWidth;
    private int itemHeight;

    /**
     * Chooses which dimension onCreateViewHolder applies: true means the height from
     * setItemHeight, false means the width from setItemWidth. Whichever setter ran last wins.
     */
    private boolean horizontal;

    /**
     * Besides storing the width, bumps the view-type generation. Holders sized for the old
     * dimension then stop matching any requested view type, and new ones are built at this width.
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

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int holderViewType) {
        log("produce view " + holderViewType);

        // Strips the generation bits from the value built in getItemViewType to recover the row
        // tag, e.g. 35 (generation 2, tag 3) gives 3.
        int vt = holderViewType & 0b1111; // get last 4 bits
        // The B and C builders are assigned to this variable too, so every row view shares the
        // TvOnlineTabMultitemTypeAview API used for sizing and binding.
        TvOnlineTabMultitemTypeAview view = null;
        switch (vt) {
            case TYPE_A: {
                if (horizontal) {
                    view = TvOnlineTabMultitemTypeAview_.build(activity, null);
                    view.setHeight(itemHeight);
                } else {
                    view = TvOnlineTabMultitemTypeAview_.build(activity, null);
                    view.setWidth(itemWidth);
                }
                break;
            }

            case TYPE_B: {
                if (horizontal) {
                    view = TvOnlineTabMultitemTypeBview_.build(activity, null);
                    view.setHeight(itemHeight);
                } else {
                    view = TvOnlineTabMultitemTypeBview_.build(activity, null);
                    view.setWidth(itemWidth);
                }
                break;
            }

            case TYPE_C:
            // Tags 1 and 3 both produce the C row view.
            case TYPE_D: {
                if (horizontal) {
                    view = TvOnlineTabMultitemTypeCview_.build(activity, null);
                    view.setHeight(itemHeight);
                } else {
                    view = TvOnlineTabMultitemTypeCview_.build(activity, null);
                    view.setWidth(itemWidth);
                }
                break;
            }

            case TYPE_SEPARATOR: {
                return new SeparatorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_online_separator, parent, false));
            }
        }
        // Reached when the masked tag matches no case, i.e. anything other than 0 to 4.
        if (view == null) throw new RuntimeException("unsupported view type " + holderViewType + ", vt " + vt);

        return new MultiItemViewHolder(view);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MultiItemViewHolder) {
            MultiItemViewHolder h = (MultiItemViewHolder) holder;
            // The ItemsWrapper at this position is itself the list of up to three Epg entries
            // handed to the view.
            h.getView().bind(items.get(position));
        } else if (holder instanceof SeparatorViewHolder) {
            // separators have nothing to bind
        } else {
            throw new RuntimeException("unsupported holder " + holder + " at " + position);
        }
    }

    /**
     * Generation counter placed above the row tag in view types; it starts at 0 and only grows.
     */
    int itemType = TYPE_A;

    private void toggleItemViewType() {
        itemType++;
    }

    @Override public int getItemViewType(int position) {
        // Packs generation and row tag: generation 2 with tag 3 gives (2 << 4) + 3 = 35.
        return (itemType << 4) + getItemType(position);
    }

    protected int getItemType(int position) {
        return items.get(position).getType();
    }

    /**
     * ArrayList of the Epg entries in one row, carrying the row's layout tag; a separator row is
     * an empty wrapper with tag 4.
     */
    class ItemsWrapper extends ArrayList<Epg> {

        int type;

        public ItemsWrapper(@android.support.annotation.IntRange(from = 0, to = 4) int type) {
            this.type = type;
        }

        public void setType(@android.support.annotation.IntRange(from = 0, to = 3) int type) {
            this.type = type;
        }

        ItemsWrapper(@android.support.annotation.IntRange(from = 0, to = 4) int type, List<Epg> list) {
            this.type = type;
            this.addAll(list);
        }

        public @android.support.annotation.IntRange(from = 0, to = 4) int getType() {
            return type;
        }
    }

    final List<ItemsWrapper> items = Lists.newArrayList();

    /**
     * Rebuilds every row from scratch and refreshes the whole list, with rows and separators
     * placed in section order.
     */
    public void update() {
        items.clear();
        // Groups each section's lives into rows of up to 3 items, with a separator between sections
        int type = 0;
        for (int s = 0; s < channelProvider.countSections(); s++) {
            MainSections.Section section = (channelProvider.getSection(s));
            int size = section.getSize();
            // Ceiling division: a section of 7 gives 2 + 1 = 3 rows of 3, 3 and 1 entries. A
            // section of 0 gives no rows, but it still gets a separator unless it is last.
            int countItems = (size / 3) + (size % 3 != 0 ? 1 : 0);
            for (int i = 0; i < countItems; i++) {
                List<Epg> list = get3itemsFrom(section.getLives(), i * 3);
                // A short row never keeps tag 0: tag 0 becomes 1 and tag 1 becomes 2, while 2 and
                // 3 stay. For 7 entries starting at tag 0, the rows get 0, 1 and 2, and the next
                // row starts at 3.
                if (list.size() < 3) {
                    if (type == 0 || type == 1) {
                        type++;
                    }
                }
                items.add(new ItemsWrapper(type, list));
                // Advances the rotation 0, 1, 2, 3, 0. After a bump this skips a tag: a short row
                // bumped from 1 to 2 leaves the next row at 3.
                type++;
                if (type > 3) {
                    type = 0;
                }
            }
            // Separators go only between sections, never after the last one.
            if (s < channelProvider.countSections() - 1) {
                items.add(new ItemsWrapper(TYPE_SEPARATOR));
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Copies entries from index i up to i + 3, clipped to the list end, so the last row of a
     * section may hold one or two entries.
     */
    private List<Epg> get3itemsFrom(List<Epg> lives, int i) {
        List<Epg> list = Lists.newArrayList();
        final int to = Math.min(lives.size(), i + 3);
        for (int j = i; j < to; j++) {
            log("add item to display " + j);
            list.add(lives.get(j));
        }
        return list;
    }

    @Override public int getItemCount() {
        return items.size();
    }

    public interface ChannelProvider extends TvOnlineTabItemView.ItemClickListener {

        boolean isVisible();

        boolean isOnTop();

        void notifyEpgInvalid(int position);

        int countSections();

        MainSections.Section getSection(int section);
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
     * Row holder that exposes its view for binding. It keeps the row's progress refreshed on a
     * timer while attached, while the adapter tracks it, and while the provider reports itself
     * visible.
     */
    public class MultiItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, Runnable, OnAttachedListener, View.OnTouchListener {

        private TvOnlineTabMultitemTypeAview view;

        public TvOnlineTabMultitemTypeAview getView() {
            return view;
        }

        /**
         * Schedules the next run() only when the holder has an adapter position and the provider
         * is visible. Otherwise the loop stops until onAttached restarts it.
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

            // Removing pending posts first keeps at most one queued callback per holder. The delay
            // is random between 1500 and 1999 ms, which spreads the refreshes of different rows
            // apart.
            stopUpdatingProgress();
            handler.postDelayed(this, rnd.nextInt(500) + 1500);
        }

        public MultiItemViewHolder(TvOnlineTabMultitemTypeAview view) {
            super(view);
            this.view = view;
            // Passes the provider as it is at construction time, so a provider set later never
            // reaches holders already built.
            this.view.setItemClickListener(channelProvider);
            bus.registerWhileAttached(view, this);
        }

        /**
         * Stops the loop when a MainActivity.OnPause event arrives; it resumes only through a
         * later onAttached.
         */
        @Subscribe public void onEvent(MainActivity.OnPause pause) {
            stopUpdatingProgress();
        }

        @Subscribe public void onEvent(CloseOther event) {
        }

        @Override public boolean onTouch(View v, MotionEvent event) {
            return false;
        }

        /**
         * One tick: drop any other queued tick and refresh the view's progress. When the view
         * reports its data invalid, tell the provider (always with position 0). Then queue the
         * next tick, subject to the checks in startUpdatingProgress.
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

    public class SeparatorViewHolder extends RecyclerView.ViewHolder {

        public SeparatorViewHolder(View view) {
            super(view);
        }
    }
}
