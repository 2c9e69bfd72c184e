/*
 * Lists the poems marked as collected in the app's local database through BaseListFragment, fifty
 * per query page. loadData reads the poem table into poems and passes the list to
 * executeOnLoadDataSuccess when it has rows, then calls executeOnLoadFinish in every case. Pulling
 * down only calls executeOnLoadFinish, so nothing is read again, and a tap opens DetailActivity
 * with the poem's fields.
 */
package com.telnevex.libai.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telnevex.libai.AppContext;
import com.telnevex.libai.activity.DetailActivity;
import com.telnevex.libai.adapter.PoemAdapter;
import com.telnevex.libai.adapter.QuanjiFavoriteAdapter;
import com.telnevex.libai.base.BaseListFragment;
import com.telnevex.libai.base.ListBaseAdapter;
import com.telnevex.libai.mode.Poem;

import java.util.ArrayList;
import java.util.List;

/**
 * 全集收藏
 */
public class QuanjiFavoriteFragment extends BaseListFragment<Poem> {
	protected static final String TAG = QuanjiFavoriteFragment.class.getSimpleName();
	private static final String CACHE_KEY_PREFIX = "userfavorite_";
	/**
	 * Rows per query page; only page 0 is ever requested here.
	 */
	static final int PageSize = 50;
	private PullToRefreshListView lv;
	private PoemAdapter adapter;

	private List<Poem> poems = new ArrayList<Poem>();
	private int currentPageIndex = 0;
	private boolean isLoadAllData = false;

	@Override
	protected void pullDownToRefresh() {
		// Ends the pull without reloading anything.
		executeOnLoadFinish();

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Loads page 0 each time the view is created.
		loadData(0, PageSize);
	}

	@Override
	protected ListBaseAdapter<Poem> getListAdapter() {
		return new QuanjiFavoriteAdapter();
	}

	@Override
	protected void pullUpToRefresh() {

	}

	@Override
	protected boolean isLoadAllData() {
		return isLoadAllData;
	}

	@Override
	protected String getCacheKeyPrefix() {
		return CACHE_KEY_PREFIX + mCatalog;
	}

	@Override
	protected void sendRequestData() {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Poem poem = mAdapter.getItem(position);
		if (poem != null) {
			Intent intent = new Intent(getActivity(), DetailActivity.class);
			// Sends tabType 1, where OriginalFragment sends 2.
			intent.putExtra("id", poem.getId());
			intent.putExtra("isCollected", poem.getIsCollected());
			intent.putExtra("title", poem.getTitle());
			intent.putExtra("content", poem.getContent());
			intent.putExtra("description", poem.getDescription());
			intent.putExtra("tabType", 1);
			startActivity(intent);
		}

	}

	// 分页查询数据库中已收藏的诗歌
	private void loadData(int pageNum, int pageSize) {
		// Row offset: page 2 with 50 rows starts at 100, giving "limit 100,50", which in SQLite
		// skips 100 rows and returns the next 50.
		int start = pageNum * pageSize;
		// Only rows whose isCollected is above zero, ordered by that value ascending.
		String sql = "select * from poem where isCollected>0 order by isCollected limit " + String.valueOf(start) + "," + String.valueOf(pageSize);
		Cursor cursor = AppContext.getDataBase().rawQuery(sql, null);
		// Column indexes are looked up once, before the row loop.
		int idIndex = cursor.getColumnIndex("_id");
		int titleIndex = cursor.getColumnIndex("title");
		int contentIndex = cursor.getColumnIndex("content");
		int descriptionIndex = cursor.getColumnIndex("description");
		int isCollectedIndex = cursor.getColumnIndex("isCollected");
		Poem poem = null;
		// Page 0 starts the list again: the view, and with it this load, can be made again while
		// the fragment and its list stay.
		if (pageNum == 0) {
			poems.clear();
		}
		while (cursor.moveToNext()) {
			poem = new Poem(cursor.getInt(idIndex), cursor.getString(titleIndex), cursor.getString(contentIndex), cursor.getString(descriptionIndex), cursor.getInt(isCollectedIndex));
			// Rows of later pages are appended to the existing list.
			poems.add(poem);
		}
		// Closed once every row has been read.
		cursor.close();

		// When nothing is collected, only the finish callback runs and the list shows its no-data view.
		if (poems != null && poems.size() > 0) {
			// Set once any row is read and never reset here; isLoadAllData() hands it to the base
			// class.
			isLoadAllData = true;
			executeOnLoadDataSuccess(poems);
		}
		executeOnLoadFinish();

	}

}
