package com.telnevex.libai.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnevex.libai.R;
import com.telnevex.libai.base.ListBaseAdapter;
import com.telnevex.libai.mode.Poem;

/**
 * 已收藏诗歌列表适配器
 */
public class QuanjiFavoriteAdapter extends ListBaseAdapter<Poem> {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_poem, parent, false);
        PoemAdapter.bindPoem(convertView, getItem(position));
        return convertView;
    }
}
