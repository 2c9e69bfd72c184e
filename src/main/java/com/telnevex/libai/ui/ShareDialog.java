/*
 * Dialog with two buttons that share a poem's title and text, either through the system share
 * chooser or by copying them to the clipboard. setShareInfo stores the text before the user taps;
 * onCreate wires both buttons to onClick, which builds the payload from the stored fields and then
 * closes the dialog.
 */
package com.telnevex.libai.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.telnevex.libai.R;
import com.telnevex.libai.util.TDevice;

/**
 * 分享对话框：系统分享或复制
 */
public class ShareDialog extends Dialog implements View.OnClickListener {
    /**
     * Used to start the chooser and to read its title string; it may be an application context,
     * which onClick handles.
     */
    private final Context mContext;
    private String mText = "";
    private String mTitle = "";

    public ShareDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        findViewById(R.id.btn_share_system).setOnClickListener(this);
        findViewById(R.id.btn_share_copy).setOnClickListener(this);
    }

    /**
     * @param text  分享内容
     * @param title 标题
     * @param link  链接（诗歌没有链接，不使用）
     */
    public void setShareInfo(String text, String title, String link) {
        // Nulls become empty strings so the concatenation in onClick never produces the word
        // "null".
        mText = text == null ? "" : text;
        mTitle = title == null ? "" : title;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_share_system) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
            // Title and text are joined with no separator, e.g. "静夜思" + "床前明月光" gives "静夜思床前明月光";
            // the copy button sends the same string.
            intent.putExtra(Intent.EXTRA_TEXT, mTitle + mText);
            Intent chooser = Intent.createChooser(intent, mContext.getString(R.string.share_to));
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK,
            // otherwise startActivity throws.
            if (!(mContext instanceof Activity))
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(chooser);
        } else if (v.getId() == R.id.btn_share_copy) {
            TDevice.copyTextToBoard(mTitle + mText);
        }
        // Runs after either button, so the dialog closes after sharing or copying.
        dismiss();
    }
}
