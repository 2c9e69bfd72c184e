/*
 * Builds AlertDialog builders without showing them, so callers can add options or call show(). The
 * select builder lists items and reports the tapped index to the listener; the confirm builder
 * shows a message with OK and Cancel.
 */
package com.telnevex.libai.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.telnevex.libai.R;

/**
 * 对话框辅助类
 */
public class DialogHelp {

    public static AlertDialog.Builder getSelectDialog(Context context, String[] items,
                                                      DialogInterface.OnClickListener onClickListener) {
        return new AlertDialog.Builder(context).setItems(items, onClickListener);
    }

    public static AlertDialog.Builder getConfirmDialog(Context context, String message,
                                                       DialogInterface.OnClickListener onOkClickListener) {
        // Cancel has no listener, so it only closes the dialog, since AlertDialog buttons dismiss
        // the dialog when tapped.
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, onOkClickListener)
                .setNegativeButton(R.string.dialog_cancel, null);
    }
}
