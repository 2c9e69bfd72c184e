/*
 * Shows a pull-to-refresh list of Original items from a Bmob query, newest update first. Each
 * fetched page is stored in CacheManager under a key made of the prefix and that page's first
 * updatedAt, and the ordered key list is saved under ORIGINAL_KEY_LIST and shared through
 * AppContext's map at slot 2. Pulling down asks the server for at most eight items newer than the
 * first one shown and puts them on top. Pulling up appends older items, read from cached pages
 * when isReadCacheData allows and from the server otherwise. Cached pages reach the list through
 * mHandler, and a delete broadcast removes the matching item before refreshing.
 */
package com.telnevex.libai.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.listener.FindListener;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telnevex.libai.AppContext;
import com.telnevex.libai.R;
import com.telnevex.libai.activity.DetailActivity;
import com.telnevex.libai.adapter.OriginalAdapter;
import com.telnevex.libai.bean.Entity;
import com.telnevex.libai.bean.ListEntity;
import com.telnevex.libai.bean.Original;
import com.telnevex.libai.cache.CacheManager;
import com.telnevex.libai.cache.SaveCacheTask;
import com.telnevex.libai.interf.ICacheTask;
import com.telnevex.libai.util.StringUtils;
import com.telnevex.libai.util.TDevice;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * T only types mCacheTask and the ListEntity cache methods; the list itself always holds Original
 * items.
 */
public class OriginalFragment<T extends Entity> extends Fragment implements ICacheTask {

	/**
	 * Page size for both server queries and the cache read, which stops once it has gathered this
	 * many items; the pull label shows it too.
	 */
	private static final int PULL_TO_REFRESH_COUNT = 8;
	private View rootView;
	private PullToRefreshListView lv;
	private OriginalAdapter adapter;
	/**
	 * The adapter's backing list, newest first; the receiver, both load paths and mHandler all
	 * change it.
	 */
	private ArrayList<Original> originals;
	private int currentPageIndex = 0;
	/**
	 * Keys of saved pages, newest first: refreshed pages go to the front, pulled-up pages to the
	 * end, and the list is saved again after every server page.
	 */
	private List<String> originalKeyList;
	public final String ORIGINAL_KEY_LIST = "ORIGINAL_KEY_LIST";
	private AsyncTask<String, Void, ListEntity<T>> mCacheTask;

