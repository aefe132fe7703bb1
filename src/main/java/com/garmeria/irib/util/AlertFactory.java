/*
 * Builds preconfigured SweetAlertDialog instances for success, error and progress messages, taking
 * titles and button labels from string resources. Each method returns the dialog without showing
 * it, so callers must call show() themselves. The success builders share one pattern of title,
 * content and confirm text. The error builders all go through errorDialog, which can add a cancel
 * button wired to a dismissing listener, while the progress builder sets a green spinning bar.
 */
package com.garmeria.irib.util;

import android.content.Context;
import android.graphics.Color;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.garmeria.irib.R;

public class AlertFactory {
    /**
     * Looks up the content text from a string resource id; the title is always the shared success
     * message.
     */
    public static SweetAlertDialog successAlert(Context context, int resource) {
        return new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(context.getString(R.string.success_message))
                .setContentText(context.getResources().getString(resource))
                .setConfirmText(context.getString(R.string.ok_button));
    }

    public static SweetAlertDialog successAlertMessage(Context context, String message) {
        return new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(context.getString(R.string.success_message))
                .setContentText(message)
                .setConfirmText(context.getString(R.string.ok_button));
    }

    /**
     * Although the title and texts are free-form, this always uses SUCCESS_TYPE, so the dialog
     * carries the success icon.
     */
    public static SweetAlertDialog customAlert(Context context, String title, String confirmText, String content) {
        return new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(title)
                .setContentText(content)
                .setConfirmText(confirmText);
    }

    public static SweetAlertDialog alertWithConfirm(Context context, String title, String content) {
        return customAlert(context, title, context.getString(R.string.ok_button), content);
    }

    public static SweetAlertDialog errorAlertResource(Context context, int resource) {
        return errorDialog(context, context.getResources().getString(resource), true);
    }

    public static SweetAlertDialog errorAlert(Context context, String message) {
        return errorDialog(context, message, true);
    }

    /**
     * Cancel-button listener that only closes the dialog it was clicked on; it holds no state, so
     * a new instance per dialog is cheap.
     */
    private static class DismissListener implements SweetAlertDialog.OnSweetClickListener {
        @Override
        public void onClick(SweetAlertDialog sweetAlertDialog) {
            sweetAlertDialog.dismiss();
        }
    }

    /**
     * The confirm button gets a try-again label but no listener here, so callers attach the retry
     * action. When cancellable is false, no cancel button is shown at all.
     */
    public static SweetAlertDialog errorDialog(Context context, String message, boolean cancellable) {
        SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(context.getString(R.string.error_message))
                .setContentText(message)
                .setConfirmText(context.getString(R.string.try_button));
        if (cancellable) {
            dialog.showCancelButton(cancellable)
                    .setCancelText(context.getString(R.string.cancel_button))
                    .setCancelClickListener(new DismissListener());
        }

        return dialog;
    }

    public static SweetAlertDialog connectingAlert(Context context) {
        return progressAlert(context, "در حال ارتباط با مرکز...");
    }

    /**
     * The bar color is a fixed hex green, and setCancelable(true) lets the user dismiss the
     * spinner with the back key.
     */
    public static SweetAlertDialog progressAlert(Context context, String message) {
        SweetAlertDialog progressDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.setTitleText(message);
        progressDialog.setCancelable(true);
        return progressDialog;
    }
}
