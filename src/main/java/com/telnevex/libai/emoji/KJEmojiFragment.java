/*
 * Bottom input box with a send button and a flag button, reporting both clicks to the host
 * Activity through OnSendClickListener. The EditText's tag carries the Comment being replied to,
 * set by CommentFrament on an item click and removed by clean. The flag button is hidden when the
 * fragment's tag equals the comment_tag string.
 */
package com.telnevex.libai.emoji;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.telnevex.libai.AppContext;
import com.telnevex.libai.R;

/**
 * 评论输入框：输入框、发送按钮和切换回工具栏的按钮（评论模式下隐藏）
 */
public class KJEmojiFragment extends Fragment implements View.OnClickListener {
    /**
     * Null until onCreateView runs; clean and showSoftKeyboard then do nothing.
     */
    private EditText mEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emoji_keyboard, container, false);
        mEditText = (EditText) view.findViewById(R.id.emoji_et_content);
        view.findViewById(R.id.emoji_btn_send).setOnClickListener(this);
        View flag = view.findViewById(R.id.emoji_btn_flag);
        flag.setOnClickListener(this);
        // Decided once, from the fragment tag at view creation.
        flag.setVisibility(isFlagButtonVisibility() ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored when the host Activity does not implement the listener.
        if (!(getActivity() instanceof OnSendClickListener))
            return;
        OnSendClickListener listener = (OnSendClickListener) getActivity();
        if (v.getId() == R.id.emoji_btn_send)
            listener.onClickSendButton(mEditText.getText());
        else if (v.getId() == R.id.emoji_btn_flag)
            listener.onClickFlagButton();
    }

    public EditText getEditText() {
        return mEditText;
    }

    /**
     * 清空内容、tag 和提示，并隐藏软键盘
     */
    public void clean() {
        if (mEditText == null)
            return;
        mEditText.setText("");
        mEditText.setTag(null);
        mEditText.setHint(R.string.emoji_hint);
        InputMethodManager imm = (InputMethodManager) mEditText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    /**
     * 以评论 tag 添加时（评论列表下的输入框）不显示切换按钮
     */
    public boolean isFlagButtonVisibility() {
        String tag = getTag();
        if (tag == null)
            return true;
        // Falls back to the application context so the string can still be read while detached.
        Context context = getActivity() != null ? getActivity() : AppContext.getInstance();
        return !tag.equals(context.getString(R.string.comment_tag));
    }

    public void showSoftKeyboard() {
        if (mEditText == null)
            return;
        // Focus first, since the keyboard is requested for this view.
        mEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) mEditText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
    }
}
