/*
 * Resets one unread counter in NoticeViewPagerFragment.
 */
package com.telnevex.libai.service;

import com.telnevex.libai.fragment.NoticeViewPagerFragment;

/**
 * 通知工具类
 */
public class NoticeUtils {

    /**
     * 清零某类通知的未读数
     */
    public static void clearNotice(int type) {
        // Indices outside 0 to 3 are ignored instead of throwing.
        if (type >= 0 && type < NoticeViewPagerFragment.sShowCount.length)
            NoticeViewPagerFragment.sShowCount[type] = 0;
    }
}
