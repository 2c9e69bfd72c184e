/*
 * Bottom toolbar of a detail page whose buttons report ToolAction values to one
 * OnActionClickListener. Favorite state and comment count are kept in fields and also pushed to
 * the buttons once they exist, so setters called before onCreateView take effect when the view is
 * built.
 */
package com.telnevex.libai.emoji;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telnevex.libai.R;

/**
 * 详情页底部工具栏：编辑、写评论、查看评论、收藏、分享
 */
public class ToolbarFragment extends Fragment implements View.OnClickListener {

    public enum ToolAction {
        ACTION_CHANGE, ACTION_WRITE_COMMENT, ACTION_VIEW_COMMENT, ACTION_FAVORITE, ACTION_SHARE, ACTION_REPORT
    }

    public interface OnActionClickListener {
        void onActionClick(ToolAction action);
    }

    /**
     * May be null; clicks are then ignored.
     */
    private OnActionClickListener mActionListener;
    private boolean mFavorite;
    /**
     * Default 0, so a new toolbar shows the plain comment label.
     */
    private int mCommentCount;
    private Button mFavoriteButton;
    private Button mCommentButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_toolbar, container, false);
        view.findViewById(R.id.tool_btn_change).setOnClickListener(this);
        view.findViewById(R.id.tool_btn_write_comment).setOnClickListener(this);
        view.findViewById(R.id.tool_btn_share).setOnClickListener(this);
        mCommentButton = (Button) view.findViewById(R.id.tool_btn_view_comment);
        mCommentButton.setOnClickListener(this);
        mFavoriteButton = (Button) view.findViewById(R.id.tool_btn_favorite);
        mFavoriteButton.setOnClickListener(this);
        // Replays state set before the view existed.
        setFavorite(mFavorite);
        setCommentCount(mCommentCount);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (mActionListener == null)
            return;
        int id = v.getId();
        // Each button id maps to one action; clicks from other views send nothing.
        if (id == R.id.tool_btn_change)
            mActionListener.onActionClick(ToolAction.ACTION_CHANGE);
        else if (id == R.id.tool_btn_write_comment)
            mActionListener.onActionClick(ToolAction.ACTION_WRITE_COMMENT);
        else if (id == R.id.tool_btn_view_comment)
            mActionListener.onActionClick(ToolAction.ACTION_VIEW_COMMENT);
        else if (id == R.id.tool_btn_favorite)
            mActionListener.onActionClick(ToolAction.ACTION_FAVORITE);
        else if (id == R.id.tool_btn_share)
            mActionListener.onActionClick(ToolAction.ACTION_SHARE);
    }

    public void setOnActionClickListener(OnActionClickListener listener) {
        mActionListener = listener;
    }

    public void setFavorite(boolean favorite) {
        mFavorite = favorite;
        // Before onCreateView the button is null, so only the field is stored.
        if (mFavoriteButton != null) {
            mFavoriteButton.setSelected(favorite);
            // Selected state and label change together.
            mFavoriteButton.setText(favorite ? R.string.tool_favorited : R.string.tool_favorite);
        }
    }

    public void setCommentCount(int count) {
        mCommentCount = count;
        if (mCommentButton != null) {
            // A count of 5 shows the formatted tool_comment_count text with 5; 0 or less shows the
            // plain tool_comment label.
            mCommentButton.setText(count > 0
                    ? mCommentButton.getResources().getString(R.string.tool_comment_count, count)
                    : mCommentButton.getResources().getString(R.string.tool_comment));
        }
    }
}
