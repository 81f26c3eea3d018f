/*
 * Handles parental-control PIN unlocking and switching on the adult lock, as one shared bean. The
 * getPinFor… methods and unlock(Integer, ErrorRetry) only post a RequirePin event; the PIN itself
 * arrives later through unlock(String, LockType). That call raises the loading flag, sends the PIN
 * on a background thread, and finishes in onSuccess or onError on the UI thread. Both of those
 * clear loading and post StateChanged, and a success also replays any retry stored earlier.
 */
package pl.prilatro.obvolor.portal.managers;

import android.text.TextUtils;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.models.ParentPin;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class ParentPinManager {

	/**
	 * Empty marker event; the state itself is read through isLoading, getError and isUnlocked.
	 */
	public class StateChanged {

	}

	public class ParentCtrlStateChanged {

	}

	/**
	 * Event asking for a PIN; code is passed through unchanged from the caller.
	 */
	public static class RequirePin {
		
		public static final int PIN_REQUIRED = 1;
		public static final int ADULT_REQUIRED = 2;
		public static final int LOGIN_REQUIRED = 3;

		final LockType lockType;
		final int code;

		@Override
		public String toString() {
			return "ParentPinManager.RequirePin(lockType=" + this.getLockType() + ", code=" + this.getCode() + ")";
		}

		public RequirePin(LockType lockType, int code) {
			this.lockType = lockType;
			this.code = code;
		}

		public LockType getLockType() {
			return this.lockType;
		}

		public int getCode() {
			return this.code;
		}
	}
	
	public static enum LockType {
		Movies,
		Series,
		ForKids
	}

	@Bean
	protected SubscriberDetailManager subscriberDetailManager;
	@Bean
	protected RestClient client;
	@Bean
	protected EventBus bus;
	@Bean
	protected ErrorManager errorManager;
	
	/**
	 * One-shot action replayed after the next successful unlock; only unlock(Integer, ErrorRetry)
	 * sets it.
	 */
	private ErrorManager.ErrorRetry retry;
	
	/**
	 * Shared by both request kinds, so an adult-lock request in flight also blocks a PIN unlock,
	 * and the reverse.
	 */
	private boolean loading;
	private String error;

	private boolean unlocked;

	public ParentPinManager() {
		super();
	}

	
	/**
	 * The from argument is not used; only a RequirePin event is posted.
	 */
	public void getPinForMovies(String from, int code) {
		bus.post(new RequirePin(LockType.Movies, code));
	}

	public void getPinForKids(int code) {
		bus.post(new RequirePin(LockType.ForKids, code));
	}

	public void getPinForSeries(String from, int code) {
		bus.post(new RequirePin(LockType.Series, code));
	}


	public void cancelRetryAction() {
		retry = null;
	}

	/**
	 * The field is cleared after running, so a second call does nothing.
	 */
	public void retryAction() {
		if(retry == null)
			return;
		
		retry.retry();
		retry = null;
	}

	/**
	 * The retry is stored before posting, so a successful unlock that follows can replay it; the
	 * lock type here is always Movies.
	 */
	public void unlock(Integer verificationCode, ErrorManager.ErrorRetry retry) {
		this.retry = retry;
		bus.post(new RequirePin(LockType.Movies, verificationCode));
	}


	/**
	 * Returns silently while any request is in flight; the flag and event come first so listeners
	 * see the busy state before the call starts.
	 */
	public void enableAdultLock() {
		if(loading)
			return;
		
		loading = true;
		notifyChanged();

		enableAdultLockInBkg();
	}

	@Background
	protected void enableAdultLockInBkg() {
		try {
			
			client.getApi().enableAdultLock("");
			onAdultLockEnabled();
			
		} catch (ApiException e) {
			
			onAdultLockEnableFailed(e);
			
		}
	}

	@UiThread
	protected void onAdultLockEnableFailed(final ApiException e) {

		loading = false;
		notifyChanged();
		
		// The retry goes back through enableAdultLock and its loading guard.
		errorManager.onError(this, e, "", new ErrorManager.ErrorRetry() {
			@Override
			public void retry() {
				enableAdultLock();
			}
		});
		
	}

	@UiThread
	protected void onAdultLockEnabled() {
		loading = false;
		notifyChanged();
		
		subscriberDetailManager.load();
                notifyParentCtrlStateChanged();
	}

	
	public boolean isLoading() {
		return loading;
	}

	public void unlock(String pin, LockType lockType) {
		if(isLoading())
			return;
		
		loading = true;
		// Clearing the old message makes hasError false while the new request runs.
		error = null;
		notifyChanged();
		
		unlockInBkg(pin, lockType);
	}

	@Background
	protected void unlockInBkg(String pin, LockType lockType) {
		
		try {

			client.getApi().unlockParentControl(new ParentPin(pin));
			onSuccess(lockType);
			
		} catch (ApiException e) {
			
			onError(e);
			
		}
	}

	public String getError() {
		return error;
	}

	public boolean hasError() {
		return !TextUtils.isEmpty(error);
	}
	
	/**
	 * Any failure resets unlocked and keeps the stored retry; an Unauthorized failure only asks
	 * for the login screen, so error stays null as unlock left it.
	 */
	@UiThread
	protected void onError(ApiException e) {

		loading = false;
		unlocked = false;

		if("subscriber.invalid.pin".equals(e.getMessage())) {
			error = "Podany kod PIN jest nieprawid\u0142owy";
		} else if(e.getType() == ApiException.Type.Unauthorized) {
			 
			bus.post(new MainActivity.ShowLoginScreen());
			
		} else {
			error = errorManager.getErrorText(e);
		}

		
		notifyChanged();
		
	}

	public boolean isUnlocked() {
		return unlocked;
	}


	@UiThread
	protected void onSuccess(final LockType lockType) {

		loading = false;
		unlocked = true;
		
		// loading is already false here, so the replayed action can start a new request.
		retryAction();
		
		log("parent lock unlocked");
                notifyParentCtrlStateChanged();
		
		subscriberDetailManager.load();
		notifyChanged();
		
	}

	private void log(String string) {
		Timber.i("PAPIMA " + string);
	}

        public void notifyParentCtrlStateChanged() {
                bus.post(new ParentCtrlStateChanged());
        }

	@SupposeUiThread
	protected void notifyChanged() {
		bus.post(new StateChanged());
	}


	/**
	 * Leaves loading and the stored retry untouched.
	 */
	public void reset() {
		unlocked = false;
		error = null;
	}


}
