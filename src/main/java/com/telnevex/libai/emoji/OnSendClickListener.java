/*
 * Callbacks for KJEmojiFragment's send and flag buttons; send receives the box's current text.
 */
package com.telnevex.libai.emoji;

import android.text.Editable;

/**
 * 表情输入框的发送和切换按钮回调，由宿主 Activity 实现
 */
public interface OnSendClickListener {
    void onClickSendButton(Editable str);

    void onClickFlagButton();
}
