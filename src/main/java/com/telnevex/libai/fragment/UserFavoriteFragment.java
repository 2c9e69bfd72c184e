/*
 * Lists the logged-in user's collected items, original works on tab 2 and topics on tab 3, taking
 * the tab from the BUNDLE_KEY_CATALOG argument. loadOriginalData and loadTopicData query Bmob
 * Collection records for that user, eight at a time with the newest collectedTime first, wrap each
 * in a Favorite and keep it in favorites. refreshList hands that list to BaseListFragment through
 * executeOnLoadDataSuccess and then ends loading, while isLoadAllData tells the base class that no
 * older page remains. The first load and pull-down ask for records collected after a given time;
 * pull-up asks for those collected before the last one shown.
 */
package com.telnevex.libai.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.telnevex.libai.AppContext;
import com.telnevex.libai.R;
import com.telnevex.libai.activity.DetailActivity;
import com.telnevex.libai.adapter.UserFavoriteAdapter;
import com.telnevex.libai.base.BaseListFragment;
import com.telnevex.libai.bean.Collection;
import com.telnevex.libai.bean.Favorite;
import com.telnevex.libai.bean.FavoriteList;
import com.telnevex.libai.bean.Original;
import com.telnevex.libai.bean.Topic;
import com.telnevex.libai.util.XmlUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserFavoriteFragment extends BaseListFragment<Favorite> {

    protected static final String TAG = UserFavoriteFragment.class.getSimpleName();
    private static final String CACHE_KEY_PREFIX = "userfavorite_";

    /**
     * Set once a query shows nothing more to load; nothing in this class sets it back to false.
     */
    private boolean isLoadAllData;
    /**
     * -1 until onViewCreated reads the argument; only 2 and 3 start a load or open an item.
     */
    private int tabType = -1;
    /**
     * Newest collection first. A Favorite's isCollected holds the record's collectedTime, which is
     * the bound passed to later queries.
     */
    private List<Favorite> favorites = new ArrayList<Favorite>();

    @Override
    protected UserFavoriteAdapter getListAdapter() {
        return new UserFavoriteAdapter();
    }

    @Override
    protected void pullDownToRefresh() {
        // Pull-down asks for records collected after the first favorite's time, with isPullUp
        // false. With zero or one favorite it only ends the load. Any tab other than 3 takes the
        // original-works query.
        if (favorites.size() > 1 && tabType == 3)
            loadTopicData(favorites.get(0).getIsCollected(), false);
        else if (favorites.size() > 1)
            loadOriginalData(favorites.get(0).getIsCollected(), false);
        else executeOnLoadFinish();
    }

    @Override
    protected void pullUpToRefresh() {
        // Pages backward from the oldest shown collectedTime. With no favorite it just ends the
        // load.
        if (favorites.size() > 0 && tabType == 3)
            loadTopicData(favorites.get(favorites.size() - 1).getIsCollected(), true);
        else if (favorites.size() > 0)
            loadOriginalData(favorites.get(favorites.size() - 1).getIsCollected(), true);
        else executeOnLoadFinish();
    }

    @Override
    protected boolean isLoadAllData() {
        return isLoadAllData;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tab chosen by the caller; values other than 2 and 3 start no load.
        tabType = getArguments().getInt("BUNDLE_KEY_CATALOG");
        switch (tabType) {
            case 2:
                // A lower bound of 1 takes the newest eight records collected after that time.
                loadOriginalData(1, false);
                break;
            case 3:
                loadTopicData(1, false);
                break;
        }
    }

    @Override
    protected String getCacheKeyPrefix() {
        // Appends the base class's mCatalog to the prefix.
        return CACHE_KEY_PREFIX + mCatalog;
    }

    @Override
    protected FavoriteList parseList(InputStream is) throws Exception {
        FavoriteList list = XmlUtils.toBean(FavoriteList.class, is);
        return list;
    }

    @Override
    protected FavoriteList readList(Serializable seri) {
        return (FavoriteList) seri;
    }

    @Override
    protected void sendRequestData() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Nothing happens when the adapter has no item at this position.
        Favorite favorite = mAdapter.getItem(position);
        if (null == favorite) return;

        switch (tabType) {
            case 2:
                // Sends the collectedTime as isCollected along with tabType 2 and the original's
                // fields.
                Original original = favorite.getOriginal();
                if (original != null) {
                    Intent intent = new Intent(getActivity(), DetailActivity.class);
                    intent.putExtra("objectId", original.getObjectId());
                    intent.putExtra("content", original.getContent());
                    intent.putExtra("localImagePath", original.getLocalImagePath());
                    intent.putExtra("serverImagePath", original.getServerImagePath());
                    intent.putExtra("createdAt", original.getCreatedAt());
                    intent.putExtra("userName", original.getUser().getUsername());
                    intent.putExtra("isCollected", favorite.getIsCollected());
                    intent.putExtra("tabType", 2);
                    intent.putExtra("title", original.getTitle());
                    intent.putExtra("userId", original.getUser().getObjectId());
                    startActivity(intent);
                }
                break;
            case 3:
                Topic topic = favorite.getTopic();
                if (topic != null) {
                    Intent intent = new Intent(getActivity(), DetailActivity.class);
                    intent.putExtra("objectId", topic.getObjectId());
                    intent.putExtra("content", topic.getContent());
                    intent.putExtra("localImagePath", topic.getLocalImagePath());
                    intent.putExtra("serverImagePath", topic.getServerImagePath());
                    intent.putExtra("createdAt", topic.getCreatedAt());
                    intent.putExtra("userName", topic.getUser().getUsername());
                    intent.putExtra("isCollected", favorite.getIsCollected());
                    intent.putExtra("tabType", 3);
                    // The title comes from the Favorite, which loadTopicData copied from the
                    // topic.
                    intent.putExtra("title", favorite.getTitle());
                    intent.putExtra("userId", topic.getUser().getObjectId());
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * time is a collectedTime bound. isPullUp true fetches records collected before it and appends
     * them; false fetches those collected after it and inserts them at the top. Every success and
     * error callback ends by calling executeOnLoadFinish, either directly or through refreshList.
     */
    private void loadOriginalData(int time, final boolean isPullUp) {
        BmobQuery<Collection> query = new BmobQuery<Collection>();
        query.setLimit(8);
        query.addWhereEqualTo("tabType", 2);
        query.addWhereEqualTo("userId", AppContext.getInstance().getLoginUser().getObjectId());
        query.order("-collectedTime");
        // Returns each collection's original object with it, so getOriginal() is filled.
        query.include("original");
        query.setLimit(8);
        if (isPullUp) {
            // Strictly before the oldest shown time, so that favorite is not fetched again.
            query.addWhereLessThan("collectedTime", time);
            query.findObjects(getActivity(), new FindListener<Collection>() {
                @Override
                public void onSuccess(List<Collection> list) {
                    int size = list.size();
                    if (size > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            Original original = list.get(i).getOriginal();
                            Favorite favorite = new Favorite();
                            favorite.setTitle(original.getTitle());
                            favorite.setContent(original.getSummaryContent());
                            favorite.setIsCollected(list.get(i).getCollectedTime());
                            favorite.setOriginal(original);
                            favorites.add(favorite);
                        }
                    } else {
                        // An empty older page means everything is loaded.
                        isLoadAllData = true;
                    }
                    refreshList();
                }

                @Override
                public void onError(int i, String s) {
                    executeOnLoadFinish();
                    AppContext.showToastShort(R.string.tip_network_error);
                }
            });
        } else {
            // Strictly after the given time: 1 on the first load, or the newest shown time on
            // pull-down.
            query.addWhereGreaterThan("collectedTime", time);
            query.findObjects(getActivity(), new FindListener<Collection>() {
                @Override
                public void onSuccess(List<Collection> list) {
                    // With no newer records the list is left unchanged and only the load ends.
                    if (list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            Original original = list.get(i).getOriginal();
                            // Sets the login user on each original, since the item click reads
                            // getUser() from it.
                            original.setUser(AppContext.getInstance().getLoginUser());
                            Favorite favorite = new Favorite();
                            favorite.setTitle(original.getTitle());
                            favorite.setContent(original.getSummaryContent());
                            favorite.setIsCollected(list.get(i).getCollectedTime());
                            favorite.setOriginal(original);
                            // Inserting at index i keeps the result's newest-first order above the
                            // existing items. Example: result [C, B] and favorites [A] give [C,
                            // A], then [C, B, A].
                            favorites.add(i, favorite);
                        }
                        AppContext.saveOrignalCollectionToCache();
                        // A list smaller than a page means nothing remains.
                        if (favorites.size() < 8) isLoadAllData = true;
                        refreshList();
                    } else executeOnLoadFinish();
                }

                @Override
                public void onError(int i, String s) {
                    executeOnLoadFinish();
                    AppContext.showToastShort(R.string.tip_network_error);
                }
            });
        }
    }

    /**
     * Same flow as loadOriginalData, but for topic collections (tabType 3), with the topic
     * included instead of the original.
     */
    private void loadTopicData(int time, final boolean isPullUp) {
        BmobQuery<Collection> query = new BmobQuery<Collection>();
        query.setLimit(8);
        query.addWhereEqualTo("tabType", 3);
        query.addWhereEqualTo("userId", AppContext.getInstance().getLoginUser().getObjectId());
        query.order("-collectedTime");
        query.include("topic");
        query.setLimit(8);
        if (isPullUp) {
            query.addWhereLessThan("collectedTime", time);
            query.findObjects(getActivity(), new FindListener<Collection>() {
                @Override
                public void onSuccess(List<Collection> list) {
                    int size = list.size();
                    if (size > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            Topic topic = list.get(i).getTopic();
                            Favorite favorite = new Favorite();
                            favorite.setTitle(topic.getTitle());
                            favorite.setContent(topic.getSummaryContent());
                            favorite.setIsCollected(list.get(i).getCollectedTime());
                            favorite.setTopic(topic);
                            favorites.add(favorite);
                        }
                    } else {
                        isLoadAllData = true;
                    }
                    refreshList();
                }

                @Override
                public void onError(int i, String s) {
                    executeOnLoadFinish();
                    AppContext.showToastShort(R.string.tip_network_error);
                }
            });
        } else {
            query.addWhereGreaterThan("collectedTime", time);
            query.findObjects(getActivity(), new FindListener<Collection>() {
                @Override
                public void onSuccess(List<Collection> list) {
                    if (list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            Topic topic = list.get(i).getTopic();
                            topic.setUser(AppContext.getInstance().getLoginUser());
                            Favorite favorite = new Favorite();
                            favorite.setTitle(topic.getTitle());
                            favorite.setContent(topic.getSummaryContent());
                            favorite.setIsCollected(list.get(i).getCollectedTime());
                            favorite.setTopic(topic);
                            favorites.add(i, favorite);
                        }
                        AppContext.saveTopicCollectionToCache();
                        // Fewer than eight favorites in total after a pull-down or first load
                        // marks the list complete. Example: a first load of 5 sets the flag, and
                        // one of 8 does not.
                        if (favorites.size() < 8) isLoadAllData = true;
                        refreshList();
                    } else executeOnLoadFinish();
                }

                @Override
                public void onError(int i, String s) {
                    executeOnLoadFinish();
                    AppContext.showToastShort(R.string.tip_network_error);
                }
            });
        }
    }

    private void refreshList() {
        // Passes the whole favorites list to the base class, then ends the loading state.
        executeOnLoadDataSuccess(favorites);
        executeOnLoadFinish();
    }
}
