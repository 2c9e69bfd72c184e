/*
 * Fills the poem detail page with the title, text and translation from the hosting activity's
 * intent. It then sets the action bar title through a cast that requires the host to be a
 * DetailActivity.
 */
package com.telnevex.libai.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telnevex.libai.R;
import com.telnevex.libai.activity.DetailActivity;
import com.telnevex.libai.mode.MyComment;

import java.util.ArrayList;

public class PoemContentFragment extends Fragment {
    private Button buttonComment;

    private EditText etComment;

    private ImageView ivWrite;
    private PullToRefreshListView lvCommentPullToRefresh;

    private LinearLayout llComment;

    private ScrollView svComment;

    private Context mContext;

    private Menu menu;

    private ArrayList<MyComment> comments;
    private int id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated anew on every call; the fragment keeps no reference to it.
        View view = inflater.inflate(R.layout.fragment_poem_content, container, false);
        // 填充从activity传过来的数据
        Intent intent = getActivity().getIntent();
        String title = intent.getStringExtra("title"); // 标题
        String content = intent.getStringExtra("content"); // 正文
        String description = intent.getStringExtra("description"); // 译文

        TextView textView = (TextView) view.findViewById(R.id.textViewTitle);
        // The title is shown starting from its first 《.
        textView.setText(formatTitle(title));

        textView = (TextView) view.findViewById(R.id.textViewContent);
        textView.setText(content);

        // The translation is set only when the text is non-empty; otherwise the description view
        // keeps what the layout gave it.
        if (!TextUtils.isEmpty(content)) {
            textView = (TextView) view.findViewById(R.id.textViewDescription);
            textView.setText(description);
        }

        // 设置actionBar标题
        ((DetailActivity) getActivity()).setActionBarTitle("全集");

        return view;
    }

    /**
     * 冗余字符串处理，切掉书名号《之前的字符
     * 
     * @param title
     * @return
     */
    private String formatTitle(String title) {
        // Cuts everything before the first 《, so "xx《yy》" becomes "《yy》"; a title without 《 comes
        // back unchanged.
        int start = title.indexOf("《");
        return start >= 0 ? title.substring(start, title.length()) : title;

    }
}
