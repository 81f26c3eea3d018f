/*
 * Shows one EPG program, picked by the programId argument: its title, a time/genre line and a
 * description, plus a horizontal list of recommended programs that this fragment serves as the
 * adapter's ProgramProvider. setup() requests details and recommendations on first run. While the
 * fragment is resumed it listens on the event bus for Changed events carrying its id and reacts by
 * calling fold(). fold() calls update() to bind the loaded program, then sizes the description to
 * the height left over in detailsContainer, keeping that container invisible until details are
 * loaded. run() is posted on resume and rerun after a configuration change; it sizes the optional
 * header and then schedules fold().
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.google.common.base.Joiner;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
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
import pl.prilatro.obvolor.portal.views.ReadMoreView;
import pl.prilatro.obvolor.portal.views.adapters.EpgRecommendationAdapter;

import timber.log.Timber;

@EFragment(R.layout.program_info_fragment)
public class ProgramInfoFragment extends BaseFragment
        implements Runnable, EpgRecommendationAdapter.ProgramProvider
{

    /**
     * Created with the fragment, so it posts to the looper of the constructing thread; onResume
     * uses it to run this fragment's run() later.
     */
    private final Handler handler = new Handler();

    // Re-runs the view setup once after the view size changes following a configuration change.
    final ViewTreeObserver.OnGlobalLayoutListener gll = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            Timber.i("TOFT on global lay");
            // Without a view there is nothing to measure.
            if (getView() == null) {
                return;
            }

            // Layout passes that keep the size captured in onConfigurationChanged are ignored and
            // the listener stays registered; the first pass with a new size updates the snapshot,
            // reruns the setup and then unregisters.
            if (getView().getHeight() != oldHeight || getView().getWidth() != oldWidth) {
                oldHeight = getView().getHeight();
                oldWidth = getView().getWidth();
                Timber.i("TOFT lay changed " + getView().getWidth() + " " + getView().getHeight());

                // run() ends by posting fold(), so after a size change fold() runs twice: once
                // directly here and once from the queue.
                run();
                fold();
                getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

        }
    };

    /**
     * Root view size recorded by onConfigurationChanged and gll, used to tell when the new
     * configuration's layout has actually arrived.
     */
    int oldHeight;
    int oldWidth;


    /**
     * Must be supplied: setup(), update(), fold() and both event handlers use it, and intValue()
     * on a null value throws.
     */
    @FragmentArg
    protected Integer programId;

    public Integer getProgramId() {
        return programId;
    }

    @ViewById
    protected ViewGroup recommended;

    @ViewById
    protected ViewGroup info;

    @ViewById
    protected ViewGroup detailsContainer;

    @ViewById
    protected TextView title;

    @ViewById
    protected TextView infoText;

    @ViewById
    protected ReadMoreView description;

    @ViewById
    protected View loading;

    @Bean
    protected ActionHelper actionHelper;

    @ViewById
    protected RecyclerView recommendedRecyclerView;

    @Bean
    protected EpgRecommendationAdapter recommendationAdapter;

    @Bean
    protected EpgProgramRecommendationsManager recommendationsManager;

    @Bean
    protected EventBus bus;

    @Bean
    protected ProgramDetailsManager programDetailsManager;

    @ViewById
    protected View progress;

    @ViewById
    protected ViewGroup buttonsContainer;

    @Bean
    protected Strings strings;

    @Bean
    protected ToastUtils toastUtils;

    @Bean
    protected CurrentTimeProvider currentTimeProvider;

    /**
     * Not bound by view id in this class; run() touches header and image only when header is
     * non-null.
     */
    View header;

    @Bean
    protected RecordingsManager recordingsManager;

    @FragmentArg
    protected String shareUrl;

    @Bean
    protected ImageLoaderBridge imageLoaderBridge;

    @Bean
    protected ItemSizeResolver itemSizeResolver;

    View image;

    @ViewById
    protected View catchupAvailable;

    /**
     * Program last bound by setInterface; null until details have loaded.
     */
    private EpgProgram program;

    @Override
    public void recommendedProgramClicked(EpgProgram program) {
        // Opens the clicked recommendation's details through the main activity.
        getMainActivity().showTvProgramDetails(program, null);
    }

    @Override
    public int countRecommendedPrograms() {
        // Recommendations are keyed by this fragment's programId, so the adapter lists the ones
        // for the program on screen.
        return recommendationsManager.getCount(programId);
    }

    @Override
    public EpgProgram getRecommendedProgram(int position) {
        return recommendationsManager.getRecommendation(programId, position);
    }

    private void fold() {
        // Skips when the view has been destroyed, e.g. a posted fold arriving after onDestroyView
        // cleared the fields.
        if (detailsContainer == null) {
            return;
        }


        // Zero height means the container has not been laid out yet, so there is nothing to
        // divide.
        if (detailsContainer.getHeight() == 0) {
            return;
        }

        log("detailsContainer " + detailsContainer.getHeight());
        log("info " + info.getHeight());
        log("description " + description.getHeight());
        log("recommended " + recommended.getHeight());


        // Height already taken by the info block and the recommendations row; diff is computed
        // only for logging.
        final int all = info.getHeight() + recommended.getHeight();

        final int diff = all - detailsContainer.getHeight();

        log("delta " + diff);

        log("all " + all + ", diff " + diff);

        // update() binds the loaded program and hides the container before the description is
        // resized.
        update();

        // The description gets whatever height remains: a 1200 px container with 300 px info and
        // 400 px recommendations gives all = 700 and a 500 px description.
        description.setHeight(detailsContainer.getHeight() - all);

        // Shown only once details are loaded; while loading, the container stays invisible so the
        // unsized layout is not seen.
        detailsContainer.setVisibility(programDetailsManager.isLoaded(programId.intValue()) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void log(String msg) {
        // Every message from this fragment carries the PDF prefix.
        Timber.i("PDF: " + msg);
    }


    @AfterViews
    protected void setup() {
        // Progress is hidden and the catchup indicator shown on every view creation, regardless of
        // program data.
        progress.setVisibility(View.GONE);
        catchupAvailable.setVisibility(View.VISIBLE);


        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL,
                false);

        // This fragment supplies count, items and click handling to the adapter through the
        // ProgramProvider methods above.
        recommendationAdapter.setChannelProvider(this);
        recommendedRecyclerView.setLayoutManager(layoutManager);
        recommendedRecyclerView.setAdapter(recommendationAdapter);

        // Loads are requested only when isFirstRun() is true; otherwise the adapter and fold()
        // work from what the managers already hold, and new results arrive as Changed events.
        if (isFirstRun()) {
            programDetailsManager.loadDetails(programId);
            recommendationsManager.loadRecommendations(programId);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Handlers below receive events only while resumed, since onPause unregisters.
        bus.register(this);
        log("XXX resume");

        // Hidden until a later fold() finds the details loaded.
        detailsContainer.setVisibility(View.INVISIBLE);
        // Posts run() instead of calling it, so it executes after onResume returns, on a later
        // message of the handler's looper.
        handler.post(this);


    }

    private void postFold() {
        // A new Handler on the calling thread's looper defers fold() to a later message instead of
        // running it inline.
        new Handler().post(
                new Runnable() {

                    @Override
                    public void run() {
                        fold();
                    }

                }
        );
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause, mirroring the register after super.onResume.
        bus.unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onEvent(final ProgramDetailsManager.Changed event) {
        // Events for other programs are ignored; a match rebinds and resizes through fold().
        if (programId.intValue() == event.getId()) {

            fold();
        }
    }

    @Subscribe
    public void onEvent(final EpgProgramRecommendationsManager.Changed changed) {
        if (programId.intValue() == changed.getId()) {
            // The adapter is told about the new recommendations, then fold() resizes the layout.
            updateRecommendations();
            fold();
        }
    }

    private void updateRecommendations() {
        recommendationAdapter.notifyDataSetChanged();
    }

    private void update() {
        // loading is null once onDestroyView has cleared the views, and then there is nothing to
        // update.
        if (loading == null) {
            return;
        }

        // The spinner is visible only while the manager reports a load in progress for this id.
        loading.setVisibility(programDetailsManager.isLoading(programId.intValue()) ? View.VISIBLE : View.GONE);
        detailsContainer.setVisibility(View.INVISIBLE);

        // Without loaded details, the text views keep whatever they showed before.
        if (programDetailsManager.isLoaded(programId)) {
            setInterface(programDetailsManager.get(programId));
        }
    }


    protected EpgProgram getProgram() {
        return program;
    }

    protected boolean isRecordingEnabled() {
        // False while no program is bound, when recordingsManager reports recording disabled, or
        // when the program has no live info or that info disallows recording.
        return recordingsManager.isEnabled() && program != null && program.getLive() != null && program.getLive().isRecordingEnabled();
    }

    private void setInterface(EpgProgram epgProgram) {

        // Stored first so isCurrent() and isRecordingEnabled() see the bound program.
        program = epgProgram;

        title.setText(epgProgram.getTitle());
        // skipNulls drops a null genre, so the line is the formatted time range alone; with a
        // genre it is the time range, " | ", then the genre.
        infoText.setText(Joiner.on(" | ").skipNulls().join(ToStringHelper.formatSinceTillTime(epgProgram.getSince(), epgProgram.getTill()), epgProgram.getGenre()));
        description.setText(epgProgram.getDescription());

        // Catchup availability is only logged here; the catchupAvailable view is shown in setup()
        // independently.
        if (epgProgram.isCatchupAvailable()) {
            log("CATCHUPF set details");
        }
    }

    @Override
    public void run() {
        log("run view setup");

        // header is not view-bound in this class, so run() only schedules fold() unless a subclass
        // assigns it.
        if (header == null) {
            postFold();
            return;
        }

        // Header height follows its width: tablets use width/3 in landscape and width/1.3 in
        // portrait, phones width/1.52; e.g. a 1080 px wide phone header gets (int)(1080/1.52) =
        // 710 px.
        final ViewGroup.LayoutParams layoutParams = header.getLayoutParams();

        if (isTablet()) {
            if (itemSizeResolver.isLandscape()) {
                layoutParams.height = (int) (header.getWidth() / 3F);
            } else {
                layoutParams.height = (int) (header.getWidth() / 1.3F);
            }
        } else {
            layoutParams.height = (int) (header.getWidth() / 1.52F);
        }

        header.setLayoutParams(layoutParams);

        // The gradient's start colour depends on whether the program is airing now, per
        // isCurrent().
        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                isCurrent()
                        ? new int[]{0x00000000, 0xff11162c}
                        : new int[]{0x9911162c, 0xff11162c});
        gradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);

        // The radius is 40% of the image width, e.g. 500 px gives 200 px.
        int gradientRadius = (int) (image.getWidth() / 2.5F);
        log("gradient radius " + gradientRadius);
        gradient.setGradientRadius(gradientRadius);

        // Both branches end by scheduling fold() rather than running it inline.
        postFold();

    }

    private boolean isCurrent() {

        // With no program bound, it counts as not current.
        if (program == null) {
            return false;
        }

        long since = program.getSince().getTime();
        long till = program.getTill().getTime();
        long now = currentTimeProvider.currentTimeMillis();
        // Both ends are inclusive: with since 1000, till 2000 and now 2000 it returns true.
        return since <= now && till >=now;

    }

    private boolean isFuture() {
        if (program == null) {
            return false;
        }

        long since = program.getSince().getTime();
        program.getTill().getTime();
        long now = currentTimeProvider.currentTimeMillis();
        // Strictly after now, so a program starting exactly now is current, not future.
        return since > now;

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Snapshot the pre-change size and wait for a layout with a different size; gll then runs
        // once and removes itself.
        if (getView() != null) {
            oldHeight = getView().getHeight();
            oldWidth = getView().getWidth();

            getView().getViewTreeObserver().addOnGlobalLayoutListener(gll);
        }

    }
}
