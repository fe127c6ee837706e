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
     * Sets up one dialog; the one-letter members are the names the screens call.
     */
    public static class Builder {

        private final AlertDialog dialog;

        public Builder(Context context) {
            dialog = new AlertDialog(context);
        }

        /**
         * Lets back and a touch outside cancel the dialog, which calls the cancel listener.
         */
        public Builder a() {
            dialog.setCancelable(true);
            return this;
        }

        /**
         * Sets the content view.
         */
        public Builder a(View view) {
            return setView(view);
        }

        public Builder setView(View view) {
            dialog.setView(view);
            return this;
        }

        /**
         * Sets the message.
         */
        public Builder b(CharSequence message) {
            return setMessage(message);
        }

        public Builder setMessage(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /**
         * Adds an OK button; the listener gets DialogInterface.BUTTON_POSITIVE.
         */
        public Builder a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        /**
         * Adds a Cancel button; the listener gets DialogInterface.BUTTON_NEGATIVE.
         */
        public Builder b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        /**
         * Sets the listener called when the dialog is cancelled.
         */
        public Builder a(DialogInterface.OnCancelListener listener) {
            return setOnCancelListener(listener);
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /**
         * @return The dialog, not yet shown.
         */
        public AlertDialog b() {
            return create();
        }

        public AlertDialog create() {
            return dialog;
        }
    }
}
