/*
 * Singleton bean for user messages: short and long toasts plus MaterialDialog error dialogs. setup
 * runs after injection and creates one reusable Toast. displayShort and displayLong change that
 * Toast's text and duration, so consecutive messages share one toast instead of stacking.
 * displayShortAndKeep makes a fresh Toast per call.
 */
package pl.prilatro.obvolor.portal.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import pl.prilatro.obvolor.portal.R;

@EBean(scope = EBean.Scope.Singleton)
public class ToastUtils {
    @RootContext
    Context context;
    /**
     * Stays null until setup runs, so the display methods need injection to have finished.
     */
    Toast toast;
    @AfterInject
    void setup() {
        toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
    }

    public void displayShort(String message) {

        this.toast.setText(message);
        this.toast.setDuration(Toast.LENGTH_SHORT);
        this.toast.show();
    }

    /**
     * A new Toast per call means this message is not overwritten by later calls on the shared
     * toast.
     */
    public void displayShortAndKeep(String message) {

        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void displayLong(int resId) {
        this.displayLong(context.getString(resId));
    }

    public void displayLong(String message) {
        this.toast.setText(message);
        this.toast.setDuration(Toast.LENGTH_LONG);
        this.toast.show();
    }

    public void dev(String message) {
    }

    /**
     * Takes its own Context rather than the injected application one, because a dialog needs a
     * window-bearing context such as an Activity.
     */
    public void showErrorDialog(Context context, String error) {
        new MaterialDialog.Builder(context)
                .content(error)
                .positiveText("ok")
                .positiveColorRes(R.color.text_accent)
                .show();
    }

    public void displayShort(int resId) {
        displayShort(context.getString(resId));
    }

    public interface OnDismiss {
        public void dismiss();
    }

    /**
     * The callback runs on any dismissal, whether from the ok button or otherwise, so onDismiss
     * must not be null.
     */
    public void showErrorDialog(Context context, String error, final OnDismiss onDismiss) {
        new MaterialDialog.Builder(context)
                .content(error)
                .positiveText("ok")
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onDismiss.dismiss();
                    }
                })
                .positiveColorRes(R.color.text_accent)
                .show();
    }
}
