/*
 * Shows a pull-to-refresh list of Square records fetched from Bmob, newest first, and saves each
 * fetched page to the on-disk cache. onCreateView builds the view once, reloads the saved list of
 * cache keys, and starts a first load. Pulling down asks the server for items newer than the first
 * loaded one. Pulling up asks for items older than the last one, read from the cache when
 * isReadCacheData allows and from the server otherwise. Cached squares reach the list through
 * mHandler, and a tap opens DetailActivity with extras chosen by the item's tab type.
 */
package com.telnevex.libai.fragment;

import android.content.Context;
import android.content.Intent;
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
import com.telnevex.libai.adapter.SquareAdapter;
import com.telnevex.libai.bean.Entity;
import com.telnevex.libai.bean.ListEntity;
import com.telnevex.libai.bean.Original;
import com.telnevex.libai.bean.Square;
import com.telnevex.libai.cache.CacheManager;
import com.telnevex.libai.cache.SaveCacheTask;
import com.telnevex.libai.interf.ICacheTask;
import com.telnevex.libai.mode.Poem;
import com.telnevex.libai.util.StringUtils;
import com.telnevex.libai.util.TDevice;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SquareFragment<T extends Entity> extends Fragment implements ICacheTask {

	private PullToRefreshListView lv;
	private SquareAdapter adapter;
	private View rootView;
	/**
	 * Backing list shared with the adapter: index 0 holds the newest item and the last index the
	 * oldest, and loadData uses these two ends as its time bounds.
	 */
	private ArrayList<Square> squares;
	private AsyncTask<String, Void, ListEntity<T>> mCacheTask;
	/**
	 * Keys of the saved pages, persisted under SQUARE_KEY_LIST; pull-down pages are inserted at
	 * index 0 and pull-up pages appended, and getCacheKey treats index 0 as the newest.
	 */
	private List<String> squareKeyList;
	public final String SQUARE_KEY_LIST = "SQUARE_KEY_LIST";
    /**
     * Row limit for every server query, and the count at which readCacheData stops collecting
     * pages.
     */
    private static final int PULL_TO_REFRESH_COUNT = 8;
	private int currentPageIndex = 0;
    boolean refresh = false;
    /**
     * Counts older pages fetched from the server; it is only incremented, in loadData.
     */
    protected int mCurrentPage = 0;
	/**
	 * 需要使用缓存的地方可使用缓存逻辑
     * 读取缓存的逻辑：
     * 根据缓存的结构：
     * （1）将返回的集合数据放入缓存，获取集合中第一个数据的创建时间，然后命名缓存 ： 缓存名（如square_fragment） + "_" + 创建时间；
     * （2）应用启动后，只读取并显示squares_时间的有效数据。
     * （3）当用户上拉数据时，当请求的开始数据和该缓存时间相等，而且缓存有效，则读取缓存。
     * （4）将缓存的key都放到一个list中去
	 */
	public SquareFragment() {
	}
    /**
     * Posted from the cache path of loadData; msg.what carries how many squares the cache
     * supplied and msg.obj those squares, added here on the main thread that the adapter reads on.
     */
    private Handler mHandler = new Handler()
    {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(android.os.Message msg) {
            // contains uses Square.equals, so an item from a cached page that is already listed is
            // skipped instead of shown twice.
            for (Square square : (List<Square>) msg.obj)
            {
                if (!squares.contains(square))
                {
                    squares.add(square);
                }
            }
            adapter.notifyDataSetChanged();
            lv.onRefreshComplete();

            //缓存数据不足时，继续拉取最新数据
            if (msg.what < 5)
            {
                // msg.what is the number of cached squares, so a cache read that gave 3 squares (3
                // < 5) also asks the server for newer items.
                pullDownToRefresh();
            }
        }
    };
	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		// rootView survives later onCreateView calls, so setup and the first load happen only once
		// per fragment instance.
		if (rootView == null)
		{			
			rootView = inflater.inflate(R.layout.fragment_square, container, false);
			
			lv = (PullToRefreshListView) rootView.findViewById(R.id.listviewSquare);
			// squares is kept across view recreation so the adapter built below keeps the loaded
			// items.
			if (squares == null)
			{
				squares = new ArrayList<Square>();
			} 
			
			//读取缓存数据
            squareKeyList = (List<String>) CacheManager.readObject(getActivity(), SQUARE_KEY_LIST);
			// readObject yields null when no key list was ever saved, so the list starts empty.
			if (squareKeyList == null)
			{
				squareKeyList = new ArrayList<String>();
			}
			adapter = new SquareAdapter(squares, getActivity());
			lv.setAdapter(adapter);
			
			//加载默认数据
			loadData("", false);
            // BOTH enables pull-down from the start and pull-up from the end; the labels below
            // apply only to the pull-down gesture.
            lv.setMode(PullToRefreshBase.Mode.BOTH);
            lv.setReleaseLabel("放开即可推荐……", PullToRefreshBase.Mode.PULL_FROM_START);
            lv.setRefreshingLabel("正在推荐……", PullToRefreshBase.Mode.PULL_FROM_START);
            lv.setPullLabel("随机推荐了8首诗歌", PullToRefreshBase.Mode.PULL_FROM_START);
			//重新刷新数据
			lv.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener2<ListView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Only the query setup runs in doInBackground; the query's listener ends the
                    // refresh, so onPostExecute has nothing to do.
                    new AsyncTask<Void, Void, Void>(){
                        @Override
                        protected Void doInBackground(Void... params) {
                            pullDownToRefresh();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                        }
                    }.execute();

				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					//如果是上拉操作，则加载下一页的内容
                    new AsyncTask<Void, Void, Void>(){
                        @Override
                        protected Void doInBackground(Void... params) {
                            // Paging continues from the oldest loaded item.
                            if (squares.size() > 0)
                                loadData(squares.get(squares.size() - 1).getCreatedAt(), false);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            // With no squares no load was started, so nothing else ends the pull.
                            if (squares.size() == 0)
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
					// Adapter positions are one higher than indices in squares, so position 1 maps
					// to squares.get(0).
					Square square = squares.get(position - 1);
					if (square != null)
					{
						Intent intent = new Intent(getActivity(), DetailActivity.class);
						// Only tab types 1 and 2 open a detail screen; any other value leaves the
						// intent unused.
						switch (square.getTabType()) {
						case 1: //跳转到评论详情
							
							//需要先从本地数据库读取这首诗歌
							Poem poem = AppContext.getDbManager().getPoemById(square.getComment().getPoemId());
							intent.putExtra("id", poem.getId());
							intent.putExtra("isCollected", poem.getIsCollected());
							intent.putExtra("title", poem.getTitle());
							intent.putExtra("content", poem.getContent());
							intent.putExtra("description", poem.getDescription());
							intent.putExtra("tabType", 1);
							startActivity(intent);
							break;
						case 2: //说说
							Original original = square.getOriginal();
							intent.putExtra("objectId", original.getObjectId());
							intent.putExtra("content", original.getContent());
							intent.putExtra("localImagePath", original.getLocalImagePath());
							intent.putExtra("serverImagePath", original.getServerImagePath());
							intent.putExtra("createdAt", original.getCreatedAt());
							intent.putExtra("updatedAt", original.getUpdatedAt());
							intent.putExtra("userName", square.getUser().getUsername());
							intent.putExtra("tabType", 2);
							intent.putExtra("commentCount", original.getCommentCount());
                            intent.putExtra("userId", original.getUser().getObjectId());
							intent.putExtra("title", original.getTitle());
							startActivity(intent);
							break;
						}
					}
				}
				
			});
		}
		// A view can have only one parent, and adding one that still has a parent throws
		// IllegalStateException, so the reused rootView is detached first.
		ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null)
        {
        	parent.removeView(rootView);
        }
		return rootView;
	}
	/**
     * 下拉刷新，拉取比当前第一条更新的数据
     * @return void
     */
    private void pullDownToRefresh()
    {
        // The newest loaded item bounds the query; with nothing loaded, an empty time lets
        // loadData fetch the newest page with no lower bound.
        if (squares.size() > 0 )
        {
            loadData(squares.get(0).getCreatedAt(), true);
        }else
        {
            loadData("", true);
        }
    }
    /**
     * 加载数据
     * @param time 起始数据的创建时间
     * @param isGetLatestData true 拉取最新数据，false 上拉加载
     * @return void
     */
    private void loadData(final String time, final boolean isGetLatestData)
    {
    	BmobQuery<Square> query = new BmobQuery<Square>();
    	// include fetches the linked comment, user and original records with each Square, and the
    	// descending createdAt order puts the newest first.
    	query.include("comment,user,original");
    	query.order("-createdAt");
    	// The format matches the createdAt strings passed in; if parsing fails, the trace is
    	// printed and date stays null.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	Date date = null;
    	if (!StringUtils.isEmpty(time))
    	{
	    	try {
				date = sdf.parse(time);
			} catch (ParseException e) {
				e.printStackTrace();
			}
    	}
    	//拉取最新数据
        if (isGetLatestData)
        {
	    	if (!StringUtils.isEmpty(time))
	    	{
	    		// Strictly newer than the newest loaded item; createdAt has whole-second precision,
	    		// so that item is not fetched again while one made a second later still is.
		    	query.addWhereGreaterThan("createdAt", new BmobDate(date));
	    	} 
	    	// Without a time bound, this simply returns the newest 8 records.
	    	query.setLimit(PULL_TO_REFRESH_COUNT);
	    	query.findObjects(getActivity(), new FindListener<Square>() {

				@Override
				public void onSuccess(List<Square> list) {
                    if (list.size() > 0)
                    {
                        // The loop walks from the oldest to the newest and inserts each at index
                        // 0, so for a result [C, B, A] squares becomes [C, B, A, ...older].
                        // Walking backwards also means list.remove shifts only elements already
                        // visited.
                        for (int i = list.size() - 1; i >= 0; i--)
                        {
                            Square square = list.get(i);
                            switch (square.getTabType())
                            {
                                case 1:
                                    // A square whose linked record has an empty objectId is
                                    // removed from list, so it is neither shown nor cached.
                                    if (StringUtils.isEmpty(square.getComment().getObjectId()))
                                    {
                                        list.remove(square);
                                    }else
                                    {
                                        squares.add(0, list.get(i));
                                    }
                                    break;
                                case 2:
                                    if (StringUtils.isEmpty(square.getOriginal().getObjectId()))
                                    {
                                        list.remove(square);
                                    }else
                                    {
                                        squares.add(0, list.get(i));
                                    }
                                    break;
                            }
                        }

                        //将数据保存至缓存
                        if (list.size() > 0)
                        {
                            // The key combines the prefix with the createdAt of the newest kept
                            // element, e.g. "square_fragment_" + that time.
                            String key = getCacheKeyPrefix() + "_" + list.get(0).getCreatedAt();
                            new SaveCacheTask(getActivity(), (Serializable) list, key).execute();
                            if (!squareKeyList.contains(key))
                            {
                                // Placing the key at the front keeps the newest page at index 0,
                                // which getCacheKey returns for an empty time.
                                squareKeyList.add(0, key);
                            }
                            // The whole key list is saved again after every change so the next
                            // launch can find every saved page.
                            CacheManager.saveObject(getActivity(), (Serializable) squareKeyList, SQUARE_KEY_LIST);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    lv.onRefreshComplete();
				}

				@Override
				public void onError(int arg0, String arg1) {
					lv.onRefreshComplete();
				}
			});
        }else //上拉加载
        {
            // Only the pull-up path consults the cache; pull-down always queries the server.
            if (isReadCacheData(isGetLatestData, time))
    		{
    			//从缓存读取数据并展示
    			List<Square> caches = readCacheData(getCacheKey(time));
    			// This may run off the main thread, so mHandler adds the squares.
                mHandler.obtainMessage(caches.size(), caches).sendToTarget();
    		}else
            {
                if (!StringUtils.isEmpty(time))
                {
                    // The bound is strictly less than the oldest loaded item's time, so the
                    // request continues past it.
                    query.addWhereLessThan("createdAt", new BmobDate(date));
                }
                query.setLimit(PULL_TO_REFRESH_COUNT);
                query.findObjects(getActivity(), new FindListener<Square>() {

                    @Override
                    public void onSuccess(List<Square> list) {
                        if (list.size() > 0)
                        {
                            // Pull-up pages are appended unfiltered, unlike the tab-type filtering
                            // done on pull-down.
                            for (Square square : list)
                            {
                                squares.add(square);
                            }
                            //将数据保存至缓存
                            String key = getCacheKeyPrefix() + "_" + list.get(0).getCreatedAt();
                            new SaveCacheTask(getActivity(), (Serializable) list, key).execute();
                            if (!squareKeyList.contains(key))
                            {
                                // Older pages go to the end of the key list, keeping it ordered
                                // from newest to oldest.
                                squareKeyList.add(key);
                            }
                            CacheManager.saveObject(getActivity(), (Serializable) squareKeyList, SQUARE_KEY_LIST);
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

    /**
     * An empty time selects the newest cached key, or "" if none exists; otherwise the key is built
     * from time.
     */
    private String getCacheKey(String time) {
        return StringUtils.isEmpty(time) ? (squareKeyList.size() > 0 ? squareKeyList.get(0) : "") : new StringBuilder(getCacheKeyPrefix()).append("_").append(time).toString();
    }

    //自定义key
    protected String getCacheKeyPrefix() {
        return "square_fragment";
    }

    @Override
    public void OnReadCacheCompleted(ListEntity list) {

    }

    /**
     * Gathers whole pages whose key sorts below key, plus the first key when it is equal, walking
     * the list in order until at least 8 squares are collected; pages of 5 and 8 therefore return
     * 13. String order matches time order only while createdAt strings keep the fixed-width format
     * parsed in loadData. An empty key returns an empty list.
     */
    private List<Square> readCacheData(String key) {
       List<Square> result = new ArrayList<Square>();
       if (!StringUtils.isEmpty(key))
       {
           int squareCount = 0;
           for (int i = 0;i < squareKeyList.size(); i++)
           {
               String tempKey = squareKeyList.get(i);
               int compareResult = key.compareTo(tempKey);
               if (compareResult > 0 || ((compareResult == 0) && (i == 0)))
               {
                   Serializable seri = CacheManager.readObject(getActivity(), tempKey);
                   if (seri != null)
                   {
                       result.addAll((List<Square>)seri);
                       squareCount = result.size();
                       if (squareCount >= PULL_TO_REFRESH_COUNT)
                       {
                           return result;
                       }
                   }
               }
           }
       }
       return result;
    }

    /**
     * cancel(true) allows interrupting a running read, and clearing the field makes later calls do
     * nothing.
     */
    private void cancelReadCacheTask() {
        if (mCacheTask != null) {
            mCacheTask.cancel(true);
            mCacheTask = null;
        }
    }

    @Override
    public ListEntity<T> readList(Serializable seri) {
        // Implements ICacheTask by casting the deserialized object straight to ListEntity.
        return (ListEntity) seri;
    }

    /**
     * Returns true when offline regardless of cache state; online, it needs saved keys, more than
     * one loaded square, and an existing cache entry for the key that has not expired when time is
     * given.
     */
    protected boolean isReadCacheData(boolean refresh, String time)
    {
        boolean b = true;

        // For an empty time this is the newest saved key, or an empty string if no keys exist.
        String key = getCacheKey(time);
        //当没有网络时，默认使用缓存
			if (TDevice.hasInternet())
			{
                if (squareKeyList.size() == 0)
                {
                    b = false;
                }else
                {
                    // Exactly one loaded square blocks the cache; zero or two and more continue to
                    // the key checks.
                    if (squares.size() == 1)
                    {
                        b = false;
                    }else
                    {
               /* 		 检查缓存的key是否已经存在，若不存在，不允许读取缓存 */
                        if (StringUtils.isEmpty(time))
                        {
                            if (!CacheManager.isExistDataCache(getActivity(), key))
                            {
                                b = false;
                            }
                        }else {
                            // For a time T, the key "square_fragment_T" must name a saved page
                            // that isCacheDataFailure does not report as expired.
                            if (CacheManager.isExistDataCache(getActivity(), key))
                            {
                            /*      检查缓存的key是否失效  */
                                if (CacheManager.isCacheDataFailure(getActivity(), key))
                                {
                                    b = false;
                                }
                            }else
                            {
                                b = false;
                            }
                        }
                    }
                }
			}
        return b;
    }
    private void randomLoadData()
    {
    }
    /**
     * Reads one cache entry, keyed by params[0], on a background thread and holds the Context
     * weakly so the task does not keep it alive. Its own readList shadows the fragment's and
     * returns null, so doInBackground yields null whether or not an entry exists.
     */
    private class CacheTask<T extends Entity> extends AsyncTask<String, Void, ListEntity<T>> {
        private final WeakReference<Context> mContext;
 
        public CacheTask(Context context) {
            mContext = new WeakReference<Context>(context);
        }
 
        @Override
        protected ListEntity<T> doInBackground(String... params) {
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
 
}
