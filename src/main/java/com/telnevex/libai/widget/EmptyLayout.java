/*
 * Overlay drawn over a list that shows a spinner, a tip text or nothing, according to one of four
 * state constants. setErrorType is the single switch: it sets visibility, clickability,
 * background, spinner and text together. onClick passes taps on to the listener only in the error
 * state, and setErrorMessage stores a custom error text for error states.
 */
package com.telnevex.libai.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnevex.libai.R;

/**
 * 列表的加载中、加载失败、暂无内容提示层
 */
public class EmptyLayout extends FrameLayout implements View.OnClickListener {

    /**
     * Values for setErrorType; any other value leaves the layout visible, not clickable, on white,
     * with no spinner and the previous tip text.
     */
    public static final int NETWORK_ERROR = 1;
    public static final int NETWORK_LOADING = 2;
    public static final int NODATA = 3;
    public static final int HIDE_LAYOUT = 4;

    private ProgressBar mLoading;
    private TextView mTip;
    private String mErrorMessage;
    /**
     * Matches the state set in the constructor, so getErrorState reports loading before any other
     * call.
     */
    private int mErrorState = NETWORK_LOADING;
    private View.OnClickListener mListener;

    public EmptyLayout(Context context) {
        this(context, null);
    }

    public EmptyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        // The spinner sits above the tip, both centred in a box that is itself centred in the
        // frame.
        mLoading = new ProgressBar(context);
        mTip = new TextView(context);
        mTip.setTextColor(Color.parseColor("#777777"));
        mTip.setTextSize(15);
        mTip.setGravity(Gravity.CENTER);
        // Padding in raw pixels.
        mTip.setPadding(20, 20, 20, 20);
        box.addView(mLoading, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        box.addView(mTip, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Registers the frame itself; setOnClickListener also makes the view clickable, which the
        // setErrorType call below resets.
        setOnClickListener(this);
        setErrorType(NETWORK_LOADING);
    }

    public void setErrorType(int type) {
        mErrorState = type;
        setVisibility(type == HIDE_LAYOUT ? View.GONE : View.VISIBLE);
        // 只有加载失败时可点击，其余状态下触摸事件交给下面的列表（可下拉刷新）
        setClickable(type == NETWORK_ERROR);
        // With no data, the list below stays visible through the overlay.
        setBackgroundColor(type == NODATA ? Color.TRANSPARENT : Color.WHITE);
        mLoading.setVisibility(type == NETWORK_LOADING ? View.VISIBLE : View.GONE);
        // HIDE_LAYOUT has no case, so the tip keeps its last text while the view is gone.
        switch (type) {
            case NETWORK_ERROR:
                mTip.setText(mErrorMessage != null ? mErrorMessage : getContext().getString(R.string.list_load_error));
                break;
            case NETWORK_LOADING:
                mTip.setText(R.string.list_loading);
                break;
            case NODATA:
                mTip.setText(R.string.list_no_data);
                break;
        }
    }

    public int getErrorState() {
        return mErrorState;
    }

    public void setErrorMessage(String msg) {
        // Outside the error state the text is only stored, and it appears at the next
        // setErrorType(NETWORK_ERROR).
        mErrorMessage = msg;
        if (mErrorState == NETWORK_ERROR)
            mTip.setText(msg);
    }

    public void setOnLayoutClickListener(View.OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Taps in any other state are dropped.
        if (mErrorState == NETWORK_ERROR && mListener != null)
            mListener.onClick(v);
    }
}
