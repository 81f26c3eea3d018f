/*
 * Shows the details of one EPG program picked by programId and fills the header, info text, clock,
 * action buttons and a horizontal list of recommendations. On first run it asks the details and
 * recommendations managers to load, then reacts to their Changed events from the event bus, which
 * is registered only between onResume and onPause. onResume hides the details container and posts
 * this fragment's run, which sizes the header and gradient and then posts fold. fold gives the
 * description whatever height the other sections leave, calls update to fill the views from loaded
 * details, and shows the container once details are loaded. While details are shown, updateTime
 * reschedules itself about once a second until onPause stops it.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.common.base.Joiner;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.managers.EpgProgramRecommendationsManager;
import pl.prilatro.obvolor.portal.managers.ProgramDetailsManager;
import pl.prilatro.obvolor.portal.managers.RecordingsManager;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.utils.ActionHelper;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToStringHelper;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.ClockView;
import pl.prilatro.obvolor.portal.views.FavoriteButton;
import pl.prilatro.obvolor.portal.views.ProgressBar;
import pl.prilatro.obvolor.portal.views.ReadMoreView;
import pl.prilatro.obvolor.portal.views.RecordingButton;
import pl.prilatro.obvolor.portal.views.ReminderButton;
import pl.prilatro.obvolor.portal.views.adapters.EpgRecommendationAdapter;

import timber.log.Timber;

/**
 * Implements Runnable so onResume can post the fragment itself to the handler, and ProgramProvider
 * so the recommendation adapter reads its items from the recommendations manager through this
 * fragment.
 */
@EFragment(R.layout.program_details_fragment)
public class ProgramDetailsFragment extends BaseFragment implements Runnable, EpgRecommendationAdapter.ProgramProvider {

    /**
     * Key for every manager lookup; it is unboxed in the event handlers, so a null value would
     * throw there.
     */
    @FragmentArg
    protected Integer programId;

    @FragmentArg
    protected String shareUrl;

    @Bean
    protected ProgramDetailsManager programDetailsManager;

    @Bean
    protected RecordingsManager recordingsManager;

    @Bean
    protected EpgProgramRecommendationsManager recommendationsManager;

    @Bean
    protected EventBus bus;

    @ViewById
    protected Toolbar toolbar;

    @Bean
    protected Strings strings;

    @ViewById
    protected ImageView image;

    @ViewById
    protected TextView title;

    @ViewById
    protected TextView infoText;

    @ViewById
    protected ClockView time;

    @ViewById
    protected TextView timeText;

    @ViewById
    protected ReadMoreView description;

    @ViewById
    protected ViewGroup buttonsContainer;

    @ViewById
    protected FavoriteButton favorite;

    @ViewById
    protected RecordingButton record;

    @ViewById
    protected ReminderButton timer;

    @ViewById
    protected RecyclerView recommendedRecyclerView;

    @ViewById
    protected ProgressBar progress;

    @ViewById
    protected ImageView play;

    @ViewById
    protected View loading;

    @ViewById
    protected View imageLoader;

    @ViewById
    protected View gradientCircle;

    @ViewById
    protected View separator1;

    @ViewById
    protected View separator2;

    @ViewById
    protected ImageView share;

    @ViewById
    protected ViewGroup videoFrame;

    @ViewById
    protected ViewGroup recommended;

    @ViewById
    protected ViewGroup header;

    @ViewById
    protected ViewGroup info;

    @Bean
    protected ItemSizeResolver itemSizeResolver;

    @Bean
    protected EpgRecommendationAdapter recommendationAdapter;

    @Bean
    protected ActionHelper actionHelper;

    @Bean
    protected CurrentTimeProvider currentTimeProvider;

    @Bean
    protected ToastUtils toastUtils;

    @Bean
    protected ImageLoaderBridge imageLoaderBridge;

    @ViewById
    protected ViewGroup detailsContainer;

    public Integer getProgramId() {
        return programId;
    }

    /**
     * Returns null until setInterface has received loaded details.
     */
    protected EpgProgram getProgram() {
        return program;
    }

    @Click
    protected void share() {
        // Nothing can be shared until details have loaded.
        if (program == null) {
            return;
        }
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        builder.setContentTitle(program.getTitle());
        builder.setContentDescription(program.getDescription());
        builder.setContentUrl(Uri.parse(program.getShareUrl()));
        // An image is optional; only a non-empty URL is passed through fixUrl and attached to the
        // shared link.
        String imageUrl = imageLoaderBridge.pickAnyImage(program);
        if (!TextUtils.isEmpty(imageUrl)) {
            builder.setImageUrl(Uri.parse(ImageLoaderBridge.fixUrl(imageUrl)));
        }
        ShareDialog dialog = new ShareDialog(getActivity());
        dialog.show(builder.build());
    }


