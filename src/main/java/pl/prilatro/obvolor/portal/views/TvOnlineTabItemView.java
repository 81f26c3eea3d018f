/*
 * Shows one TV channel cell: the channel and programme title, the time range and genre, a
 * thumbnail, an availability cover, a progress bar for the programme's elapsed time, and a mini
 * video fragment. The host sets the ItemClickListener first, then calls bind with an Epg whose
 * first programme counts as the current one. updateProgress can be called again later to move the
 * bar. The mini video fragment is created lazily on attach through the listener's child
 * FragmentManager. Whichever of bind or onAttached runs once both the channel and the fragment
 * exist passes the fragment the channel id and availability.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Joiner;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.fragments.MiniVideoFragmentV;
import pl.prilatro.obvolor.portal.fragments.MiniVideoFragmentV_;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.managers.HideUnavailableManager;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;
import pl.prilatro.obvolor.portal.utils.ToStringHelper;

import timber.log.Timber;

/**
 * Clicks on the image and on the mini video both land in onClick.
 */
@EViewGroup(R.layout.tv_online_row_item_iternals)
public class TvOnlineTabItemView extends RelativeLayoutV implements OnAttachedListener, View.OnLongClickListener, View.OnClickListener, Runnable {

    @ViewById
    protected TextView title;

    @ViewById
    protected TextView category;

    @ViewById
    protected TextView info;

    @ViewById
    protected ImageView image;

    @ViewById
    protected ProgressBar progress;

    @ViewById
    protected View unavailableCover;

    @Bean
    protected ImageLoaderBridge imageLoaderBridge;

    @Bean
    protected CurrentTimeProvider currentTimeProvider;

    /**
     * Channel last passed to bind. It is null until then, which onAttached checks before it
     * configures the fragment.
     */
    private Epg epg;
    /**
     * First programme of the bound channel, kept for the image-load callbacks' log lines.
     */
    EpgProgram program;
    /**
     * Unique id given to the mini video container, used both as the fragment container id and in
     * the fragment tag.
     */
    int frameId;

    private ItemClickListener itemClickListener;
    /**
     * Stays null until onAttached succeeds, and is reset to null when the fragment transaction
     * throws, so a later attach tries again.
     */
    private MiniVideoFragmentV miniVideoFragment;

    /**
     * The host implements this: it receives programme clicks and supplies the FragmentManager that
     * holds each cell's mini video.
     */
    public interface ItemClickListener {
        void programClicked(Epg channel, EpgProgram program);

        FragmentManager getChildFragmentManager();
    }

    // Keep this. The generated AA subclass calls it.
    public TvOnlineTabItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @AfterViews
    protected void setup() {
        FrameLayout minivideoContainer = (FrameLayout) findViewById(R.id.mini_video_fragment_container);
        // Every cell inflates the same layout, so the container id would repeat across cells; a
        // unique id lets replace() find this cell's container and not the first match.
        frameId = View.generateViewId();

        minivideoContainer.setId(frameId);
        // The fragment is created in onAttached, once this view joins a window.
        setOnAttachedListener(this);

    }

    private void setEpg(Epg epg) {
        this.epg = epg;
    }

    @SuppressWarnings("deprecation")
    public void setAvailable(boolean available) {
        // An unavailable channel shows the cover and a dimmed image; an available one hides the
        // cover and restores full opacity.
        unavailableCover.setVisibility(available?GONE:VISIBLE);
        image.setAlpha(available ? 1.0F : HideUnavailableManager.UNAVAILABLE_ALPHA);
    }

