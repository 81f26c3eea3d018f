/*
 * Builds and wires a player fragment that subclasses PlayerFragment: it fills the parent's fields
 * from the fragment arguments, from saved state and from singleton managers obtained through the
 * host activity, then binds its views and calls setup(). The flow runs onCreate into init_, then
 * onCreateView inflates the layout and onViewCreated fires onViewChanged, which looks up the views
 * before handing control to setup(). The nested FragmentBuilder_ writes each argument under the
 * same key and Bundle type that injectFragmentArguments_ later reads back. Saved state carries
 * only productId and the video width and height.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import carbon.widget.ProgressBar;

import com.google.android.exoplayer.AspectRatioFrameLayout;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider_;
import pl.prilatro.obvolor.portal.managers.EpgDetailsManager_;
import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.managers.PlayerConfigurationManager_;
import pl.prilatro.obvolor.portal.managers.RecordingsManager_;
import pl.prilatro.obvolor.portal.managers.VideoSessionKeeper_;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ItemSizeResolver_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class PlayerFragment_
        extends PlayerFragment
        implements HasViews, OnViewChangedListener {

    /**
     * Bundle keys shared by FragmentBuilder_, which writes them, and injectFragmentArguments_,
     * which reads them, so each string must stay identical on both sides.
     */
    public final static String TITLE_ARG = "title";
    public final static String INVISIBLE_CONTROLLER_ARG = "invisibleController";
    public final static String RATING_ARG = "rating";
    public final static String LIVE_ARG = "live";
    public final static String SESSION_TIMEOUT_ARG = "sessionTimeout";
    public final static String TIMESHIFT_START_ARG = "timeshiftStart";
    public final static String HD_ARG = "hd";
    public final static String BOOKMARK_ARG = "bookmark";
    public final static String MANIFEST_MAX_BITRATE_ARG = "manifestMaxBitrate";
    public final static String TIMESHIFT_DURATION_SECONDS_ARG = "timeshiftDurationSeconds";
    public final static String MEDIA_TYPE_ARG = "mediaType";
    public final static String PRODUCT_ID_ARG = "productId";
    public final static String URL_ARG = "url";
    public final static String VIDEO_SESSION_ID_ARG = "videoSessionId";
    public final static String MAX_BITRATE_ARG = "maxBitrate";
    public final static String TIMESHIFT_ARG = "timeshift";
    public final static String MIN_REBUFFER_ARG = "minRebuffer";
    public final static String TRACKING_ARG = "tracking";
    public final static String TIMESHIFT_START_DATE_ARG = "timeshiftStartDate";
    public final static String MIN_BUFFER_ARG = "minBuffer";
    public final static String ORIENTATION_ARG = "orientation";
    /**
     * Root view of the fragment; it is null before onCreateView and after onDestroyView, which
     * makes internalFindViewById return null in those windows.
     */
    private View contentView_;
    /**
     * Per-instance notifier that holds this fragment as its listener, so notifyViewChanged in
     * onViewCreated reaches onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier the current one so that registerOnViewChangedListener
        // inside init_ registers with it rather than with another instance's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so that PlayerFragment.onCreate already sees the injected
        // arguments, managers and restored state.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts back whichever notifier was current before, so nested creation of other components
        // is not left pointing at this fragment's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View>T internalFindViewById(int id) {
        // Searches only inside contentView_; calling this before the view exists or after it is
        // destroyed yields null instead of throwing.
        return (contentView_ == null)?null:((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the parent takes precedence; the layout is inflated only when the
        // parent returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            contentView_ = inflater.inflate(R.layout.fragment_player, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every view reference once the view hierarchy is gone; onViewChanged assigns them
        // again the next time a view is created.
        contentView_ = null;
        playersurface = null;
        videoFrame = null;
        bitrate = null;
        buffer = null;
        surfaceContainer = null;
    }

    /**
     * Order matters: arguments are injected first and saved state is restored last, so when a
     * saved bundle exists its productId overrides the one from the arguments.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // Each manager is fetched through the host activity, so getActivity() must be non-null
        // here, which holds during onCreate.
        loginManager = LoginManager_.getInstance_(getActivity());
        recordingsManager = RecordingsManager_.getInstance_(getActivity());
        restClient = RestClient_.getInstance_(getActivity());
        currentTimeProvider = CurrentTimeProvider_.getInstance_(getActivity());
        epgDetailsManager = EpgDetailsManager_.getInstance_(getActivity());
        itemSizeResolver = ItemSizeResolver_.getInstance_(getActivity());
        playerConfigurationManager = PlayerConfigurationManager_.getInstance_(getActivity());
        videoSessionKeeper = VideoSessionKeeper_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        strings = Strings_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        restoreSavedInstanceState_(savedInstanceState);
    }

    /**
     * Fires after the parent has handled the new view, which triggers the lookup in onViewChanged
     * followed by setup().
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Entry point for creating the fragment, e.g. builder().url(u).live(true).build() returns a
     * PlayerFragment_ whose arguments hold URL_ARG and LIVE_ARG.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        playersurface = ((SurfaceView) hasViews.internalFindViewById(R.id.playersurface));
        videoFrame = ((AspectRatioFrameLayout) hasViews.internalFindViewById(R.id.video_frame));
        bitrate = ((TextView) hasViews.internalFindViewById(R.id.bitrate));
        buffer = ((ProgressBar) hasViews.internalFindViewById(R.id.buffer));
        // surfaceContainer is kept as a plain View, so no cast is applied to it.
        surfaceContainer = hasViews.internalFindViewById(R.id.surface_container);
        // Called only after all five view fields are assigned, and again on every view recreation,
        // so setup() can rely on those references.
        setup();
    }

    /**
     * Every field is assigned only when its key is present, so omitted builder calls leave the
     * parent's field defaults untouched. A key written with a null boxed value is still present
     * and sets the field to null.
     */
    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey(INVISIBLE_CONTROLLER_ARG)) {
                // Primitive getters match the primitive setters used by the builder (putBoolean,
                // putInt, putLong). Boxed types go through getSerializable with a cast.
                invisibleController = args_.getBoolean(INVISIBLE_CONTROLLER_ARG);
            }
            if (args_.containsKey(URL_ARG)) {
                url = args_.getString(URL_ARG);
            }
            if (args_.containsKey(MEDIA_TYPE_ARG)) {
                mediaType = ((MediaType) args_.getSerializable(MEDIA_TYPE_ARG));
            }
            if (args_.containsKey(TITLE_ARG)) {
                title = args_.getString(TITLE_ARG);
            }
            if (args_.containsKey(PRODUCT_ID_ARG)) {
                // Boxed Integer, so a caller may pass null; the cast fails with a
                // ClassCastException only if a different type was stored under this key.
                productId = ((Integer) args_.getSerializable(PRODUCT_ID_ARG));
            }
            if (args_.containsKey(BOOKMARK_ARG)) {
                bookmark = ((Integer) args_.getSerializable(BOOKMARK_ARG));
            }
            if (args_.containsKey(MIN_BUFFER_ARG)) {
                minBuffer = ((Integer) args_.getSerializable(MIN_BUFFER_ARG));
            }
            if (args_.containsKey(MIN_REBUFFER_ARG)) {
                minRebuffer = ((Integer) args_.getSerializable(MIN_REBUFFER_ARG));
            }
            if (args_.containsKey(MANIFEST_MAX_BITRATE_ARG)) {
                manifestMaxBitrate = ((Long) args_.getSerializable(MANIFEST_MAX_BITRATE_ARG));
            }
            if (args_.containsKey(LIVE_ARG)) {
                live = ((Boolean) args_.getSerializable(LIVE_ARG));
            }
            if (args_.containsKey(HD_ARG)) {
                hd = ((Boolean) args_.getSerializable(HD_ARG));
            }
            if (args_.containsKey(TIMESHIFT_ARG)) {
                timeshift = ((Boolean) args_.getSerializable(TIMESHIFT_ARG));
            }
            if (args_.containsKey(TIMESHIFT_START_ARG)) {
                timeshiftStart = ((Long) args_.getSerializable(TIMESHIFT_START_ARG));
            }
            if (args_.containsKey(TIMESHIFT_START_DATE_ARG)) {
                timeshiftStartDate = ((Long) args_.getSerializable(TIMESHIFT_START_DATE_ARG));
            }
            if (args_.containsKey(MAX_BITRATE_ARG)) {
                maxBitrate = ((Long) args_.getSerializable(MAX_BITRATE_ARG));
            }
            if (args_.containsKey(ORIENTATION_ARG)) {
                orientation = args_.getInt(ORIENTATION_ARG);
            }
            if (args_.containsKey(TRACKING_ARG)) {
                tracking = args_.getString(TRACKING_ARG);
            }
            if (args_.containsKey(TIMESHIFT_DURATION_SECONDS_ARG)) {
                timeshiftDurationSeconds = ((Integer) args_.getSerializable(TIMESHIFT_DURATION_SECONDS_ARG));
            }
            if (args_.containsKey(VIDEO_SESSION_ID_ARG)) {
                videoSessionId = args_.getString(VIDEO_SESSION_ID_ARG);
            }
            if (args_.containsKey(RATING_ARG)) {
                rating = ((Integer) args_.getSerializable(RATING_ARG));
            }
            if (args_.containsKey(SESSION_TIMEOUT_ARG)) {
                // getLong matches putLong in the builder, so sessionTimeout is a primitive and
                // cannot be null.
                sessionTimeout = args_.getLong(SESSION_TIMEOUT_ARG);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only these three values survive recreation. The remaining fields are read again from the
        // arguments, which the fragment manager keeps with the fragment.
        outState.putSerializable("productId", productId);
        outState.putFloat("videoWidth", videoWidth);
        outState.putFloat("videoHeight", videoHeight);
    }

    /**
     * A null bundle means a fresh start, so the fields keep their argument-injected or default
     * values.
     */
    private void restoreSavedInstanceState_(Bundle bundle) {
        if (bundle == null) {
            return ;
        }
        productId = ((Integer) bundle.getSerializable("productId"));
        // getFloat returns 0.0f when the key is absent, so a bundle lacking these keys resets both
        // dimensions to zero.
        videoWidth = bundle.getFloat("videoWidth");
        videoHeight = bundle.getFloat("videoHeight");
    }

    /**
     * Collects arguments in the inherited args Bundle. Each setter returns this for chaining, and
     * calling the same setter twice keeps only the last value.
     */
    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, PlayerFragment> {

        @Override
        public PlayerFragment build() {
            // The concrete PlayerFragment_ is created so that the injection and view binding above
            // run, even though the declared return type is PlayerFragment.
            PlayerFragment_ fragment_ = new PlayerFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ invisibleController(boolean invisibleController) {
            args.putBoolean(INVISIBLE_CONTROLLER_ARG, invisibleController);
            return this;
        }

        public FragmentBuilder_ url(String url) {
            args.putString(URL_ARG, url);
            return this;
        }

        public FragmentBuilder_ mediaType(MediaType mediaType) {
            args.putSerializable(MEDIA_TYPE_ARG, mediaType);
            return this;
        }

        public FragmentBuilder_ title(String title) {
            args.putString(TITLE_ARG, title);
            return this;
        }

        public FragmentBuilder_ productId(Integer productId) {
            // Stored as Serializable so that a null productId can be passed and later read back as
            // null.
            args.putSerializable(PRODUCT_ID_ARG, productId);
            return this;
        }

        public FragmentBuilder_ bookmark(Integer bookmark) {
            args.putSerializable(BOOKMARK_ARG, bookmark);
            return this;
        }

        public FragmentBuilder_ minBuffer(Integer minBuffer) {
            args.putSerializable(MIN_BUFFER_ARG, minBuffer);
            return this;
        }

        public FragmentBuilder_ minRebuffer(Integer minRebuffer) {
            args.putSerializable(MIN_REBUFFER_ARG, minRebuffer);
            return this;
        }

        public FragmentBuilder_ manifestMaxBitrate(Long manifestMaxBitrate) {
            args.putSerializable(MANIFEST_MAX_BITRATE_ARG, manifestMaxBitrate);
            return this;
        }

        public FragmentBuilder_ live(Boolean live) {
            args.putSerializable(LIVE_ARG, live);
            return this;
        }

        public FragmentBuilder_ hd(Boolean hd) {
            args.putSerializable(HD_ARG, hd);
            return this;
        }

        public FragmentBuilder_ timeshift(Boolean timeshift) {
            args.putSerializable(TIMESHIFT_ARG, timeshift);
            return this;
        }

        public FragmentBuilder_ timeshiftStart(Long timeshiftStart) {
            args.putSerializable(TIMESHIFT_START_ARG, timeshiftStart);
            return this;
        }

        public FragmentBuilder_ timeshiftStartDate(Long timeshiftStartDate) {
            args.putSerializable(TIMESHIFT_START_DATE_ARG, timeshiftStartDate);
            return this;
        }

        public FragmentBuilder_ maxBitrate(Long maxBitrate) {
            args.putSerializable(MAX_BITRATE_ARG, maxBitrate);
            return this;
        }

        public FragmentBuilder_ orientation(int orientation) {
            // Stored with putInt, so orientation always arrives as a primitive int, unlike the
            // boxed Integer arguments.
            args.putInt(ORIENTATION_ARG, orientation);
            return this;
        }

        public FragmentBuilder_ tracking(String tracking) {
            args.putString(TRACKING_ARG, tracking);
            return this;
        }

        public FragmentBuilder_ timeshiftDurationSeconds(Integer timeshiftDurationSeconds) {
            args.putSerializable(TIMESHIFT_DURATION_SECONDS_ARG, timeshiftDurationSeconds);
            return this;
        }

        public FragmentBuilder_ videoSessionId(String videoSessionId) {
            args.putString(VIDEO_SESSION_ID_ARG, videoSessionId);
            return this;
        }

        public FragmentBuilder_ rating(Integer rating) {
            args.putSerializable(RATING_ARG, rating);
            return this;
        }

        public FragmentBuilder_ sessionTimeout(long sessionTimeout) {
            // Primitive long parameter, so no null can be passed, matching the getLong read in
            // injectFragmentArguments_.
            args.putLong(SESSION_TIMEOUT_ARG, sessionTimeout);
            return this;
        }

    }

}
