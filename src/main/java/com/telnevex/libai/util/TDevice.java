/*
 * Device helpers reached through the application instance from AppContext: a connectivity check,
 * copying text to the clipboard with a toast, and opening the system share chooser.
 */
package com.telnevex.libai.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telnevex.libai.AppContext;
import com.telnevex.libai.R;

/**
 * 设备相关工具类
 */
public class TDevice {

    public static boolean hasInternet() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline.
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only an active network that reports itself connected counts; a network that is still
        // connecting returns false.
        return info != null && info.isConnected();
    }

    public static void copyTextToBoard(String string) {
        ClipboardManager clip = (ClipboardManager) AppContext.getInstance()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip has no label, and the toast follows every copy.
        clip.setPrimaryClip(ClipData.newPlainText(null, string));
        AppContext.showToastShort(R.string.tip_copied);
    }

    /**
     * 调用系统分享，分享内容为 title + url
     */
    public static void showSystemShareOption(Activity context, String title, String url) {
        // The caller must pass an Activity, because the chooser is started without
        // FLAG_ACTIVITY_NEW_TASK; the text is title and url joined with no separator.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, title + url);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_to)));
    }
}
