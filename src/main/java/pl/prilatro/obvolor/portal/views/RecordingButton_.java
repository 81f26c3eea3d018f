/*
 * Subclass that carries out RecordingButton's annotations. The constructor fetches the event bus,
 * and onFinishInflate adds the recording_button layout once and fires the notifier. onViewChanged
 * then looks up the image and progress bar by id before calling setup. No click listener is set
 * here, since RecordingButton.setup makes the view its own listener.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import carbon.widget.ImageView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class RecordingButton_ extends RecordingButton implements HasViews, OnViewChangedListener {

    /**
     * Stops a second inflation when build and the framework both call onFinishInflate.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public RecordingButton_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static RecordingButton build(Context context, AttributeSet attrs) {
        RecordingButton_ instance = new RecordingButton_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.recording_button, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Registration hits this view's private notifier, which is current only until the previous
        // one is restored.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        bus = EventBus_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recordingButtonImage = (ImageView) hasViews.internalFindViewById(R.id.recording_button_image);
        recordingButtonLoading = (carbon.widget.ProgressBar) hasViews.internalFindViewById(R.id.recording_button_loading);
        // setup runs only after both child views are bound, which setResources and update rely on.
        setup();
    }
}
