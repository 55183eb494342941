/*
 * Spinner dialog in the Panel theme, used for the loading indicator in GorillaGraph.home(). Every
 * show overload funnels into the six-argument one, which creates, fills and shows the dialog and
 * returns it so the caller can dismiss it later.
 */
package com.TalvaVik.GorillaGraph;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class GorillaGraphProgressDialog extends Dialog {

    public GorillaGraphProgressDialog(Context context) {
        super(context, android.R.style.Theme_Panel);
    }

    public static GorillaGraphProgressDialog show(Context context, CharSequence title, CharSequence message) {
        return show(context, title, message, false);
    }

    public static GorillaGraphProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
        return show(context, title, message, indeterminate, false, null);
    }

    public static GorillaGraphProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
        return show(context, title, message, indeterminate, cancelable, null);
    }

    /**
     * Title, cancelability and cancel listener are set before the ProgressBar is added at its
     * natural size, and the dialog is shown before returning.
     */
    public static GorillaGraphProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        GorillaGraphProgressDialog dialog = new GorillaGraphProgressDialog(context);
        dialog.setTitle(title);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.addContentView(new ProgressBar(context), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.show();
        return dialog;
    }
}
