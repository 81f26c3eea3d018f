/*
 * Shows the current program of a channel Epg: its title, a time and genre line, a description
 * sized to fill the leftover space, a live progress bar and a horizontal row of recommended
 * channels. setEpg stores the channel and posts a fold. fold calls setInterface to fill the views,
 * then sets the description height from what info and recommended leave. setRecommendations feeds
 * the grid adapter through the ChannelProvider methods. Between onResume and onPause a handler
 * refreshes progress every three seconds and bus events are received. After a configuration
 * change, a one-shot layout listener refolds once the view size changes.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.common.base.Joiner;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.managers.ProgramDetailsManager;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.utils.ActionHelper;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver;
import pl.prilatro.obvolor.portal.utils.ToStringHelper;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.ProgressBar;
import pl.prilatro.obvolor.portal.views.ReadMoreView;
import pl.prilatro.obvolor.portal.views.adapters.ChannelGridAdapter;

import timber.log.Timber;

@EFragment(R.layout.channel_details_fragment)
public class ChannelDetailsFragment extends BaseFragment implements ChannelGridAdapter.ChannelProvider {

    /**
     * Registered in onResume and unregistered in onPause, so Changed events arrive only while the
     * fragment is resumed.
     */
    @Bean
    protected EventBus bus;

    /**
     * Fragment argument matched against event ids in onEvent; while it is null, no event matches.
     */
    @FragmentArg
    protected Integer programId;

    @ViewById
    protected ViewGroup detailsContainer;

    @ViewById
    protected View loading;

    @ViewById
    protected ProgressBar progress;

    @ViewById
    protected TextView title;

    @ViewById
    protected ViewGroup info;

    @ViewById
    protected TextView infoText;

    @ViewById
    protected ReadMoreView description;

    @ViewById
    protected TextView foldUnfold;

    @ViewById
    protected ViewGroup recommended;

    @ViewById
    protected TextView recommendedLabel;

    @ViewById
    protected RecyclerView recommendedRecyclerView;

    @Bean
    protected ImageLoaderBridge imageLoaderBridge;

    @Bean
    protected CurrentTimeProvider currentTimeProvider;

    @Bean
    protected ItemSizeResolver itemSizeResolver;

    @Bean
    protected ChannelGridAdapter channelGridAdapter;

    @Bean
    protected ToastUtils toastUtils;

    @Bean
    protected ActionHelper actionHelper;

    ShareDialog shareDialog;

    /**
     * Channel whose first program fills the views; null until setEpg, and while null the loading
     * view stays visible and fold leaves the container hidden.
     */
    private Epg epg;

    /**
     * Null until setRecommendations runs; countChannels reports 0 until then.
     */
    private List<Epg> recommendations;

    /**
     * Bound to the looper of the thread that builds the fragment; it runs both the progress ticks
     * and the posted folds.
     */
    final Handler handler = new Handler();
    /**
     * Refreshes the bar and then schedules itself again, so once started it repeats every three
     * seconds until stopUpdatingProgress removes it.
     */
    final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (epg != null) {
                updateProgress(epg);
            }
            startUpdatingProgress();
        }
    };

    /**
     * Re-folds the layout once, after the view size has changed following a configuration change.
     */
    int oldWidth;
    /**
     * Root view size captured in onConfigurationChanged; the listener treats any later size that
     * differs from it as the new layout.
     */
    int oldHeight;
    @SuppressWarnings("deprecation")
    final ViewTreeObserver.OnGlobalLayoutListener gll = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Timber.i("TOFT on global lay");
            if (getView() == null) {
                return;
            }
            // Layouts that keep the old size are ignored and the listener stays attached; on the
            // first different size it records the size, refolds and detaches itself.
            if (getView().getHeight() != oldHeight || getView().getWidth() != oldWidth) {
                oldHeight = getView().getHeight();
                oldWidth = getView().getWidth();
                Timber.i("TOFT lay changed " + getView().getWidth() + " " + getView().getHeight());
                fold();
                getView().getViewTreeObserver().removeOnGlobalLayoutListener(gll);
            }
        }
    };

    /**
     * Gives the description whatever height info and recommended leave inside detailsContainer. It
     * returns early before layout, when the container height is still 0. Example: container 900
     * px, info 200, recommended 300 gives a description of 400 px.
     */
    private void fold() {
        if (detailsContainer == null) {
            return;
        }
        if (detailsContainer.getHeight() == 0) {
            return;
        }
        setInterface(epg);

        log("detailsContainer " + detailsContainer.getHeight());
        log("info " + info.getHeight());
        log("descriptionBox " + description.getHeight());
        log("recommended " + recommended.getHeight());

        int all = info.getHeight() + recommended.getHeight();
        log("all " + all + ", diff " + (all - detailsContainer.getHeight()));

        description.setHeight(detailsContainer.getHeight() - all);
        // onResume hides the container as INVISIBLE, which unlike GONE keeps it in layout so its
        // height can be measured; it is shown again only once an epg exists.
        if (  epg != null ) detailsContainer.setVisibility(View.VISIBLE);
    }

    public Integer getProgramId() {
        return programId;
    }

    @SuppressWarnings("UnusedParameters")
    @Override
    protected void log(String foo) {
        Timber.i("PDF: " + foo);
    }

    /**
     * Runs after view injection: makes this fragment the adapter's ChannelProvider, sizes grid
     * items with ItemSizeResolver for the recommended list and lays them out in one horizontal
     * row.
     */
    @AfterViews
    protected void setup() {
        recommendedLabel.setText("Podobne kanały");

        channelGridAdapter.setChannelProvider(this);

        itemSizeResolver.resolve(recommendedRecyclerView, ItemSizeResolver.Type.ChannelsGrid);
        channelGridAdapter.setItemHeight(itemSizeResolver.getItemHeight());
        channelGridAdapter.setItemWidth(itemSizeResolver.getItemWidth());

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recommendedRecyclerView.setLayoutManager(layoutManager);
        recommendedRecyclerView.setAdapter(channelGridAdapter);
    }

    /**
     * Hides the details until the posted fold measures and fills them. The first progress tick
     * comes three seconds later, so the immediate values come from fold's setInterface.
     */
    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        update();
        detailsContainer.setVisibility(View.INVISIBLE);
        postFold();
        startUpdatingProgress();
    }

    /**
     * Removing first keeps at most one progressUpdater pending, so calls from onResume and from
     * the runnable itself never stack ticks.
     */
    private void startUpdatingProgress() {
        stopUpdatingProgress();
        handler.postDelayed(progressUpdater, 3 * 1000);
    }

    private void stopUpdatingProgress() {
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onPause() {
        bus.unregister(this);
        stopUpdatingProgress();
        super.onPause();
    }

    @Subscribe
    public void onEvent(ProgramDetailsManager.Changed event) {
        // Only changes for this fragment's program act; here fold runs at once instead of being
        // posted.
        if (programId != null && programId == event.getId()) {
            fold();
            update();
        }
    }

    /**
     * Hides the loading view when the channel is non-null and posts a fold, so the views are
     * filled after the current message finishes.
     */
    public void setEpg(Epg epg) {
        this.epg = epg;
        update();
        postFold();
    }

    private void update() {
        loading.setVisibility(epg == null ? View.VISIBLE : View.GONE);
    }

    /**
     * The fraction is the elapsed share of the first program, (now − since) / (till − since).
     * Example: since 1000 ms, till 5000, now 2000 gives 0.25 and a visible bar. At now 6000 it
     * gives 1.25 and the bar is hidden as no longer current, though the value is still set.
     */
    private void updateProgress(Epg epg) {
        if (epg == null) {
            return;
        }
        if (progress == null) {
            return;
        }
        if (epg.countPrograms() == 0) {
            return;
        }
        EpgProgram program = epg.getEpgProgrammes().get(0);

        double since = program.getSince().getTime();
        double till = program.getTill().getTime();
        double current = currentTimeProvider.currentTimeMillis();

        float total = (float) ((current - since) / (till - since));
        boolean isCurrent = since <= current && till >= current;
        progress.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
        log("set progress " + total + " isCurrent " + isCurrent);
        progress.setProgress(total);

    }

    /**
     * Copies the first program's title, time range, genre and description into the views, keeps
     * the program in the field and refreshes progress. skipNulls drops a null genre instead of
     * joining it in. Nothing happens without an epg, injected views or at least one program.
     */
    private void setInterface(Epg epg) {


        if (epg == null) {
            return;
        }
        if (detailsContainer == null) {
            return;
        }
        if (epg.countPrograms() == 0) {
            return;
        }
        final EpgProgram program = epg.getEpgProgrammes().get(0);
        this.program = program;
        log("since/till " + program.getSince() + "/" + program.getTill() + " " + program.getSince().getYear());
        title.setText(program.getTitle());
        infoText.setText(Joiner.on(" | ").skipNulls().join(ToStringHelper.formatSinceTillTime(program.getSince(), program.getTill()), program.getGenre()));
        description.setText(program.getDescription());
        updateProgress(epg);
        detailsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the list read by getChannel and countChannels, refreshes the adapter, and hides the
     * label and row when the list is empty.
     */
    public void setRecommendations(List<Epg> recommendations) {
        log("recommendations arrived");
        this.recommendations = recommendations;
        channelGridAdapter.notifyDataSetChanged();

        if (recommendations.isEmpty()) {
            recommendedLabel.setVisibility(View.GONE);
            recommendedRecyclerView.setVisibility(View.GONE);
        } else {
            recommendedLabel.setVisibility(View.VISIBLE);
            recommendedRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opening a recommended channel is handed to the main activity.
     */
    @Override
    public void channelClicked(Epg epg) {
        getMainActivity().showChannel(epg);
    }

    @Override
    public Epg getChannel(int index) {
        return recommendations.get(index);
    }

    @Override
    public int countChannels() {
        return recommendations == null ? 0 : recommendations.size();
    }

    /**
     * Arms the one-shot layout listener with the current size, so the refold waits for a layout
     * whose size differs.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getView() != null) {
            oldHeight = getView().getHeight();
            oldWidth = getView().getWidth();
            getView().getViewTreeObserver().addOnGlobalLayoutListener(gll);
        }
    }

    /**
     * Defers fold to the handler queue, so it runs after work already queued there instead of
     * inside the caller.
     */
    protected void postFold() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                fold();
            }
        });
    }
    EpgProgram program;
    /**
     * Builds a link share from the channel title and share URL, and adds an image only when
     * pickAnyImage returns a non-empty URL. Each call creates a new ShareDialog hosted by this
     * fragment. Requires epg to be set.
     */
    public void share() {
        sharelog("start share");
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        builder.setContentTitle(epg.getTitle());
        sharelog("program.getTitle() " + epg.getTitle());
        builder.setContentUrl(Uri.parse(ImageLoaderBridge.fixUrl(epg.getShareUrl())));

        String mobileCover = imageLoaderBridge.pickAnyImage(epg);
        if (!TextUtils.isEmpty(mobileCover)) {
            builder.setImageUrl(Uri.parse(ImageLoaderBridge.fixUrl(mobileCover)));
            sharelog("program.getMobileCover()" + mobileCover);
        }

        sharelog("create");
        shareDialog = new ShareDialog(this);

        sharelog("show");
        shareDialog.show(builder.build());
    }

    private void sharelog(String text) {
        Timber.i("sharelog: " + text);
    }
}