	/**
	 * 删除一条诗词后重新刷新界面
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if (intent.getAction().equals("com.telnevex.libai.action.delete_original_item")) {
					String articleId = intent.getStringExtra("articleId");
					// Stops after the first objectId match; breaking right after remove also keeps
					// the for-each from stepping on the list it just changed.
					for (Original original : originals) {
						if (original.getObjectId().equals(articleId)) {
							originals.remove(original);
							// Asks the server for items newer than the new first one; the adapter
							// is notified in that query's callback.
							pullDownToRefresh();
							break;
						}
					}
				}
			}
		}
	};

	boolean refresh = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The view is built once per fragment instance and reused, so listeners, the receiver and
		// the first load are set up only once.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_yuan_chuang, container, false);
			lv = (PullToRefreshListView) rootView.findViewById(R.id.listviewYuanChuang);
			if (originals == null)
				originals = new ArrayList<Original>();

			// 如果缓存存在直接使用缓存，否则重新获取数据
			originalKeyList = (List<String>) CacheManager.readObject(getActivity(), ORIGINAL_KEY_LIST);
			if (originalKeyList == null)
				originalKeyList = new ArrayList<String>();
			// The map gets this same list object, so later adds and clears are seen through it.
			AppContext.getCacheKeyListMap().put(2, originalKeyList);

			// 过滤器
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.telnevex.libai.action.delete_original_item");
			// Paired with unregisterReceiver in onDestroy.
			getActivity().registerReceiver(mReceiver, intentFilter);

			adapter = new OriginalAdapter(originals, getActivity());
			lv.setAdapter(adapter);

			// With an empty time and no refresh flag, the first load reads cached pages from the
			// newest key when isReadCacheData allows it; otherwise it asks the server for the
			// newest eight.
			loadData("", false);

			lv.setMode(PullToRefreshBase.Mode.BOTH);
			lv.setReleaseLabel("放开即可推荐……", PullToRefreshBase.Mode.PULL_FROM_START);
			lv.setRefreshingLabel("正在推荐……", PullToRefreshBase.Mode.PULL_FROM_START);
			lv.setPullLabel("随机推荐了" + PULL_TO_REFRESH_COUNT + "首诗歌", PullToRefreshBase.Mode.PULL_FROM_START);
			// Set a listener to be invoked when the list should be refreshed.
			lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected void onPostExecute(Void aVoid) {
						}

						@Override
						protected Void doInBackground(Void... params) {
							// Runs on a worker thread; the list change and the end of the pull
							// happen in the query callback.
							pullDownToRefresh();
							return null;
						}
					}.execute();
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected void onPostExecute(Void aVoid) {
							// With no originals no load was started, so nothing else ends the pull.
							if (originals.size() == 0)
								lv.onRefreshComplete();
						}

						@Override
						protected Void doInBackground(Void... params) {
							// Pages back from the last, oldest item's updatedAt; the call may read
							// the cache and post to mHandler instead of querying the server.
							if (originals.size() > 0) {
								loadData(originals.get(originals.size() - 1).getUpdatedAt(), false);
							}
							return null;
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
					// The list view's position is one ahead of the index in originals because the
					// refreshable list puts its header row first.
					Original original = originals.get(position - 1);
					if (original != null) {
						Intent intent = new Intent(getActivity(), DetailActivity.class);
						intent.putExtra("objectId", original.getObjectId());
						intent.putExtra("content", original.getContent());
						intent.putExtra("localImagePath", original.getLocalImagePath());
						intent.putExtra("serverImagePath", original.getServerImagePath());
						intent.putExtra("createdAt", original.getCreatedAt());
						intent.putExtra("updatedAt", original.getUpdatedAt());
						intent.putExtra("userName", original.getUser().getUsername());
						intent.putExtra("tabType", 2);
						intent.putExtra("commentCount", original.getCommentCount());
						intent.putExtra("userId", original.getUser().getObjectId());
						intent.putExtra("title", original.getTitle());
						startActivity(intent);
					}
				}
			});
		}
		// The reused view can have only one parent, so it is detached from the old one before
		// being returned again.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	private void pullDownToRefresh() {
		// With one item or none, the refresh has no lower bound and just fetches the newest eight;
		// otherwise only items updated after the first one's time come back.
		if (originals.size() > 1)
			loadData(originals.get(0).getUpdatedAt(), true);
		else
			loadData("", true);
	}

	private void loadData(String ServerTime, final boolean Refresh) {
		BmobQuery<Original> query = new BmobQuery<Original>();
		// Fetches the linked comment and user with each item, so getUser() has data when an item
		// is opened.
		query.include("comment,user");
		// Newest first: the refresh merge and the page keys rely on data.get(0) being the latest.
		query.order("-updatedAt");
		// Times come from getUpdatedAt and are parsed in this pattern; on a parse error current
		// stays null.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date current = null;
		if (!StringUtils.isEmpty(ServerTime)) {
			try {
				current = sdf.parse(ServerTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		if (Refresh) {
			if (!StringUtils.isEmpty(ServerTime)) {
				// 下拉刷新: strictly newer at second precision, so the first item is not fetched again
				query.addWhereGreaterThan("updatedAt", new BmobDate(current));
			}
			query.setLimit(PULL_TO_REFRESH_COUNT);
			query.findObjects(getActivity(), new FindListener<Original>() {

				@Override
				public void onSuccess(List<Original> data) {

					if (data.size() > 0) {
						int size = data.size();
						// Walks the page from its oldest item upward and inserts each one at index
						// 0, so the page keeps its order on top: [A, B, C] inserts C, then B, then
						// A, leaving A, B, C ahead of the old items.
						for (int i = size - 1; i >= 0; i--) {

							Original original = data.get(i);
							for (Original item : originals) {
								//更新事实上就是删除后重新增加的做法
								if (item.getObjectId().equals(original.getObjectId())) {
									// An item already shown was updated, so its old copy is
									// dropped and every cached page is deleted, since any of them
									// may hold that copy.
									originals.remove(item);
									for (String pageKey : originalKeyList) {
										CacheManager.deleteCacheData(getActivity(), pageKey);
									}
									originalKeyList.clear();
									break;
								}
							}
							originals.add(0, original);
						}

						if (data.size() > 0) {
							//将刷新的数据列表保存成缓存列表
							String currentDataKey = getCacheKeyPrefix() + "_" + data.get(0).getUpdatedAt();
							// The key is "original_fragment_" plus the first item's updatedAt, the
							// same form getCacheKey builds from a time.
							new SaveCacheTask(getActivity(), (Serializable) data, currentDataKey).execute();
							if (!originalKeyList.contains(currentDataKey)) {
								// A refreshed page is newer than all saved pages, so its key goes
								// to the front.
								originalKeyList.add(0, currentDataKey);
							}
							CacheManager.saveObject(getActivity(), (Serializable) originalKeyList, ORIGINAL_KEY_LIST);
						}

					}

					// Also runs when nothing new came back, so the pull still ends.
					adapter.notifyDataSetChanged();
					lv.onRefreshComplete();
				}

				@Override
				public void onError(int arg0, String arg1) {
					lv.onRefreshComplete();
				}
			});
		} else {
			// Only pull-up and the first load reach this branch.
			if (isReadCacheData(Refresh, ServerTime)) {

				// 从缓存读取
				List<Original> list = readCacheData(getCacheKey(ServerTime));
				// The message code is the number of items read from the cache, and mHandler uses
				// it to decide whether to fetch more. This may run off the main thread, so mHandler
				// adds the items.
				mHandler.obtainMessage(list.size(), list).sendToTarget();
			} else {
				// 上拉刷新
				if (!StringUtils.isEmpty(ServerTime)) {
					// Strictly older, so the item the page starts from is not fetched again.
					query.addWhereLessThan("updatedAt", new BmobDate(current));
				}
				query.setLimit(PULL_TO_REFRESH_COUNT);
				query.findObjects(getActivity(), new FindListener<Original>() {

					@Override
					public void onSuccess(List<Original> data) {
						if (data.size() > 0) {
							for (Original each : data) {
								// Appended at the end because these items are older than
								// everything shown.
								originals.add(each);
							}

							//将刷新的数据列表保存成缓存列表
							String currentDataKey = getCacheKeyPrefix() + "_" + data.get(0).getUpdatedAt();
							new SaveCacheTask(getActivity(), (Serializable) data, currentDataKey).execute();
							if (!originalKeyList.contains(currentDataKey)) {
								// Pulled-up pages are older, so their key goes last and the list
								// stays newest first.
								originalKeyList.add(currentDataKey);
							}
							CacheManager.saveObject(getActivity(), (Serializable) originalKeyList, ORIGINAL_KEY_LIST);

							// Counts server pages only; cache reads leave it unchanged.
							mCurrentPage++;
						}
						adapter.notifyDataSetChanged();
						lv.onRefreshComplete();
					}

					@Override
					public void onError(int arg0, String arg1) {
						lv.onRefreshComplete();
					}
				});
			}
		}
	}

	//读取缓存数据
	private String getCacheKey(String updateTime) {
		// With no time this is the newest saved page's key, or "" when none is saved; otherwise it
		// is the key a page starting at that time would have.
		return StringUtils.isEmpty(updateTime) ? (
				originalKeyList.size() > 0 ? originalKeyList.get(0) : ""
		) : new StringBuilder(getCacheKeyPrefix()).append("_").append(updateTime).toString();
	}

	protected String getCacheKeyPrefix() {
		return "original_fragment";
	}

	private List<Original> readCacheData(String cacheKey) {

		List<Original> list = new ArrayList<Original>();
		// An empty key means nothing is saved, and an empty list is returned.
		if (!StringUtils.isEmpty(cacheKey)) {
			int sum = 0;
			for (int i = 0; i < originalKeyList.size(); i++) {
				String nextKey = originalKeyList.get(i);
				// All keys share the prefix, so they compare by their time strings. A positive
				// result means the saved page starts before cacheKey, and a first key equal to
				// cacheKey is read too. Example: keys for pages starting at times 30, 20 and 10
				// with cacheKey from 15 read only the page at 10; cacheKey equal to the first key
				// reads 30, then 20 and 10 until eight items are gathered. The result can pass
				// eight by part of a page.
				int result = cacheKey.compareTo(nextKey);
				if (result > 0 || (result == 0 && i == 0)) //正数
				{
					Serializable seri = CacheManager.readObject(getActivity(), nextKey);
					if (seri != null) {
						list.addAll((List<Original>) seri);
						sum = list.size();
						if (sum >= PULL_TO_REFRESH_COUNT)
							break;
					}
				}
			}
		}
		return list;
	}

	private void cancelReadCacheTask() {
		// Cancels with interruption and drops the reference, so a second call does nothing.
		if (mCacheTask != null) {
			mCacheTask.cancel(true);
			mCacheTask = null;
		}
	}

	protected boolean isReadCacheData(boolean refresh, String updateTime) {
		String cacheKey = getCacheKey(updateTime);
		boolean isReadCacheData = true;
		// 无网络时总是读取缓存
		if (TDevice.hasInternet()) {
			if (originalKeyList.size() == 0) //还没有缓存
				isReadCacheData = false;
			else if (originals.size() == 1)
				isReadCacheData = false;
			else if (StringUtils.isEmpty(updateTime)) {  //有网络时以第一个缓存key去判断
				// The first load checks only that the newest page exists; paging from a time also
				// needs isCacheDataFailure to report false for that key.
				isReadCacheData = CacheManager.isExistDataCache(getActivity(), cacheKey);
			} else {
				isReadCacheData = CacheManager.isExistDataCache(getActivity(), cacheKey)
						&& !CacheManager.isCacheDataFailure(getActivity(), cacheKey);
			}
		}
		return isReadCacheData;
	}

	@Override
	public void OnReadCacheCompleted(ListEntity list) {

	}

	@Override
	public ListEntity<T> readList(Serializable seri) {
		// Casts the stored object to a ListEntity; anything else stored there throws
		// ClassCastException.
		return (ListEntity) seri;
	}

	private class CacheTask<T extends Entity> extends AsyncTask<String, Void, ListEntity<T>> {

		/**
		 * Held weakly so a pending task does not keep the context alive.
		 */
		private final WeakReference<Context> mContext;

