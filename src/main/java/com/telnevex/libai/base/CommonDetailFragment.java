package com.telnevex.libai.base;

import android.support.v4.app.Fragment;

import com.telnevex.libai.emoji.OnSendClickListener;

/**
 * 详情页面内容Fragment基类
 */
public abstract class CommonDetailFragment extends Fragment implements OnSendClickListener {

    public void onReportMenuClick() {
    }
}
