/*
 * Starts screens and sends the notice broadcast from any context. Every launch goes through the
 * private startActivity, which adds FLAG_ACTIVITY_NEW_TASK when the context is not an Activity.
 * showActiveRedirect reads the poem from the local database and passes its fields as
 * DetailActivity extras.
 */
package com.telnevex.libai.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.telnevex.libai.AppContext;
import com.telnevex.libai.activity.DetailActivity;
import com.telnevex.libai.bean.Active;
import com.telnevex.libai.fragment.NoticeViewPagerFragment;
import com.telnevex.libai.mode.Poem;
import com.telnevex.libai.ui.LoginActivity;

/**
 * 界面跳转帮助类
 */
public class UIHelper {

    /**
     * Action of the broadcast sent by sendBroadcastForNotice; receivers filter on this string.
     */
    public static final String NOTICE_ACTION = "com.telnevex.libai.action.notice";

    public static void showLoginActivity(Context context) {
        startActivity(context, new Intent(context, LoginActivity.class));
    }

    /**
     * 发送通知广播，携带回复数
     */
    public static void sendBroadcastForNotice(Context context) {
        Intent intent = new Intent(NOTICE_ACTION);
        // The count at index 1 of NoticeViewPagerFragment.sShowCount is sent as "replyCount".
        intent.putExtra("replyCount", NoticeViewPagerFragment.sShowCount[1]);
        context.sendBroadcast(intent);
    }

    /**
     * 动态跳转：诗歌的回复打开该诗歌详情，其他动态不处理
     */
    public static void showActiveRedirect(Context context, Active active) {
        // A null Active or a non-positive id does nothing, because the id is used as a poem id.
        if (active == null || active.getId() <= 0)
            return;
        Poem poem;
        try {
            poem = AppContext.getDbManager().getPoemById(active.getId());
        } catch (RuntimeException e) {
            return; // 本地数据库中没有该诗歌
        }
        Intent intent = new Intent(context, DetailActivity.class);
        intent.putExtra("id", poem.getId());
        intent.putExtra("isCollected", poem.getIsCollected());
        intent.putExtra("title", poem.getTitle());
        intent.putExtra("content", poem.getContent());
        intent.putExtra("description", poem.getDescription());
        // Tab type 1 marks the detail as a poem.
        intent.putExtra("tabType", 1);
        startActivity(context, intent);
    }

    private static void startActivity(Context context, Intent intent) {
        // Starting an activity from a non-Activity context without this flag throws.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
