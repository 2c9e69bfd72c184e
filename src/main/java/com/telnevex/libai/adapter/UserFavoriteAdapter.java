package com.telnevex.libai.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevex.libai.R;
import com.telnevex.libai.base.ListBaseAdapter;
import com.telnevex.libai.bean.Favorite;
import com.telnevex.libai.util.ViewHolder;

/**
 * 我收藏的原创/讨论列表适配器
 */
public class UserFavoriteAdapter extends ListBaseAdapter<Favorite> {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_favorite, parent, false);
        Favorite favorite = getItem(position);
        TextView title = ViewHolder.get(convertView, R.id.tv_favorite_title);
        TextView content = ViewHolder.get(convertView, R.id.tv_favorite_content);
        title.setText(favorite.getTitle());
        content.setText(favorite.getContent());
        return convertView;
    }
}
