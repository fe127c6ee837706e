/*
 * Stand-in for the support library's AlertDialog and its Builder: the dialog is the framework
 * android.app.AlertDialog, which the Builder sets up directly.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * A framework alert dialog, built with {@link Builder}.
 */
public class AlertDialog extends android.app.AlertDialog {

    AlertDialog(Context context) {
        super(context);
    }

    /**
     * Sets up one dialog.
     */
    public static class Builder {

        private final AlertDialog dialog;

        public Builder(Context context) {
            // The dialog exists from the constructor on, and create() hands back this same
            // instance on every call, unlike the support library, whose create() builds a new
            // dialog each time.
            dialog = new AlertDialog(context);
        }

        /**
         * With true, back and a touch outside cancel the dialog, which calls the cancel listener.
         */
        public Builder setCancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public Builder setView(View view) {
            dialog.setView(view);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /**
         * The listener gets DialogInterface.BUTTON_POSITIVE.
         */
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(textId), listener);
            return this;
        }

        /**
         * The listener gets DialogInterface.BUTTON_NEGATIVE.
         */
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(textId), listener);
            return this;
        }

        /**
         * Sets the listener called when the dialog is cancelled.
         */
        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /**
         * @return The dialog, not yet shown.
         */
        public AlertDialog create() {
            return dialog;
        }
    }
}
