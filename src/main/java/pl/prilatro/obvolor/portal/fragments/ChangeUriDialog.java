/*
 * Lets the user edit the API address in a text-input dialog. A UriDialogListener, from the parent
 * fragment or else the activity, supplies the current and default addresses and decides whether a
 * new one is accepted. Cancel closes the dialog, the neutral button fills in the default, and OK
 * closes it only when the listener accepts the text.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import pl.prilatro.obvolor.portal.R;

public class ChangeUriDialog extends DialogFragment {
    /**
     * Looked up on every call rather than cached, with the parent fragment tried before the
     * activity; if neither implements the interface, it throws.
     */
    private UriDialogListener getListener() {
        if (getParentFragment() instanceof UriDialogListener) {
            return (UriDialogListener) getParentFragment();
        } else if (getActivity() instanceof UriDialogListener) {
            return (UriDialogListener) getActivity();
        } else {
            throw new RuntimeException("parent must implement UriDialogListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new MaterialDialog.Builder(getActivity())
                .title(R.string.change_api_url)
                .autoDismiss(false)
                .input("API URL", getListener().getFullApiUrl(), new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .neutralText(R.string.set_default_console_url)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.getInputEditText().setText(getListener().getFullDefaultApiUrl());
                    }
                })
                .positiveText("OK")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Surrounding whitespace is trimmed, and a false result keeps the dialog
                        // open for correction.
                        if (getListener().setFullApiUrl(dialog.getInputEditText().getText().toString().trim())) {
                            dialog.dismiss();
                        }
                    }
                })
                .positiveColorRes(R.color.text_accent)
                .negativeColorRes(R.color.text_accent)
                .neutralColorRes(R.color.text_accent)
                .build();
    }

    @Override
    public void onDestroyView() {
        // With a retained instance the dismiss message is cleared first, so tearing the view down
        // does not dismiss the dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public interface UriDialogListener {
        String getFullApiUrl();

        String getFullDefaultApiUrl();

        boolean setFullApiUrl(String trim);
    }
}
