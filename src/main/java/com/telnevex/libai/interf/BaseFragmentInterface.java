/*
 * Fragment setup contract: bind widgets from the passed root view, and load data.
 */
package com.telnevex.libai.interf;

import android.view.View;

public interface BaseFragmentInterface {
    //初始化界面控件
    void initView(View view);

    void initData();

}