    @Click
    protected void play() {
        // A program airing now opens its live channel by getLiveId; any other program opens its
        // details again through the main activity, with its share URL.
        if (isCurrent()) {
            getMainActivity().showChannel(program.getLiveId());
        } else {
            getMainActivity().showTvProgramDetails(program, program.getShareUrl());
        }
    }

    /**
     * One handler runs both the posted view setup (this fragment's run) and the per-second
     * timeUpdater, so stopUpdatingTime can cancel the ticks by their Runnable.
     */
    private final Handler handler = new Handler();

    /**
     * Set only by setInterface; every method that reads it returns early or false while it is
     * null.
     */
    private EpgProgram program;

    @Override
    protected void log(String text) {
        Timber.i("PDF: " + text);
    }

    @AfterViews
    protected void setup() {
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_36);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        toolbar.inflateMenu(R.menu.search);
        // Search replaces this screen, and dropHistory is called right after showSearch.
        toolbar.getMenu().findItem(R.id.menu_search).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                getMainActivity().showSearch();
                getMainActivity().dropHistory();
                return true;
            }
        });
        // Hidden at setup; nothing in this fragment shows it again.
        favorite.setVisibility(View.GONE);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL,
                false);
        recommendationAdapter.setChannelProvider(this);
        recommendedRecyclerView.setLayoutManager(manager);
        recommendedRecyclerView.setAdapter(recommendationAdapter);

        // Loads start only when isFirstRun is true; otherwise update and the adapter read what the
        // managers already hold, and fresh results arrive as Changed events.
        if (isFirstRun()) {
            programDetailsManager.loadDetails(programId);
            recommendationsManager.loadRecommendations(programId);
        }
    }

    @Override
    public void recommendedProgramClicked(EpgProgram program) {
        // Recommended programs are opened without a share URL.
        getMainActivity().showTvProgramDetails(program, null);
    }

    @Override
    public int countRecommendedPrograms() {
        // Count and items are both keyed by this programId, so the list always shows this
        // program's recommendations.
        return recommendationsManager.getCount(programId);
    }

    @Override
    public EpgProgram getRecommendedProgram(int position) {
        return recommendationsManager.getRecommendation(programId, position);
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        log("XXX resume");
        // The container stays invisible until fold has sized the description; run is posted so it
        // executes after the currently queued work rather than inside onResume.
        detailsContainer.setVisibility(View.INVISIBLE);
        handler.post(ProgramDetailsFragment.this);
    }

    private void postFold() {
        // A fresh handler posts fold one message later, after the header height set in run has had
        // a chance to take effect.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                fold();
            }
        });
    }


    @Override
    public void onPause() {
        // Ticks are cancelled before unregistering so no time update runs while paused.
        stopUpdatingTime();
        bus.unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onEvent(ProgramDetailsManager.Changed event) {
        // Events for other programs are ignored.
        if (programId.intValue() == event.getId()) {
            fold();
        }
    }

    @Subscribe
    public void onEvent(EpgProgramRecommendationsManager.Changed event) {
        if (programId.intValue() == event.getId()) {
            // The list is refreshed first, then fold recomputes the description height because the
            // recommended section may have changed size.
            updateRecommendations();
            fold();
        }
    }

    private void updateRecommendations() {
        recommendationAdapter.notifyDataSetChanged();
    }


    private void update() {
        // Returns when the views are not bound.
        if (loading == null) {
            return;
        }
        loading.setVisibility( programDetailsManager.isLoading(programId) ? View.VISIBLE : View.GONE);
        // Re-hidden on every call; fold, the caller, decides afterwards whether to show it.
        detailsContainer.setVisibility(View.INVISIBLE);
        if (programDetailsManager.isLoaded(programId)) {
            setInterface(programDetailsManager.get(programId));
        }
    }

    protected boolean isRecordingEnabled() {
        // Recording needs the manager enabled, loaded details, a live channel and recording
        // enabled on that channel.
        return recordingsManager.isEnabled() && program != null && program.getLive() != null && program.getLive().isRecordingEnabled();
    }

    private void setInterface(EpgProgram program) {
        this.program = program;
        toolbar.setTitle(program.getTitle());
        title.setText(program.getTitle());
        // Null parts are skipped, so a missing genre yields only the time range, otherwise "range
        // | genre".
        infoText.setText(Joiner.on(" | ").skipNulls().join(ToStringHelper.formatSinceTillTime(program.getSince(), program.getTill()), program.getGenre()));
        description.setText(program.getDescription());
        // Besides setting the clock and progress, this starts the one-second ticker.
        updateTime();
        imageLoader.setVisibility(View.VISIBLE);
        // The spinner over the image shows until the image callback hides it.
        imageLoaderBridge.loadAnyImage(image, program, new ImageLoaderBridge.ImageLoadedCallback() {
            @Override public void onSuccess() {
                if (imageLoader == null) {
                    return;
                }
                imageLoader.setVisibility(View.GONE);
            }

            @Override public void onError() {
                // Errors reuse onSuccess to hide the spinner, then fall back to the stub drawable.
                onSuccess();
                if (image != null) {
                    image.setImageResource(R.drawable.stub);
                }
            }
        });
        updateButtons();

        if (program.isCatchupAvailable()) {
            log("CATCHUPF set details");
        }
    }

    private void updateButtons() {
        if (timer == null || program == null) {
            return;
        }
        long since = program.getSince().getTime();
        long till = program.getTill().getTime();
        long time = currentTimeProvider.currentTimeMillis();
        // The flag is true only when the program starts strictly after now, e.g. start 10:00 and
        // now 9:59.
        timer.setProgramId(program.getId(), since> time);
        share.setVisibility(program.hasShareUrl() ? View.VISIBLE : View.GONE);
        boolean visible = false;
        // Recording is offered only for programs that are airing or have not started yet.
        if (isRecordingEnabled() && (isFuture() || isCurrent())) {
            record.setVisibility(View.VISIBLE);
            record.setProgramId(programId);
        } else {
            record.setVisibility(View.GONE);
        }
        // If no child button is visible, the container becomes INVISIBLE, which keeps its space in
        // the layout instead of collapsing it.
        for (int i = 0; i<buttonsContainer.getChildCount(); i++) {
            if (buttonsContainer.getChildAt(i).getVisibility() == View.VISIBLE) {
                visible = true;
                break;
            }
        }
        buttonsContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        log("RECDET --------------- ");
        log("RECDET isRecordingEnabled=" + isRecordingEnabled());
        log("RECDET getRecordingState=" + getRecordingState());
        log("RECDET isCurrent=" + isCurrent());
        log("RECDET isFuture=" + isFuture());

        // The second separator appears only between a visible record button and a visible share
        // button; the first appears when either play or the reminder is visible.
        separator2.setVisibility(record.getVisibility() == View.VISIBLE && share.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        separator1.setVisibility(play.getVisibility() == View.VISIBLE || timer.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    @Subscribe
    public void onEvent(RecordingsManager.StateChanged event) {
        updateButtons();
    }

    protected RecordingsManager.RecordingState getRecordingState() {
        return recordingsManager.getRecordingState(programId);
    }

    private void updateTime() {
        if (program == null) {
            return;
        }
        if (timeText == null) {
            return;
        }
        long since = program.getSince().getTime();
        long till = program.getTill().getTime();
        long time = currentTimeProvider.currentTimeMillis();
        float span = till-since;
        float progressValue = time-since;
        // Fraction of the airing time elapsed, e.g. since 1000, till 5000, now 2000 gives span
        // 4000, progress 1000 and part 0.25; outside the airing window the value is below 0 or
        // above 1, but the bar is then hidden.
        float part = progressValue / span;
        boolean isCurrent = since <= time && till >= time;
        boolean isPast = till < time;
        this.time.setTime(program.getSince());
        // The clock and time text are shown only for programs that have not started.
        int newVisibility = isPast || isCurrent ? View.GONE : View.VISIBLE;
        // buttons are refreshed only when the clock gets hidden
        boolean isVisibilityChanged = this.time.getVisibility() != newVisibility && newVisibility != View.VISIBLE;
        this.time.setVisibility(newVisibility);
        boolean catchup = program.isCatchupAvailable();
        progress.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
        // Play appears for catch-up programs and for programs airing now.
        play.setVisibility(catchup || isCurrent ? View.VISIBLE : View.GONE);
        log("set progress " + part + " isCurrent " + isCurrent);
        progress.setProgress(part);
        timeText.setVisibility(this.time.getVisibility());
        timeText.setText(strings.formatTimeToProgram(program.getSince()));
        // Each call reschedules the next one, which gives a tick roughly every second until
        // stopUpdatingTime runs.
        startUpdatingTime();

        if (isVisibilityChanged) {
            // When a future program starts, the clock hides and the buttons are re-evaluated 333
            // ms later through the loading view's queue, so record and reminder follow the new
            // isFuture and isCurrent results.
            loading.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateButtons();
                }
            }, 333);
        }


    }


    private void startUpdatingTime() {
        // Removing first keeps at most one pending tick even when updateTime is called from
        // several places.
        stopUpdatingTime();
        handler.postDelayed(timeUpdater, 1000);
    }

    final Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            updateTime();
        }
    };

    private void stopUpdatingTime() {
        handler.removeCallbacks(timeUpdater);
    }

    @Override
    public void run() {
        log("run view setup");
        // Returns when the views are not bound.
        if (header == null) {
            return;
        }
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        // Header height follows its width: tablet landscape width/3, tablet portrait width/1.3,
        // phone width/1.52; e.g. a 1080 px phone header becomes 1080/1.52 = 710.5, cast to 710.
        if (isTablet()) {
            if (itemSizeResolver.isLandscape()) {
                lp.height = (int) (header.getWidth() / 3f);
            } else {
                lp.height = (int) (header.getWidth() / 1.3f);
            }
        } else {
            lp.height = (int) (header.getWidth() / 1.52f);
        }
        header.setLayoutParams(lp);

        int color = 0xff11162c;

        // Both gradients end in the same colour; a program airing now starts from fully
        // transparent, any other starts from a partly opaque colour.
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                isCurrent() ?
                        new int[] {0x00000000, color} :
                        new int[] {0x9911162c, color});
        drawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // Radius scales with the image, e.g. width 1000 gives 400.
        int radius = (int)(image.getWidth() / 2.5f);
        log("gradient radius " + radius);
        drawable.setGradientRadius(radius);
        gradientCircle.setBackground(drawable);


        postFold();
    }

    /**
     * Root view size recorded at the last configuration change, compared in gll to detect a real
     * resize.
     */
    int oldHeight;
    int oldWidth;

    final ViewTreeObserver.OnGlobalLayoutListener gll = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Timber.i("TOFT on global lay");
            if (getView() == null) return;
            // Acts only once the size differs from the recorded one, then removes itself so each
            // configuration change triggers at most one re-setup.
            if (getView().getHeight() != oldHeight || getView().getWidth() != oldWidth) {
                oldHeight = getView().getHeight();
                oldWidth = getView().getWidth();
                Timber.i("TOFT lay changed " + getView().getWidth() + " " + getView().getHeight());
                run();
                fold();
                getView().getViewTreeObserver().removeOnGlobalLayoutListener(gll);
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getView() != null) {
            // The size is recorded before the new layout so the listener can tell when the view
            // has actually been resized.
            oldHeight = getView().getHeight();
            oldWidth = getView().getWidth();
            getView().getViewTreeObserver().addOnGlobalLayoutListener(gll);
        }
    }

    private void fold() {
        if (detailsContainer == null) return;
        // A zero height means the container is not laid out yet; a later event or posted fold will
        // retry.
        if (detailsContainer.getHeight() == 0) return;
        log("detailsContainer " + detailsContainer.getHeight());
        log("header " + header.getHeight());
        log("info " + info.getHeight());
        log("description " + description.getHeight());
        log("recommended " + recommended.getHeight());
        // Header, info and recommended keep their natural heights and the description gets the
        // rest, e.g. container 1800 with 700, 300 and 400 leaves 400; delta is only logged.
        int all = header.getHeight() + info.getHeight() + recommended.getHeight();
        int delta = all - detailsContainer.getHeight();
        log("delta " + delta);
        log("all " + all + ", diff " + delta);
        // update runs before sizing so setInterface has filled the texts when the container is
        // revealed.
        update();
        description.setHeight(detailsContainer.getHeight() - all);
        detailsContainer.setVisibility( programDetailsManager.isLoaded(programId) ? View.VISIBLE : View.INVISIBLE);
    }


    private boolean isCurrent() {
        if (program == null) {
            return false;
        }
        long since = program.getSince().getTime();
        long till = program.getTill().getTime();
        long time = currentTimeProvider.currentTimeMillis();
        // Both ends count as airing, so a program is current at exactly its start and end times.
        return since <= time && till >= time;
    }

    private boolean isFuture() {
        if (program == null) {
            return false;
        }
        long since = program.getSince().getTime();
        long till = program.getTill().getTime();
        long time = currentTimeProvider.currentTimeMillis();
        // Strictly after now, so at the exact start time a program is current, not future.
        return since > time;
    }

}
