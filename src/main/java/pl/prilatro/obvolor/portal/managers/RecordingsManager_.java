/*
 * Singleton subclass of RecordingsManager that fills its collaborators and changes only the thread
 * each overridden method runs on. Each override keeps the parent's logic. The result callbacks
 * (onOperationError, onRecordingAdded, onRecordingRemoved, onError, update) are posted to the UI
 * thread. The start, remove and load methods run on the background executor. transformRecordings
 * checks that it runs off the main thread before delegating. The first getInstance_ call builds
 * the one instance and assigns every inherited field before returning it.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.List;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Recording;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class RecordingsManager_
    extends RecordingsManager
{
    private Context context_;
    /**
     * Shared single instance. It is created lazily and never reset, so every caller of
     * getInstance_ gets the same object and the same collaborators.
     */
    private static RecordingsManager_ instance_;

    private RecordingsManager_(Context context) {
        context_ = context;
    }

    public static RecordingsManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // Any active view-change notifier is set aside while the instance is built and
            // restored afterwards, so building this non-view object leaves the caller's notifier
            // untouched.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is stored rather than the caller's, so this long-lived
            // instance does not keep a passed-in Activity alive.
            instance_ = new RecordingsManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // The preferences manager is a new PreferencesManager_ built from the stored context.
        // Every other collaborator is that class's own shared instance.
        preferencesManager = new PreferencesManager_(context_);
        bus = EventBus_.getInstance_(context_);
        subscriberDetailManager = SubscriberDetailManager_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
    }

    protected void onOperationError(final int epgProgrammeId, final ApiException ex) {
        // Posted to the UI thread with an empty id and no delay. The calling task does not wait
        // for the parent handler to run.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                RecordingsManager_.super.onOperationError(epgProgrammeId, ex);
            }
        }, 0);

    }

    protected void onRecordingAdded(final int epgProgrammeId, final Recording r) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                RecordingsManager_.super.onRecordingAdded(epgProgrammeId, r);
            }
        }, 0);

    }

    protected void onRecordingRemoved(final int epgProgrammeId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                RecordingsManager_.super.onRecordingRemoved(epgProgrammeId);
            }
        }, 0);

    }

    protected void onError(final long requestId, final ApiException ex) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                RecordingsManager_.super.onError(requestId, ex);
            }
        }, 0);

    }

    protected void update(final long requestId, final Integer recorderId, final String recorderName, final Map<Integer, RecordingInfo> recordingsDirectory) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                RecordingsManager_.super.update(requestId, recorderId, recorderName, recordingsDirectory);
            }
        }, 0);

    }

    protected void startRecordingInBackground(final int epgProgrammeId, final String recorderId) {
        // Runs the parent's work on the background executor with an empty id and serial. Any
        // Throwable escaping it is handed to the process's default uncaught-exception handler
        // instead of being lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    RecordingsManager_.super.startRecordingInBackground(epgProgrammeId, recorderId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });

    }

    protected void startRemoveInBackground(final int recordingId, final int epgProgrammeId, final String recorderId) {
        // Same background pattern as above. The recording id, programme id and recorder id are
        // passed through unchanged.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    RecordingsManager_.super.startRemoveInBackground(recordingId, epgProgrammeId, recorderId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });

    }

    protected void loadRecordingsBkg(final long requestId) {
        // The request id is passed through unchanged, so the parent can tag whatever results this
        // load produces.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    RecordingsManager_.super.loadRecordingsBkg(requestId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });

    }

    protected Map<Integer, RecordingInfo> transformRecordings(List<Recording> recordings) {
        // Fails if called from the main thread, so the transformation can only run inside a
        // background task.
        BackgroundExecutor.checkBgThread();
        return super.transformRecordings(recordings);
    }

}
