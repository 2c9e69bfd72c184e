/*
 * Lets callers show a progress dialog with default, resource or literal text, and hide it.
 */
package com.telnevex.libai.ui.dialog;

import android.app.ProgressDialog;

public interface DialogControl {
    /**
     * 对话框控制
     */
    public ProgressDialog showWaitDialog();

    public ProgressDialog showWaitDialog(int resid);

    public ProgressDialog showWaitDialog(String text);

    public void hideWaitDialog();

}
