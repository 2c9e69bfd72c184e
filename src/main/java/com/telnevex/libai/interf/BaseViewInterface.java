/*
 * Setup contract for screens: bind widgets without a passed view, and load data.
 */
package com.telnevex.libai.interf;

public interface BaseViewInterface {
    //初始化界面控件
    void initView();

    void initData();
}
