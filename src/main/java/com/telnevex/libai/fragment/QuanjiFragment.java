/*
 * Lists poems from the local poem table in a pull-to-refresh list and opens one in DetailActivity
 * when tapped. The first call to onCreateView inflates and wires the view and loads page 0.
 * Pulling up loads the next page of 50 rows in _id order and appends it, while pulling down
 * inserts 8 randomly chosen poems at the top. Both pulls run their query in
 * AsyncTask.onPostExecute after a short background wait, then end the refresh. The poems list, the
 * adapter and currentPageIndex are shared by these paths and kept across view recreation because
 * the inflated root view is cached.
 */
package com.telnevex.libai.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telnevex.libai.AppContext;
import com.telnevex.libai.R;
import com.telnevex.libai.activity.DetailActivity;
import com.telnevex.libai.adapter.PoemAdapter;
import com.telnevex.libai.mode.Poem;

import java.util.ArrayList;

public class QuanjiFragment extends Fragment {
    private PullToRefreshListView lv;
    /**
     * The single list behind the screen: PoemAdapter receives it at setup, pages are appended to
     * its end and random picks are inserted at its front; it lives as long as the fragment
     * instance, together with rootView.
     */
    private ArrayList<Poem> poems;
    private PoemAdapter adapter;
    /**
     * Zero-based index of the last page loaded; only pull-up increments it, so paging ignores the
     * random poems inserted at the front.
     */
    private int currentPageIndex = 0;
    /**
     * Rows per page: page n starts at offset n*50, e.g. page 2 reads rows 100–149 in _id order.
     */
    static final int PageSize = 50;//查询时候用到的。

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflation, setup and the page-0 load run only on the first call; later calls return the
        // same view, so poems, currentPageIndex and the listeners carry over instead of reloading.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_quanji, container, false);
            try {
                // The background image is applied only when AppContext.get returns true for
                // KEY_LOAD_IMAGE, with false passed as the second argument.
                if (AppContext.get("KEY_LOAD_IMAGE", false))
                    rootView.setBackgroundResource(R.drawable.background);

                lv = (PullToRefreshListView) rootView.findViewById(R.id.listviewPullToRefresh);

                if (poems == null) {
                    poems = new ArrayList<Poem>();
                }
                adapter = new PoemAdapter(poems, getActivity());
                lv.setAdapter(adapter);

                //主要的加载过程
                loadData(currentPageIndex, PageSize, rootView);

                // BOTH enables both gestures: pulling from the start calls onPullDownToRefresh and
                // pulling from the end calls onPullUpToRefresh; the three labels that follow apply
                // only to the pull-from-start header.
                lv.setMode(PullToRefreshBase.Mode.BOTH);
                lv.setReleaseLabel("放开即可推荐……", PullToRefreshBase.Mode.PULL_FROM_START);
                lv.setRefreshingLabel("正在推荐……", PullToRefreshBase.Mode.PULL_FROM_START);
                lv.setPullLabel("随机推荐了8首诗歌", PullToRefreshBase.Mode.PULL_FROM_START);

                lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // The background step only waits 300 ms; the random query, the list update
                        // and onRefreshComplete all run in onPostExecute on the main thread.
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }
                                return null;
                            }


                            @Override
                            protected void onPostExecute(Void result) {
                                randomLoadData();
                                // Called after the data change to end the refreshing state started
                                // by the pull.
                                lv.onRefreshComplete();
                            }
                        }.execute();
                    }

                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                // The index is advanced before the query so the following 50 rows
                                // are read; e.g. the first pull-up makes it 1, giving offset 50.
                                currentPageIndex++;
                                loadData(currentPageIndex, PageSize, rootView);
                                adapter.notifyDataSetChanged();
                                lv.onRefreshComplete();

                            }
                        }.execute();

                    }
                });

                lv.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
                    @Override
                    public void onLastItemVisible() {

                    }
                });

                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Position is shifted down by one before indexing poems, so list position
                        // 1 maps to the first poem.
                        Poem poem = poems.get(position - 1);
                        if (poem != null) {
                            // The detail screen receives the poem's fields as separate extras
                            // rather than the Poem object, with tabType fixed to 1.
                            Intent intent = new Intent(getActivity(), DetailActivity.class);
                            intent.putExtra("id", poem.getId());
                            intent.putExtra("isCollected", poem.getIsCollected());
                            intent.putExtra("title", poem.getTitle());
                            intent.putExtra("content", poem.getContent());
                            intent.putExtra("description", poem.getDescription());
                            intent.putExtra("tabType", 1);
                            startActivity(intent);
                        }
                    }
                });

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The view is reused, so detach it from its old parent before returning it.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * @param currentPageIndex 本次查询起始页面的下标
     * @param pageSize         每页查询的条数
     */
    private void loadData(int currentPageIndex, int pageSize, View view) {
        // Offset in rows: page 3 with size 50 gives 150, so the query reads rows 150–199.
        int offset = currentPageIndex * pageSize;
        // SQLite's LIMIT offset,count form; ordering by _id makes each page continue where the
        // previous one ended.
        String sql = "select * from poem  order by _id limit " +
                String.valueOf(offset) + "," +
                String.valueOf(pageSize);

        Cursor cursor = AppContext.getDataBase().rawQuery(sql, null);

        // Column positions are looked up once before the loop; getColumnIndex returns -1 for a
        // column the result does not have.
        int id_column_index = cursor.getColumnIndex("_id");
        int title_column_index = cursor.getColumnIndex("title");
        int content_column_index = cursor.getColumnIndex("content");
        int description_column_index = cursor.getColumnIndex("description");
        int is_collected_column_index = cursor.getColumnIndex("isCollected");

        while (cursor.moveToNext()) {
            Poem poem = new Poem(
                    cursor.getInt(id_column_index),
                    cursor.getString(title_column_index),
                    cursor.getString(content_column_index),
                    cursor.getString(description_column_index),
                    cursor.getInt(is_collected_column_index));

            // Rows are appended, so each new page goes after everything already shown.
            poems.add(poem);
        }
        // The cursor is closed once every row has been copied into a Poem, then the adapter is
        // told the data changed.
        cursor.close();
        adapter.notifyDataSetChanged();
    }

    private void randomLoadData() {
        // Eight rows picked by SQLite's RANDOM() ordering; a call may return poems already in the
        // list.
        String sql = "select * from poem order by RANDOM() limit 8";
        Cursor cursor = AppContext.getDataBase().rawQuery(sql, null);

        int id_column_index = cursor.getColumnIndex("_id");
        int title_column_index = cursor.getColumnIndex("title");
        int content_column_index = cursor.getColumnIndex("content");
        int description_column_index = cursor.getColumnIndex("description");
        int is_collected_column_index = cursor.getColumnIndex("isCollected");

        while (cursor.moveToNext()) {
            Poem poem = new Poem(
                    cursor.getInt(id_column_index),
                    cursor.getString(title_column_index),
                    cursor.getString(content_column_index),
                    cursor.getString(description_column_index),
                    cursor.getInt(is_collected_column_index));
            // Each row goes to index 0, so the eight appear at the top in reverse query order,
            // ahead of all paged poems.
            poems.add(0, poem);
        }
        cursor.close();
        adapter.notifyDataSetChanged();
    }
}
