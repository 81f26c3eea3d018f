/*
 * Throws LrmException unless the caller runs on the Android main (UI) thread.
 */
package pl.obvolor.recorder;

import android.os.Looper;

class RecHelper {

	public static void supposeUiThread() {
		if (Looper.getMainLooper() != Looper.myLooper()) {
			throwLrmException("This method is suppose to be called from UI thread");
		}
	}

	private static void throwLrmException(final String msg) {
		throw new LrmException(msg);
	}
}
