/*
 * Common base for the app's fragments: it logs creation steps through Timber, reports whether the
 * fragment is being created without saved state, and reaches its host activity through unchecked
 * casts to ask for screen size information.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import pl.prilatro.obvolor.portal.activities.BaseActivity;
import pl.prilatro.obvolor.portal.activities.MainActivity;

import timber.log.Timber;

public class BaseFragment extends Fragment {
    /**
     * True only from an onCreate with no saved state until onActivityCreated resets it, so a
     * restored fragment never sees true.
     */
    private boolean firstRun = false;

    protected MainActivity getMainActivity() {
        // Casts without checking; hosting in any activity that is not a MainActivity makes this
        // throw ClassCastException.
        return (MainActivity) getActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate IS=" + savedInstanceState);
        firstRun = savedInstanceState == null;
    }

    protected void log(String s) {
        Timber.i("BASEFR " + s);
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        log("onActivityCreated IS=" + savedInstanceState);
        firstRun = false;
    }

    protected boolean isTinyScreen() {
        // Inherits the cast from getMainActivity, so it depends on the same host requirement.
        return getMainActivity().isTinyScreen();
    }

    private BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    public boolean isTablet() {
        return getBaseActivity().isTablet();
    }
}
