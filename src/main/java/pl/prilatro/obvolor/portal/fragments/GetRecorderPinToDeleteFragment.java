/*
 * Dialog that asks for the recorder PIN before a recording is deleted. The recording id and
 * programme id arrive as fragment arguments. On confirm, the trimmed input is passed with both ids
 * to a listener found on the parent fragment or, failing that, on the host activity. Automatic
 * dismissal is off, so each button dismisses the dialog itself.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;

import pl.prilatro.obvolor.portal.R;

@EFragment
public class GetRecorderPinToDeleteFragment extends DialogFragment {

    @NonNull
    @Override

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // autoDismiss is off, so both button callbacks dismiss the dialog explicitly. The false
        // passed to input disallows empty input, which keeps confirm disabled until something is
        // typed.
        return new MaterialDialog.Builder(getActivity())
            .title(R.string.enter_stb_pin)
            .autoDismiss(false)
            .input(
                R.string.pin_hint,
                R.string.empty_string,
                false, new MaterialDialog.InputCallback() {
                    // Left empty; the text is read from the edit field in the confirm callback
                    // instead.
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                    }
                }
            )
            .negativeText(R.string.cancel)
            .onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                    materialDialog.dismiss();
                }
            })
            .positiveText(R.string.confirm)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                    // The PIN is trimmed before hand-off, so " 1234 " becomes "1234". getListener
                    // throws if neither the parent fragment nor the activity implements the
                    // interface.
                    getListener().onRemoveRecording(recordingId, epgProgrammeId, materialDialog.getInputEditText().getText().toString().trim());
                    materialDialog.dismiss();
                }
            })
            .positiveColorRes(R.color.text_accent)
            .negativeColorRes(R.color.text_accent)
            .neutralColorRes(R.color.text_accent)
            .build();
    }

    @Override
    public void onDestroyView() {
        // For a retained dialog, clearing the dismiss message stops the dialog from being
        // dismissed when its view is torn down during recreation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Filled from the arguments before onCreate; both ids stay 0 when no argument was set.
     */
    @FragmentArg
    protected int recordingId;
    @FragmentArg
    protected int epgProgrammeId;

    public interface GetRecorderPinFragmentListener {
        void onRemoveRecording(int recordingId, int epgProgrammeId, String pin);
    }

    /**
     * The parent fragment takes precedence over the activity. If neither implements the listener,
     * a RuntimeException is raised at confirm time, not when the dialog opens.
     */
    private GetRecorderPinFragmentListener getListener() {
        final Fragment fragment = getParentFragment();
        if (fragment instanceof GetRecorderPinFragmentListener) {
            return (GetRecorderPinFragmentListener) getParentFragment();
        } else if (getActivity() instanceof GetRecorderPinFragmentListener) {
            return (GetRecorderPinFragmentListener) getActivity();
        } else {
            throw new RuntimeException("parent must implement " + GetRecorderPinFragmentListener.class);
        }
    }
}
