/*
 * TextView subclass whose static modifyPath rewrites image addresses in a message to local file
 * paths, using the server-to-local map kept by AppContext.
 */
package com.telnevex.libai.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telnevex.libai.AppContext;

import java.util.Map;

/**
 * 动态内容文本控件
 */
public class TweetTextView extends TextView {

    public TweetTextView(Context context) {
        super(context);
    }

    public TweetTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 将内容中已下载的服务器图片路径替换为本地路径（file:// 形式），null 返回 ""
     */
    public static String modifyPath(String message) {
        if (message == null)
            return "";
        Map<String, String> map = AppContext.getServerToLocalImageMap();
        if (map == null)
            return message;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String server = entry.getKey();
            String local = entry.getValue();
            // Empty keys are skipped, because replacing "" would insert text between every
            // character; keys that do not occur in the message are skipped too.
            if (server == null || server.length() == 0 || local == null || !message.contains(server))
                continue;
            message = message.replace(server, local.startsWith("file://") ? local : "file://" + local);
        }
        return message;
    }
}
