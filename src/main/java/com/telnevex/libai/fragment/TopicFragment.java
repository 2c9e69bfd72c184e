/*
 * Shows a pull-to-refresh list of Topic records loaded from Bmob in pages of eight, newest update
 * first, and saves each fetched page to the local cache. onCreateView builds the view once,
 * restores the saved page keys into topicKeyList and starts the first loadData call. Pull-down
 * goes through pullDownToRefresh for topics newer than the first one shown, and pull-up asks for
 * those older than the last. loadData either queries the server or, when isReadCacheData allows,
 * reads saved pages through readCacheData and hands them to mHandler. The topics list backs the
 * adapter and is changed by the query callbacks, the handler and the delete receiver.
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
import com.telnevex.libai.adapter.TopicAdapter;
import com.telnevex.libai.bean.Entity;
import com.telnevex.libai.bean.ListEntity;
import com.telnevex.libai.bean.Topic;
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
 * T only types the ICacheTask methods and mCacheTask; the displayed list is always typed as Topic.
 */
public class TopicFragment<T extends Entity> extends Fragment implements ICacheTask {

    /**
     * Row limit of every server query here, and the count at which readCacheData stops gathering
     * saved pages.
     */
    private static final int PULL_TO_REFRESH_COUNT = 8;
    private View rootView;
    private PullToRefreshListView lv;
    private ArrayList<Topic> topics;
    private TopicAdapter adapter;
    private int currentPageIndex = 0;
    /**
     * Keys of the saved pages, each the prefix plus the update time of that page's newest topic,
     * kept newest first: pull-down pages are inserted at the front and older pages are appended.
     * It is written back to storage under TOPIC_KEY_LIST after each change.
     */
    private List<String> topicKeyList;
    private AsyncTask<String, Void, ListEntity<T>> mCacheTask;
    public final String TOPIC_KEY_LIST = "TOPIC_KEY_LIST";
    /**
     * Drops a topic deleted elsewhere, matched by objectId, then asks the server for newer topics.
     * The break right after remove is required, because continuing the for-each over a modified
     * ArrayList would throw ConcurrentModificationException.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equals("com.telnevex.libai.action.delete_topic_item")) {
                String articleId = intent.getStringExtra("articleId");
                for (Topic topic : topics) {
                    if (topic.getObjectId().equals(articleId)) {
                        topics.remove(topic);
                        pullDownToRefresh();
                        break;
                    }
                }
            }
        }
    };

    boolean refresh = false;
    /**
     * msg.what carries how many topics the cache read returned and msg.obj those topics, added
     * here on the main thread that the adapter reads on; four or fewer triggers a server fetch
     * for newer items.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            for (Topic topic : (List<Topic>) msg.obj) {
                if (!topics.contains(topic))
                    topics.add(topic);
            }
            adapter.notifyDataSetChanged();
            lv.onRefreshComplete();
            // few topics came from the cache, so fetch the latest ones as well
            if (msg.what <= 4) {
                pullDownToRefresh();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view and all setup below are made once per fragment instance and later calls reuse
        // rootView, so the receiver is registered and the first load started only once.
        if (rootView == null) {
            rootView = inflater.inflate(
                    R.layout.fragment_yuan_chuang, container, false);
            lv = (PullToRefreshListView) rootView.findViewById(R.id.listviewYuanChuang);
            if (topics == null)
                topics = new ArrayList<Topic>();
            // Restores the keys written in earlier sessions; the read gives null when nothing has
            // been saved yet.
            topicKeyList = (List<String>) CacheManager.readObject(getActivity(), TOPIC_KEY_LIST);
            if (topicKeyList == null)
                topicKeyList = new ArrayList<String>();
            // Shares this same list object in AppContext's map under 3, the tab number this
            // fragment passes to DetailActivity.
            AppContext.getCacheKeyListMap().put(3, topicKeyList);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.telnevex.libai.action.delete_topic_item");
            // Registered on the activity and removed again in onDestroy.
            getActivity().registerReceiver(mReceiver, intentFilter);

            adapter = new TopicAdapter(topics, getActivity());
            lv.setAdapter(adapter);
            // First load: an empty time with isGetLatestData false reads the cache when
            // isReadCacheData allows, and otherwise runs a server query for the newest eight with
            // no time filter.
            loadData("", false);
            lv.setMode(PullToRefreshBase.Mode.BOTH);
            lv.setReleaseLabel("放开即可推荐……", PullToRefreshBase.Mode.PULL_FROM_START);
            lv.setRefreshingLabel("正在推荐……", PullToRefreshBase.Mode.PULL_FROM_START);
            lv.setPullLabel("随机推荐了8首诗歌", PullToRefreshBase.Mode.PULL_FROM_START);
            lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // pullDownToRefresh always passes isGetLatestData true, so a pull from the top
                    // always queries the server and never reads the cache.
                    new AsyncTask<Void, Void, Void>() {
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
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // Uses the oldest shown topic's update time as the bound. The result
                            // may come from the cache, in which case mHandler appends it.
                            if (topics.size() > 0) {
                                loadData(topics.get(topics.size() - 1).getUpdatedAt(), false);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            // With no topics no load was started, so nothing else ends the pull.
                            if (topics.size() == 0)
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
                    // position counts the list's header row, so topics is indexed one lower.
                    Topic topic = topics.get(position - 1);
                    if (topic != null) {
                        Intent intent = new Intent(getActivity(), DetailActivity.class);
                        intent.putExtra("objectId", topic.getObjectId());
                        intent.putExtra("content", topic.getContent());
                        intent.putExtra("localImagePath", topic.getLocalImagePath());
                        intent.putExtra("serverImagePath", topic.getServerImagePath());
                        intent.putExtra("createdAt", topic.getCreatedAt());
                        intent.putExtra("updatedAt", topic.getUpdatedAt());
                        intent.putExtra("userName", topic.getUser().getUsername());
                        intent.putExtra("userId", topic.getUser().getObjectId());
                        // 3 identifies a topic, the same value UserFavoriteFragment uses for its
                        // topic tab.
                        intent.putExtra("tabType", 3);
                        intent.putExtra("commentCount", topic.getCommentCount());
                        intent.putExtra("title", topic.getTitle());
                        startActivity(intent);
                    }
                }
            });
        }
        // A reused rootView may still be attached to the previous container, and adding a view
        // that already has a parent throws IllegalStateException, so it is detached first.
        ViewGroup p = (ViewGroup) rootView.getParent();
        if (p != null) {
            p.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private void randomLoadData() {
    }

    /**
     * With two or more topics, asks for those updated after the first (newest) one. With zero or
     * one, asks for the newest eight with no bound; for example, a single shown topic leads to
     * loadData("", true).
     */
    private void pullDownToRefresh() {
        if (topics.size() > 1) {
            loadData(topics.get(0).getUpdatedAt(), true);
        } else {
            loadData("", true);
        }
    }

