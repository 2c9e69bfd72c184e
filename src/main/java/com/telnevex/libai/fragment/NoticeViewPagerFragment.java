/*
 * Process-wide static notice state: current page index and four unread counters, all starting at
 * 0.
 */
package com.telnevex.libai.fragment;

/**
 * 通知页状态：当前页和各类未读数（下标1为回复数）
 */
public class NoticeViewPagerFragment {
    public static int sCurrentPage = 0;
    public static int[] sShowCount = new int[4];
}