    public void bind(Epg epg) {
        this.image.setOnClickListener(this);
        this.image.setOnLongClickListener(this);

        // The channel must carry at least one programme; element 0 is treated as the one on air
        // now.
        program = epg.getEpgProgrammes().get(0);
        setAvailable(epg.isAvailable());
        setEpg(epg);
        // skipNulls drops a missing part, so a channel titled "News" with a null programme title
        // shows just "News", with no trailing separator.
        title.setText(Joiner.on(" - ").skipNulls().join(epg.getTitle(), program.getTitle()));
        info.setText(Joiner.on(" | ").skipNulls().join(ToStringHelper.formatSinceTillTime(program.getSince(), program.getTill()), program.getGenre()));
        String category = epg.getCategory();

        if (TextUtils.isEmpty(category)) {
            // INVISIBLE, unlike GONE, still reserves the label's space in the layout.
            this.category.setVisibility(INVISIBLE);
        } else {
            this.category.setVisibility(VISIBLE);
            this.category.setText(category);
        }

        imageLoaderBridge.loadCell(image, program, new ImageLoaderBridge.ImageLoadedCallback() {
            @Override
            public void onSuccess() {
                Timber.v("item load success " + program.getTitle());
            }

            @Override
            public void onError() {
                Timber.v("item load error " + program.getTitle());
                imageLoaderBridge.cancel(image);
            }
        });

        // A fragment exists only after a successful onAttached; when bind runs first, onAttached
        // applies the same setup from epg later.
        if (miniVideoFragment != null) {
            miniVideoFragment.setup(epg.getId(), "LIVE");
            miniVideoFragment.setPlayEnabled(epg.isAvailable());
        }

        // updateProgress reads the epg field, so bind must run before any separate updateProgress
        // call.
        updateProgress();
    }

    /**
     * Fills the bar with the share of the current programme that has already elapsed. Returns
     * false only when now lies outside the programme and the programme starts more than 1 ms after
     * the epoch.
     */
    public boolean updateProgress() {
        final EpgProgram program = epg.getEpgProgrammes().get(0);
        final double sinceTime = program.getSince().getTime();
        final double diffTime = program.getTill().getTime() - sinceTime;
        double currentTime = currentTimeProvider.currentTimeMillis() - sinceTime;
        // For example, with since at 10:00, till at 11:00 and now at 10:15, 15 minutes over 60
        // gives 0.25.
        final float percent = (float) (currentTime / diffTime);

        if (percent < 0 || percent > 1) {
            progress.setVisibility(INVISIBLE);
            // A start of 0 or 1 ms still yields true, the same result as an in-range programme.
            if (sinceTime<=1) {
                return true;
            }
            return false;
        }
        progress.setVisibility(VISIBLE);
        progress.setProgress(percent);
        return true;
    }

    @Override
    public void run() {

    }

    @Override
    public void onAttached() {
        // No fragment is created in the layout editor preview.
        if (isInEditMode()) return;
        // Creates the fragment only once; a later re-attach keeps the existing one.
        if (miniVideoFragment == null) {
            miniVideoFragment = MiniVideoFragmentV_.builder().build();
            miniVideoFragment.setOnClickListener(this);
            try {
                // itemClickListener must already be set here, because it supplies the
                // FragmentManager.
                itemClickListener.getChildFragmentManager()
                        .beginTransaction()
                        .replace(frameId, miniVideoFragment, "MINI_VIDEO_" + frameId)
                        .commit();
                // Runs the commit at once, so the fragment is added before setup is called on it
                // below.
                itemClickListener.getChildFragmentManager().executePendingTransactions();

                if (epg != null) {
                    miniVideoFragment.setup(epg.getId(), "LIVE");
                    miniVideoFragment.setPlayEnabled(epg.isAvailable());
                }
            } catch (IllegalStateException e) {
                // replace or commit can throw IllegalStateException, for example after the host's
                // state is saved; dropping the reference lets the next attach try again.
                miniVideoFragment = null;
            }
        }
    }

    @Override
    public void onDetached() {
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Reports the bound channel with its first programme, so epg must be bound before any
        // click.
        itemClickListener.programClicked(epg, epg.getEpgProgrammes().get(0));
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // The thumbnail takes the cell's width and height, so resizing the cell through setSize
        // also resizes the image.
        ViewGroup.LayoutParams ip = image.getLayoutParams();
        ip.width = params.width;
        ip.height = params.height;

        image.setLayoutParams(ip);
        Timber.i("offline online set params " + ip.width + " " + ip.height);
    }
}
