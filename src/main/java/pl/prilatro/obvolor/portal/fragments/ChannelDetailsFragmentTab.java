/*
 * Shows the current program of a channel Epg inside a parent VideoFragmentTab: title, time and
 * genre line, a height-capped description, a live progress bar, recommended channels in a
 * horizontal row and a vertical list of the channel's later programs. setEpg stores the channel
 * and asks SingleEpgManager for the programs after the current one ends. The manager's Changed
 * events show or hide the later-programs frame, refresh its adapter and post a fold. fold fills
 * the views from the first program and caps the description to the root height left after info,
 * recommendations and, when visible, a minimum slot for later programs. Between onResume and
 * onPause, progress ticks every three seconds and bus events are received.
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
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.common.base.Joiner;

import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionPixelSizeRes;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.managers.ProgramDetailsManager;
import pl.prilatro.obvolor.portal.managers.SingleEpgManager;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.utils.ActionHelper;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver;
import pl.prilatro.obvolor.portal.utils.ToStringHelper;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.ProgressBar;
import pl.prilatro.obvolor.portal.views.ReadMoreView2;
import pl.prilatro.obvolor.portal.views.adapters.ChannelGridAdapter;
import pl.prilatro.obvolor.portal.views.adapters.EpgSimpleProgramAdapter;

import timber.log.Timber;

@EFragment(R.layout.channel_details_fragment_tab)
public class ChannelDetailsFragmentTab extends BaseFragment implements ChannelGridAdapter.ChannelProvider,EpgSimpleProgramAdapter.ProgramProvider {

    /**
     * Registered in onResume and unregistered in onPause, so both kinds of Changed event arrive
     * only while resumed.
     */
    @Bean
    protected EventBus bus;

    /**
     * Fragment argument matched against ProgramDetailsManager event ids; while it is null, no
     * event matches.
     */
    @FragmentArg
    protected Integer programId;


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
    protected ReadMoreView2 description;

    @ViewById
    protected TextView foldUnfold;

    /**
     * The heights of this frame and laterProgramsFrame are subtracted in fold;
     * laterProgramsFrame's children are always shown or hidden together.
     */
    @ViewById
    protected ViewGroup recommendedFrame;

    @ViewById
    protected ViewGroup laterProgramsFrame;

    @ViewById
    protected TextView recommendedLabel;

    @ViewById
    protected RecyclerView recommendedRecyclerView;

    @ViewById
    protected RecyclerView laterPrograms;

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

    @Bean
    protected EpgSimpleProgramAdapter adapter;

    @Bean
    protected SingleEpgManager singleEpgManager;

    /**
     * Pixel height kept free for the later-programs list whenever its frame's first child is
     * visible.
     */
    @DimensionPixelSizeRes(R.dimen.min_later_size)
    protected int minLaterSize;

    /**
     * Clicking the info block asks the parent VideoFragmentTab to close its remote control.
     */
    @SuppressWarnings("unused")
    @Click
    protected void info() {
        getParent().onCloseRemoteControl();
    }

    ShareDialog shareDialog;

    /**
     * Null until setEpg runs; while null the loading view shows and setInterface does nothing.
     */
    private Epg epg;

    private List<Epg> recommendations;

    private boolean killReco = false;
    private boolean killLater = false;

    /**
     * Bound to the creating thread's looper; it runs the progress ticks and the posted folds.
     */
    final Handler handler = new Handler();
    /**
     * Refreshes the bar and then reschedules itself, repeating every three seconds until
     * stopUpdatingProgress removes it.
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
     * Fills the views, then caps the description once the root view exists. Example: view 1200 px,
     * info 250, recommendedFrame 300 gives 650; with later programs visible and minLaterSize 200
     * the cap is 450.
     */
    @SuppressWarnings("deprecation")

    private void fold() {
        setInterface(epg);

        if ( getView() == null ) return;

        log("FOLD          ----------");
        log("FOLD view " + getView().getHeight());
        log("FOLD info " + info.getHeight());
        log("FOLD descriptionBox " + description.getHeight());
        log("FOLD laterProgramsFrame " + laterProgramsFrame.getHeight());
        log("FOLD recommended " + recommendedFrame.getHeight());

        int dh = getView().getHeight() - info.getHeight() - recommendedFrame.getHeight();
        // Only the first child is tested; the SingleEpgManager handler gives every child the same
        // visibility, so it stands for the frame. The frame must have at least one child.
        if  ( laterProgramsFrame.getChildAt(0).getVisibility() == View.VISIBLE ) dh -= minLaterSize;
        log("FOLD dh= " + dh);
        description.setMaxHeight(dh);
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
     * Also wires the later-programs list with this fragment as its ProgramProvider in a vertical
     * layout. setHasFixedSize tells RecyclerView that item changes don't alter the list's own
     * size.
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

        adapter.setProgramProvider(this);
        laterPrograms.setHasFixedSize(true);
        laterPrograms.setLayoutManager(new LinearLayoutManager(getActivity()));
        laterPrograms.setAdapter(adapter);
    }

    /**
     * Refreshes the loading view, posts a fold and restarts ticks; the first tick comes three
     * seconds later.
     */
    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        update();
        postFold();
        startUpdatingProgress();
    }

    /**
     * Removing first keeps at most one progressUpdater pending.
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
        // Only changes for this fragment's program act; the refold is posted instead of run at
        // once.
        if (programId != null && programId == event.getId()) {
            update();
            postFold();
        }
    }

    /**
     * Needs a non-null epg with at least one program, since the first program's end time is read
     * at once to load the programs that follow it.
     */
    public void setEpg(Epg epg) {
        this.epg = epg;
        update();
        postFold();
        Date then = epg.getEpgProgrammes().get(0).getTill();
        updateNextPrograms(then);
    }

    /**
     * An end time below 3 ms since the epoch clears the manager. Otherwise the channel reloads
     * from one millisecond after the current program ends, so the start lies strictly after that
     * end.
     */
    private void updateNextPrograms( Date then ) {
        if( then.getTime() < 3 ) {
            singleEpgManager.reset();
        } else {
            singleEpgManager.reloadChannel(epg.getId(), then.getTime() + 1);
        }
    }

    private void update() {
        loading.setVisibility(epg == null ? View.VISIBLE : View.GONE);
    }

    /**
     * Fraction is (now − since) / (till − since). Example: since 0, till 4000, now 3000 gives
     * 0.75. A program not yet started or already ended hides the bar, though the value is still
     * set.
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
     * Skips when there is no epg, no program or no injected views (title null). It keeps the first
     * program in the field for share, and skipNulls leaves out a null genre.
     */
    private void setInterface(Epg epg) {


        if (epg == null) {
            return;
        }
        if (epg.countPrograms() == 0) {
            return;
        }
        if (title == null) {
            return;
        }
        final EpgProgram program = epg.getEpgProgrammes().get(0);
        this.program = program;
        log("since/till " + program.getSince() + "/" + program.getTill() + " " + program.getSince().getYear());
        title.setText(program.getTitle());
        infoText.setText(Joiner.on(" | ").skipNulls().join(ToStringHelper.formatSinceTillTime(program.getSince(), program.getTill()), program.getGenre()));
        description.setText(program.getDescription());
        updateProgress(epg);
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
     * Assumes this fragment is a child of a VideoFragmentTab; any other parent makes the cast
     * throw ClassCastException.
     */
    private VideoFragmentTab getParent() {
        return (VideoFragmentTab) getParentFragment();
    }

    /**
     * The parent switches to the clicked channel by its id.
     */
    @Override
    public void channelClicked(Epg epg) {
        getParent().showChannel(epg.getId());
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
     * Posts a fold only; the sizes are read when it runs.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        postFold();
    }

    protected void postFold() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                fold();
            }
        });
    }

    /**
     * First program of epg as last shown by setInterface; null until then, and share reads it.
     */
    EpgProgram program;
    /**
     * Shares the current program rather than the channel: its title, its share URL and any image
     * pickAnyImage finds for it. Each call shows a new ShareDialog. Requires setInterface to have
     * set program.
     */
    public void share() {
        sharelog("start share");
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        builder.setContentTitle(program.getTitle());
        sharelog("program.getTitle() " + program.getTitle());
        builder.setContentUrl(Uri.parse(ImageLoaderBridge.fixUrl(program.getShareUrl())));

        String mobileCover = imageLoaderBridge.pickAnyImage(program);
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

    @Override
    public void simpleEpgProgramClicked(EpgProgram program) {

    }

    /**
     * The later-programs adapter reads its rows, count and loading state straight from
     * singleEpgManager through these three methods.
     */
    @Override
    public EpgProgram getProgram(int position) {
        return singleEpgManager.getProgram(position);
    }

    @Override
    public int countPrograms() {
        return singleEpgManager.countPrograms();
    }

    @Override
    public boolean isLoading() {
        return singleEpgManager.isLoading();
    }

    /**
     * While loading, the frame's visibility is left alone; once loaded, every child is hidden for
     * an empty list and shown otherwise. The adapter is refreshed either way, and a fold is posted
     * because the frame's visibility changes the description cap.
     */
    @Subscribe
    public void onEvent(SingleEpgManager.Changed event) {
        if (!singleEpgManager.isLoading()) {
            int visibility = countPrograms() == 0 ? View.GONE : View.VISIBLE;
            for( int i = 0; i < laterProgramsFrame.getChildCount(); i++ ) {
                laterProgramsFrame.getChildAt(i).setVisibility(visibility);
            }
        }
        adapter.notifyDataSetChanged();
        postFold();
    }
}
