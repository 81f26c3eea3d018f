/*
 * Tracks set-top-box recordings keyed by EPG programme id. It loads them from all recorders in the
 * background and runs add and remove requests, reporting changes as bus events. Each full load
 * carries an increasing requestId, and update and onError drop results from any load that is not
 * the latest. pendingOperations allows one add or remove per programme at a time. Recording is
 * only available when isEnabled sees subscriber details with recording turned on.
 */
package pl.prilatro.obvolor.portal.managers;

import com.crashlytics.android.Crashlytics;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeBackground;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Recording;
import pl.prilatro.obvolor.portal.models.StbRecorder;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class RecordingsManager {

	@Bean protected EventBus bus;
	
	@Bean protected ErrorManager errorManager;
	
	@Bean protected Strings strings;
	
	@Bean protected RestClient client;
	
	@Bean protected SubscriberDetailManager subscriberDetailManager;
	
	@Pref protected PreferencesManager_ preferencesManager;
	
	/**
	 * Stays null until a load finds at least one recorder, and is reset to null when a load finds
	 * none. hasDefaultRecorder tests this.
	 */
	private Integer defaultRecorderId;
	
	private String defaultRecorderName;
	
	/**
	 * Keyed by EPG programme id, not recording id. update replaces the whole map, while add and
	 * remove change single entries.
	 */
	private final Map<Integer, RecordingInfo> recordingsMap = Maps.newHashMap();
	
	/**
	 * Holds programme ids whose add or remove call has not yet returned. Both the success and
	 * error callbacks remove the id.
	 */
	private Set<Integer> pendingOperations = Sets.newHashSet();
	
	protected boolean loading;
	
	/**
	 * Incremented by every loadRecordings. A background result is applied only if it still equals
	 * this value.
	 */
	private long requestId;
	
	public boolean isLoading() {
		return loading;
	}
	
	public String getDefaultRecorderName() {
		return defaultRecorderName;
	}
	
	public boolean isEnabled() {
		return (subscriberDetailManager.hasDetails()) && (subscriberDetailManager.getSubscriberDetail().isRecordingEnabled());
	}
	
	public void updateEnabledState(boolean newState) {
		// Only a switch to enabled triggers a load. Disabling leaves the current map and recorder
		// unchanged.
		if (newState) {
			describe();
			loadRecordings();
		}
	}
	
	/**
	 * A stored entry reports Pending or Recorded according to its recording. A null or unknown id
	 * gives NotFound.
	 */
	public RecordingState getRecordingState(Integer epgProgrammeId) {
		if (epgProgrammeId == null) {
			return RecordingState.NotFound;
		}
		if (recordingsMap.containsKey(epgProgrammeId)) {
			return recordingsMap.get(epgProgrammeId).getState();
		} else {
			return RecordingState.NotFound;
		}
	}
	
	/**
	 * Always starts a new load even if one is running, which makes the running load's result
	 * stale.
	 */
	public void reload() {
		if (isEnabled()) {
			loadRecordings();
		}
	}
	
	/**
	 * Unlike reload, this does nothing while a load is already running.
	 */
	public void reloadEasy() {
		if (isEnabled() && !isLoading()) {
			loadRecordings();
		}
	}

	public boolean isOperationInProgress(int epgProgrammeId) {
		return pendingOperations.contains(epgProgrammeId);
	}

	public void record(int epgProgrammeId, String name) {
		log("record " + epgProgrammeId);
		
		// A second record or remove for the same programme while one is in flight is ignored.
		if (isOperationInProgress(epgProgrammeId)) {
			log("busy");
			return;
		}
		
		pendingOperations.add(epgProgrammeId);
		// The state change is posted before the request starts, so listeners can show the
		// operation as in progress straight away.
		notifyStateChanged(epgProgrammeId);
		startRecordingInBackground(epgProgrammeId, name);
	}

	@Background
	protected void startRecordingInBackground(int epgProgrammeId, String name) {
		try {
			Recording recording = client.getApi().addRecording(epgProgrammeId, name, "");
			onRecordingAdded(epgProgrammeId, recording);
		} catch (ApiException e) {
			// Failures from add and from remove both go through onOperationError, which clears the
			// pending mark without offering a retry.
			onOperationError(epgProgrammeId, e);
		}
	}

	@UiThread
	protected void onOperationError(int epgProgrammeId, ApiException e) {
		pendingOperations.remove(epgProgrammeId);
		log("error " + epgProgrammeId + " " + e);
		
		// This server message additionally posts StbConflictError, so the UI can report a recorder
		// conflict. Every error still posts ProgramStateChanged below.
		if ("stb.recording.conflicts".equals(e.getMessage())) {
			bus.post(new StbConflictError());
		}
		
		notifyStateChanged(epgProgrammeId);
	}

	@UiThread
	protected void onRecordingAdded(int epgProgrammeId, Recording recording) {
		log("rec added " + epgProgrammeId + " " + recording);
		
		pendingOperations.remove(epgProgrammeId);
		
		// Stored under the requested programme id, so getRecordingState reflects the new recording
		// before the next full reload.
		recordingsMap.put(epgProgrammeId, new RecordingInfo(recording));
		
		notifyStateChanged(epgProgrammeId);
	}

	@Background
	protected void startRemoveInBackground(int recordingId, int epgProgrammeId, String name) {
		try {
			client.getApi().removeRecording(recordingId, name);
			onRecordingRemoved(epgProgrammeId);
		} catch (ApiException e) {
			onOperationError(epgProgrammeId, e);
		}
	}

	@UiThread
	protected void onRecordingRemoved(int epgProgrammeId) {
		log("rec removed " + epgProgrammeId + " ");
		
		pendingOperations.remove(epgProgrammeId);
		
		recordingsMap.remove(epgProgrammeId);
		
		notifyStateChanged(epgProgrammeId);
	}

	/**
	 * The pending mark is added before the background call starts, so listeners notified just
	 * after it see the operation in progress.
	 */
	public void remove(int recordingId, int epgProgrammeId, String name) {
		log("rec added " + epgProgrammeId + " rec:" + recordingId);
		
		if (isOperationInProgress(epgProgrammeId)) {
			log("busy");
			return;
		}
		
		pendingOperations.add(epgProgrammeId);
		
		startRemoveInBackground(recordingId, epgProgrammeId, name);
		notifyStateChanged(epgProgrammeId);
	}

	/**
	 * Returns -1 when no recording is known for the programme. The miss is reported to Crashlytics
	 * instead of throwing.
	 */
	public int getRecordingId(int epgProgrammeId) {
		if (recordingsMap.containsKey(epgProgrammeId)) {
			return recordingsMap.get(epgProgrammeId).getRecording().getId();
		} else {
			Crashlytics.logException(new RuntimeException("no recording id for " + epgProgrammeId + ". size " + recordingsMap.size()));
			return -1;
		}
	}

	protected void notifyStateChanged(int epgProgrammeId) {
		bus.post(new ProgramStateChanged(epgProgrammeId));
	}
	
	protected void notifyStateChanged() {
		bus.post(new StateChanged());
	}
	
	/**
	 * Example: loads start with ids 1 and then 2. When the result of load 1 arrives, update
	 * compares 1 with 2 and discards it, so only load 2's data is applied.
	 */
	private void loadRecordings() {
		requestId = requestId + 1;
		loading = true;
		notifyStateChanged();
		loadRecordingsBkg(requestId);
	}

	@Background
	protected void loadRecordingsBkg(long loadRequestId) {
		try {
			List<StbRecorder> recorders = client.getApi().getRecorders();
			
			// A null or empty recorder list still completes the load: it clears the map and the
			// default recorder.
			if (recorders == null || recorders.isEmpty()) {
				update(loadRequestId, null, null, Maps.<Integer, RecordingInfo> newHashMap());
				return;
			}
			
			final StbRecorder defaultRecorder = recorders.get(0);
			final Integer defaultRecorderId = defaultRecorder.getId();
			final String defaultRecorderName = defaultRecorder.getExternalUid();
			
			Map<Integer, RecordingInfo> recordings = Maps.newHashMap();
			for (StbRecorder recorder : recorders) {
				List<Recording> response = client.getApi().getRecordings(recorder.getId());
				// A recorder whose recording list is null is skipped, and the other recorders
				// still contribute.
				if (response == null) {
					continue;
				}
				
				recordings.putAll(transformRecordings(response));
			}
		
			update(loadRequestId, defaultRecorderId, defaultRecorderName, recordings);
		} catch (ApiException e) {
			// An ApiException from any recorder aborts the whole load, and recordings gathered so
			// far are discarded.
			onError(loadRequestId, e);
		}
	}

	@UiThread
	protected void onError(long loadRequestId, ApiException e) {
		// A stale error is ignored, so it neither clears the loading flag of a newer load nor
		// shows an error dialog.
		if (requestId != loadRequestId) {
			return;
		}
		
		loading = false;
		notifyStateChanged();
		
		errorManager.onError(this, e, strings.get(R.string.error_get_rec_failed),
				new ErrorManager.ErrorRetry() {

					@Override
					public void retry() {
						loadRecordings();
					}

				});
	}

	public boolean hasDefaultRecorder() {
		return defaultRecorderId != null;
	}
	
	@UiThread
	protected void update(long loadRequestId, Integer defaultRecorderId, String defaultRecorderName, Map<Integer, RecordingInfo> recordings2) {
		if (requestId != loadRequestId) {
			return;
		}
		
		this.defaultRecorderId = defaultRecorderId;
		this.defaultRecorderName = defaultRecorderName;
		// Clearing before putAll drops recordings that no longer exist on the server, including
		// entries added locally by onRecordingAdded.
		recordingsMap.clear();
		recordingsMap.putAll(recordings2);
		loading = false;
		notifyStateChanged();
		
		describe();
	}

	private void log(String string) {
		Timber.i("RECMAN " + string);
	}
	
	@SupposeBackground
	protected Map<Integer, RecordingInfo> transformRecordings(List<Recording> recordings) {
		Map<Integer, RecordingInfo> res = Maps.newHashMap();
		for (Recording rec : recordings) {
			if (rec == null) {
				continue;
			}
			if (rec.getEpg() == null) {
				continue;
			}
			res.put(rec.getEpg().getId(), new RecordingInfo(rec));
		}
		return res;
	}
	
	public class ProgramStateChanged {
		
		private int epgProgrammeId;

		public ProgramStateChanged(int epgProgrammeId) {
			this.epgProgrammeId = epgProgrammeId;
		}

		public int getEpgProgrammeId() {
			return epgProgrammeId;
		}
		
	}
	
	public class StateChanged {
		
		public StateChanged() {
		}
	}
	
	public class StbConflictError {
		
		public StbConflictError() {
		}
	}
	
	private void describe() {
	}
	
	public enum RecordingState {
		NotFound, Pending, Recorded
	}
	
	/**
	 * The state is worked out again on each call from the wrapped recording's pending flag, so it
	 * is only ever Pending or Recorded, never NotFound.
	 */
	protected class RecordingInfo {
		
		private Recording recording;

		public RecordingInfo(Recording recording) {
			this.recording = recording;
		}
		
		public Recording getRecording() {
			return recording;
		}
		
		public RecordingState getState() {
			if (recording.isPending()) {
				return RecordingState.Pending;
			}
			
			return RecordingState.Recorded;
		}
		
	}
	
}