		public CacheTask(Context context) {
			mContext = new WeakReference<Context>(context);
		}

		@Override
		protected ListEntity<T> doInBackground(String... params) {
			// Reads the object saved under the key passed to execute; a missing entry gives null
			// without calling readList.
			Serializable seri = CacheManager.readObject(mContext.get(), params[0]);
			return seri == null ? null : readList(seri);
		}

		@Override
		protected void onPostExecute(ListEntity<T> list) {
			super.onPostExecute(list);
		}

		protected ListEntity<T> readList(Serializable seri) {
			return null;
		}
	}

	private void randomLoadData(){

	}
	/**
	 * Raised once for each non-empty server page that a pull-up appends.
	 */
	protected int mCurrentPage = 0;

	/**
	 * Built with the creating thread's looper, so cache results posted from a pull's worker thread
	 * change the list and adapter on that thread.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// The cached items come in msg.obj and are added here, on the main thread.
			for (Original item : (List<Original>) msg.obj) {
				// Skips items the list already holds, judged by Original's equals, since cached
				// pages can overlap what is shown.
				if (!originals.contains(item))
					originals.add(item);
			}
			adapter.notifyDataSetChanged();
			lv.onRefreshComplete();
			// 缓存数据不足时再从服务器获取最新数据
			if (msg.what <= 4) {
				// msg.what is the number of cached items: 3 items read leads to a server refresh,
				// while 5 or more do not.
				pullDownToRefresh();
			}
		}

	};
}
