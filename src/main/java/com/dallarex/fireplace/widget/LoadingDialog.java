/*
 * Builds, shows and returns a plain Dialog with the dialog_loading layout and the given message.
 * Nothing here dismisses it, so the caller keeps it and closes it. The key listener sees keys such
 * as back while it shows.
 */
package com.dallarex.fireplace.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.dallarex.element4.R;

/**
 * A spinner with a message.
 */
public class LoadingDialog {
    public static Dialog show(Context context, String message, boolean cancelable,
                              DialogInterface.OnKeyListener keyListener) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_loading);
        ((TextView) dialog.findViewById(R.id.text_message)).setText(message);
        dialog.setCancelable(cancelable);
        dialog.setOnKeyListener(keyListener);
        dialog.show();
        return dialog;
    }
}
