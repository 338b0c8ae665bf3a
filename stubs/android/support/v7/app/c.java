package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's alert dialog, which this build does not have. Its builder
 * hands each setting on to the platform's AlertDialog.
 */
public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** Builder: b(String) message, a(View) view, a/b(OnClickListener) positive/negative button. */
    public static class a {
        private final Context context;
        private String message;
        private View view;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancelListener;
        private boolean cancelable;

        public a(Context context) {
            this.context = context;
        }

        public a a() {
            cancelable = true;
            return this;
        }

        public a b(String message) {
            this.message = message;
            return this;
        }

        public a a(View view) {
            this.view = view;
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            positive = listener;
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            negative = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public c b() {
            c dialog = new c(context);
            if (message != null) dialog.setMessage(message);
            if (view != null) dialog.setView(view);
            if (positive != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
            }
            if (negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
            }
            dialog.setOnCancelListener(cancelListener);
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }
}
