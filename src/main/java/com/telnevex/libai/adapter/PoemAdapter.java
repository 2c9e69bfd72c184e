package com.telnevex.libai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnevex.libai.R;
import com.telnevex.libai.mode.Poem;
import com.telnevex.libai.util.ViewHolder;

import java.util.ArrayList;

/**
 * 诗歌列表适配器：标题和内容摘要
 */
public class PoemAdapter extends BaseAdapter {

    private ArrayList<Poem> poems;
    private Context context;

    public PoemAdapter(ArrayList<Poem> poems, Context context) {
        this.poems = poems;
        this.context = context;
    }

    @Override
    public int getCount() {
        return poems.size();
    }

    @Override
    public Object getItem(int position) {
        return poems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_poem, parent, false);
        bindPoem(convertView, poems.get(position));
        return convertView;
    }

    static void bindPoem(View view, Poem poem) {
        TextView title = ViewHolder.get(view, R.id.tv_title);
        TextView summary = ViewHolder.get(view, R.id.textViewSummary);
        title.setText(poem.getTitle());
        summary.setText(poem.getSummary());
    }
}
