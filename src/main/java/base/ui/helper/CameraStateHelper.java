package base.ui.helper;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * The busy dialogs of a screen (processing an image, logging in). Keeps the last one so reset can
 * close it and release drops it with the screen.
 */
public class CameraStateHelper {
    private Activity activity;
    private Dialog dialog;

    public CameraStateHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * A cancelable progress dialog, not yet shown; back or a touch outside runs onCancel.
     */
    public Dialog createProgressDialog(String message, DialogInterface.OnCancelListener onCancel) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(onCancel);
        dialog = progressDialog;
        return progressDialog;
    }

    /**
     * A loading dialog that only the screen closes, not yet shown.
     */
    public Dialog createLoadingDialog(String message) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        dialog = progressDialog;
        return progressDialog;
    }

    public Dialog showLoading(String message) {
        Dialog loading = createLoadingDialog(message);
        loading.show();
        return loading;
    }

    /**
     * Closes the last dialog if it is showing.
     */
    public void reset() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void release() {
        reset();
        dialog = null;
        activity = null;
    }
}