    /**
     * time is an update time in the yyyy-MM-dd HH:mm:ss form parsed below, or empty for no bound.
     * A true flag fetches newer topics and prepends them; false reads saved pages or fetches older
     * topics and appends them. A parse failure is printed and leaves date null.
     */
    private void loadData(String time, final boolean isGetLatestData) {
        BmobQuery<Topic> query = new BmobQuery<Topic>();
        // Returns the comment and user objects along with each topic; the item click reads
        // topic.getUser().
        query.include("comment,user");
        // Newest first: the prepend loop, the page keys and readCacheData all rely on the first
        // item being the newest.
        query.order("-updatedAt");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        if (!StringUtils.isEmpty(time)) {
            try {
                date = sdf.parse(time);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if (isGetLatestData) {
            if (!StringUtils.isEmpty(time)) {
                // Strictly newer at second precision, so the current newest item is not returned
                // again while one updated a second later still is.
                query.addWhereGreaterThan("updatedAt", new BmobDate(date));
            }
            query.setLimit(PULL_TO_REFRESH_COUNT);
            query.findObjects(getActivity(), new FindListener<Topic>() {
                @Override
                public void onSuccess(List<Topic> list) {
                    if (list.size() > 0) {
                        // Walks the result from oldest to newest and inserts each at index 0, so
                        // the newest ends up first. Example: result [C, B, A] with C newest and
                        // topics [X] gives [A, X], then [B, A, X], then [C, B, A, X].
                        for (int i = list.size() - 1; i >= 0; i--) {
                            Topic topic = list.get(i);
                            for (Topic topic1 : topics) {
                                // A fetched topic that is already shown was updated since it was
                                // loaded. Its old entry is removed, and every saved page and key
                                // is dropped, since saved pages may hold its earlier copy. The
                                // break after remove keeps the for-each from continuing over the
                                // modified list.
                                if (topic1.getObjectId().equals(topic.getObjectId())) {
                                    topics.remove(topic1);
                                    for (String key : topicKeyList) {
                                        CacheManager.deleteCacheData(getActivity(), key);
                                    }
                                    topicKeyList.clear();
                                    break;
                                }
                            }
                            topics.add(0, topic);
                        }
                        if (list.size() > 0) {
                            // Keys this page on its newest topic's update time and puts the key
                            // first, keeping topicKeyList newest first. The key list is then saved
                            // so a later session can find the page.
                            String key = getCacheKeyPrefix() + "_" + list.get(0).getUpdatedAt();
                            new SaveCacheTask(getActivity(), (Serializable) list, key).execute();
                            if (!topicKeyList.contains(key)) topicKeyList.add(0, key);
                            CacheManager.saveObject(getActivity(), (Serializable) topicKeyList, TOPIC_KEY_LIST);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    lv.onRefreshComplete();
                }

                @Override
                public void onError(int i, String s) {
                    lv.onRefreshComplete();
                }
            });
        } else if (isReadCacheData(isGetLatestData, time)) {
            // Reached only for non-latest loads, from the first load or a pull-up.
            List<Topic> caches = readCacheData(getCacheKey(time));
            // This may run off the main thread, so mHandler adds the topics.
            mHandler.obtainMessage(caches.size(), caches).sendToTarget();
        } else {
            if (!StringUtils.isEmpty(time)) {
                // Strictly older than the last shown topic, so that topic is not returned again.
                query.addWhereLessThan("updatedAt", new BmobDate(date));
            }
            query.setLimit(PULL_TO_REFRESH_COUNT);
            query.findObjects(getActivity(), new FindListener<Topic>() {
                @Override
                public void onSuccess(List<Topic> list) {
                    if (list.size() > 0) {
                        for (Topic topic : list) {
                            topics.add(topic);
                        }
                        // Keyed on the first item's update time, as the other pages and lookups are.
                        String key = getCacheKeyPrefix() + "_" + list.get(0).getUpdatedAt();
                        new SaveCacheTask(getActivity(), (Serializable) list, key).execute();
                        // Appended, since this page comes after the topics already shown.
                        if (!topicKeyList.contains(key)) topicKeyList.add(key);
                        CacheManager.saveObject(getActivity(), (Serializable) topicKeyList, TOPIC_KEY_LIST);
                        mCurrentPage++;
                    }
                    adapter.notifyDataSetChanged();
                    lv.onRefreshComplete();
                }

                @Override
                public void onError(int i, String s) {
                    lv.onRefreshComplete();
                }
            });
        }

    }

    private String getCacheKey(String time) {
        // An empty time maps to the newest saved key (first in topicKeyList), or to an empty key
        // when none is saved. Any other time maps to getCacheKeyPrefix() plus "_" plus that time,
        // the same form used when saving pages.
        return StringUtils.isEmpty(time) ? topicKeyList.size() > 0 ? topicKeyList.get(0) : "" : new StringBuilder(getCacheKeyPrefix()).append("_").append(time).toString();
    }

    protected String getCacheKeyPrefix() {
        // Every saved page key starts with this prefix.
        return "topic_fragment";
    }

    /**
     * 读取缓存的数据 以时间为key
     *
     * @param cacheKey from top to bottom
     */
    private List<Topic> readCacheData(String cacheKey) {
        List<Topic> result = new ArrayList<Topic>();
        // An empty key, as when no page is saved, yields an empty list; mHandler then sees zero
        // and fetches from the server.
        if (!StringUtils.isEmpty(cacheKey)) {
            int squareCount = 0;
            for (int i = 0; i < topicKeyList.size(); i++) {
                String tempKey = topicKeyList.get(i);
                // Keys share the prefix and their times are in yyyy-MM-dd HH:mm:ss form, so string
                // order is time order, and a positive result means the saved page is older than
                // the requested one. Example: with keys [k3, k2, k1] newest first, an empty time
                // requests k3, which is read because it is first, followed by k2 and k1 until
                // eight topics are held. A request equal to k2 skips k3 and k2 and reads k1.
                int compareResult = cacheKey.compareTo(tempKey);
                // Reads every page whose key sorts below the requested one, plus the requested key
                // when it is first. It stops once at least 8 topics are gathered.
                if (compareResult > 0 || (compareResult == 0 && i == 0)) {
                    Serializable seri = CacheManager.readObject(getActivity(), tempKey);
                    // A key whose saved object is gone is skipped. Whole pages are added, so the
                    // result can exceed eight.
                    if (seri != null) {
                        result.addAll((List<Topic>) seri);
                        squareCount = result.size();
                        if (squareCount >= PULL_TO_REFRESH_COUNT)
                            break;
                        else
                            continue;
                    }
                }
            }
        }
        return result;
    }

    /**
     * cancel(true) may interrupt the running read, and clearing the field makes repeated calls do
     * nothing.
     */
    private void cancelReadCacheTask() {
        if (mCacheTask != null) {
            mCacheTask.cancel(true);
            mCacheTask = null;
        }
    }

    /**
     * 判断当前一页是否有缓存
     */
    protected boolean isReadCacheData(boolean refresh, String time) {
        // Offline, the cache is always used. Online, it is skipped when no page key is saved or
        // exactly one topic is shown. Otherwise, an empty time needs only the newest page to
        // exist, and any other time also needs CacheManager.isCacheDataFailure to report false for
        // that key.
        String key = getCacheKey(time);
        boolean isReadCache = true;
        if (TDevice.hasInternet()) {
            if (topicKeyList.size() == 0) {
                isReadCache = false;
            } else if (topics.size() == 1) {
                isReadCache = false;
            } else if (StringUtils.isEmpty(time)) {
                isReadCache = CacheManager.isExistDataCache(getActivity(), key) ? true : false;
            } else {
                isReadCache = (CacheManager.isExistDataCache(getActivity(), key) && !CacheManager
                        .isCacheDataFailure(getActivity(), key)) ? true : false;
            }
        }
        return isReadCache;
    }

    @Override
    public void OnReadCacheCompleted(ListEntity list) {

    }

    @Override
    public ListEntity<T> readList(Serializable seri) {
        return (ListEntity<T>) seri;
    }

    /**
     * Reads one saved object by key off the main thread. The context is held weakly so a pending
     * read does not keep the activity alive; this class's T is its own and hides the fragment's.
     */
    private class CacheTask<T extends Entity> extends
            AsyncTask<String, Void, ListEntity<T>> {
        private final WeakReference<Context> mContext;

        public CacheTask(Context context) {
            mContext = new WeakReference<Context>(context);
        }

        @Override
        protected ListEntity<T> doInBackground(String... params) {
            Serializable seri = CacheManager.readObject(mContext.get(),
                    params[0]);
            if (seri == null) {
                return null;
            } else {
                return readList(seri);
            }
        }

        @Override
        protected void onPostExecute(ListEntity<T> list) {
            super.onPostExecute(list);

        }

        protected ListEntity<T> readList(Serializable seri) {
            return null;
        }

    }

    /**
     * Counts pages of older topics fetched from the server, incremented after each non-empty one.
     */
    protected int mCurrentPage = 0;
}
