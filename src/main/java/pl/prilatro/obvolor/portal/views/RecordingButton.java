/*
 * A record toggle for one programme. Once setProgramId sets a programme, update asks
 * RecordingsManager for its recording state to pick the icon, and shows a spinner while an
 * operation is in progress. While attached to a window it listens on the event bus and refreshes
 * on ProgramStateChanged events for its programme. A click opens a PIN dialog to start a recording
 * when none exists or to delete one that is recorded. setup must run before any call to update,
 * because it fetches the manager update uses.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

import carbon.widget.ImageView;
import carbon.widget.RelativeLayout;

import junit.framework.Assert;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.fragments.GetRecorderPinToDeleteFragment_;
import pl.prilatro.obvolor.portal.fragments.GetRecorderPinToRecordFragment_;
import pl.prilatro.obvolor.portal.managers.RecordingsManager;
import pl.prilatro.obvolor.portal.managers.RecordingsManager_;
import pl.prilatro.obvolor.portal.utils.EventBus;

@EViewGroup(R.layout.recording_button)
public class RecordingButton extends RelativeLayout implements View.OnClickListener {

    /**
     * Null until setProgramId; while null, update returns at once and a click fails the assertion.
     */
    protected Integer epgProgrammeId = null;

    protected RecordingsManager recordingsManager;

    @Bean
    protected EventBus bus;

    @ViewById
    protected ImageView recordingButtonImage;

    @ViewById
    protected carbon.widget.ProgressBar recordingButtonLoading;

    /**
     * Icons for the three states; these defaults can be replaced through setResources.
     */
    @DrawableRes
    int inactiveResource = R.drawable.ic_rec_inactive_36;

    @DrawableRes
    int pendingResource = R.drawable.ic_rec_pending_36;

    @DrawableRes
    int recordedResource = R.drawable.ic_rec_active_36;

    public RecordingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Integer getEpgProgrammeId() { return epgProgrammeId; }

    @AfterViews
    protected void setup() {

        // the manager is not available in the layout editor preview
        if (!isInEditMode()) {
            recordingsManager = RecordingsManager_.getInstance_(getContext());
        }
        // The whole view is the click target, handled by onClick.
        setOnClickListener(this);
    }

    public void setProgramId(int epgProgrammeId) {
        this.epgProgrammeId = epgProgrammeId;

        update();
    }

    public void setResources(@DrawableRes int inactive, @DrawableRes int pending, @DrawableRes int recorded) {
        inactiveResource = inactive;
        pendingResource = pending;
        recordedResource = recorded;

        // The inactive icon is shown at once, and stays when no programme is set yet because
        // update then returns early.
        recordingButtonImage.setImageResource(inactive);
        update();
    }

    private void update() {

        if (epgProgrammeId == null) { return; }
        // The spinner is independent of the icon, so it can show over a pending or recorded icon.
        recordingButtonLoading.setVisibility(recordingsManager.isOperationInProgress(epgProgrammeId) ? VISIBLE : INVISIBLE);

        switch (recordingsManager.getRecordingState(epgProgrammeId)) {
            case NotFound:
                recordingButtonImage.setImageResource(inactiveResource);
                break;
            case Pending:
                recordingButtonImage.setImageResource(pendingResource);
                break;
            case Recorded:
                recordingButtonImage.setImageResource(recordedResource);
                break;
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listening is tied to being attached, so a detached button gets no events; on detach it
        // unregisters before calling super.
        bus.register(this);
    }

    @Override protected void onDetachedFromWindow() {
        bus.unregister(this);
        super.onDetachedFromWindow();
    }

    @Subscribe
    public void onEvent(RecordingsManager.ProgramStateChanged event) {

        // Events for other programmes, or any event before a programme is set, are ignored.
        if (epgProgrammeId != null && event.getEpgProgrammeId() == epgProgrammeId) {
            update();
        }
    }

    @Override
    public void onClick(View v) {
        // Throws if the button is clicked before setProgramId.
        Assert.assertNotNull(epgProgrammeId);

        switch (recordingsManager.getRecordingState(epgProgrammeId)) {

            // Both dialogs go through the support fragment manager, so the context must be a
            // FragmentActivity or the cast throws; each tag carries the programme id.
            case NotFound: {
                // Starting a recording asks for the recorder PIN in a dialog. Clicks while Pending
                // do nothing.
                GetRecorderPinToRecordFragment_.builder()
                        .epgProgrammeId(epgProgrammeId)
                        .build()
                        .show(((FragmentActivity) getContext()).getSupportFragmentManager(), "rec_add_question+" + epgProgrammeId);
                break;
            }
            // Deleting needs the recording id, looked up from the programme id and passed to the
            // delete dialog along with it.
            case Recorded: {

                GetRecorderPinToDeleteFragment_.builder()
                        .recordingId(recordingsManager.getRecordingId(epgProgrammeId))
                        .epgProgrammeId(epgProgrammeId)
                        .build()
                        .show(((FragmentActivity) getContext()).getSupportFragmentManager(), "rec_del_question+" + epgProgrammeId);
                break;
            }
        }
    }

}
