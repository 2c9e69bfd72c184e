package com.telnevex.libai.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevex.libai.AppContext;
import com.telnevex.libai.R;
import com.telnevex.libai.base.ListBaseAdapter;
import com.telnevex.libai.bean.Active;
import com.telnevex.libai.emoji.InputHelper;
import com.telnevex.libai.util.StringUtils;
import com.telnevex.libai.util.ViewHolder;

/**
 * 回复我的列表适配器：头像、回复者、时间、回复内容和被回复的对象
 */
public class ActiveAdapter extends ListBaseAdapter<Active> {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_active, parent, false);
        Active active = getItem(position);

        ImageView face = ViewHolder.get(convertView, R.id.iv_active_face);
        face.setImageResource(R.drawable.widget_dface);
        String author = active.getAuthor();
        if (!StringUtils.isEmpty(author) && AppContext.getUserMap().containsKey(author))
            AppContext.setUserFaceImage(AppContext.getUserMap().get(author), face);

        TextView name = ViewHolder.get(convertView, R.id.tv_active_name);
        name.setText(author);
        TextView time = ViewHolder.get(convertView, R.id.tv_active_time);
        time.setText(StringUtils.friendly_time(active.getPubDate()));
        TextView message = ViewHolder.get(convertView, R.id.tv_active_message);
        message.setText(InputHelper.displayEmoji(parent.getContext().getResources(),
                active.getMessage() == null ? "" : active.getMessage()));

        TextView reply = ViewHolder.get(convertView, R.id.tv_active_reply);
        Active.ObjectReply objectReply = active.getObjectReply();
        String quote = "";
        if (objectReply != null) {
            if (!StringUtils.isEmpty(objectReply.getObjectName()))
                quote = objectReply.getObjectName();
            if (!StringUtils.isEmpty(objectReply.getObjectBody()))
                quote = quote.length() > 0 ? quote + "\n" + objectReply.getObjectBody() : objectReply.getObjectBody();
        }
        reply.setText(quote);
        reply.setVisibility(quote.length() > 0 ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
