package com.telnevex.libai.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnevex.libai.R;
import com.telnevex.libai.base.ListBaseAdapter;
import com.telnevex.libai.bean.Comment;
import com.telnevex.libai.emoji.InputHelper;
import com.telnevex.libai.mode.MyComment;
import com.telnevex.libai.util.StringUtils;
import com.telnevex.libai.util.ViewHolder;

import java.util.List;

/**
 * 评论列表适配器：评论者、时间、引用链和评论内容
 */
public class CommentAdapter extends ListBaseAdapter<MyComment> {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_comment, parent, false);
        Comment comment = getItem(position).getComment();

        TextView name = ViewHolder.get(convertView, R.id.tv_comment_name);
        name.setText(comment.getUserName());
        TextView time = ViewHolder.get(convertView, R.id.tv_comment_time);
        time.setText(StringUtils.friendly_time(comment.getCreatedAt()));
        TextView content = ViewHolder.get(convertView, R.id.tv_comment_content);
        content.setText(InputHelper.displayEmoji(parent.getContext().getResources(),
                comment.getContent() == null ? "" : comment.getContent()));

        LinearLayout refers = ViewHolder.get(convertView, R.id.ll_comment_refers);
        refers.removeAllViews();
        List<Comment.Refer> list = comment.getRefers();
        for (Comment.Refer refer : list) {
            TextView tv = new TextView(parent.getContext());
            tv.setTextColor(Color.parseColor("#666666"));
            tv.setTextSize(13);
            tv.setPadding(12, 8, 12, 8);
            tv.setText(refer.getRefertitle() + "\n" + refer.getReferbody());
            refers.addView(tv);
        }
        refers.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
        return convertView;
    }
}
