/*
 * Shows the replies that other users left to the logged-in user's comments, each Bmob Comment
 * turned into an Active carrying the local poem title, the quoted text, the author and the
 * creation time. The private loaders share two newest-first lists: actives, handed to
 * executeOnLoadDataSuccess for display, and cacheActives, trimmed to 100 and saved with
 * CacheManager. Newer replies are queried after a given time and put at the front; for older ones
 * the cache is read first, and the server is asked for the next 8 only when fewer than 8 older
 * cached entries exist. Tapping an item prepares the emoji keyboard for a reply, and a long press
 * offers copying or opening the poem. A logout broadcast turns the error layout into a login
 * prompt, and the next onResume restarts paging.
 */
package com.telnevex.libai.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import butterknife.InjectView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.listener.FindListener;

import com.telnevex.libai.AppContext;
import com.telnevex.libai.MainActivity;
import com.telnevex.libai.R;
import com.telnevex.libai.activity.DetailActivity;
import com.telnevex.libai.adapter.ActiveAdapter;
import com.telnevex.libai.base.BaseListFragment;
import com.telnevex.libai.bean.Active;
import com.telnevex.libai.bean.ActiveList;
import com.telnevex.libai.bean.Comment;
import com.telnevex.libai.cache.CacheManager;
import com.telnevex.libai.emoji.KJEmojiFragment;
import com.telnevex.libai.mode.Poem;
import com.telnevex.libai.service.NoticeUtils;
import com.telnevex.libai.ui.SimpleBackActivity;
import com.telnevex.libai.util.DialogHelp;
import com.telnevex.libai.util.HTMLUtil;
import com.telnevex.libai.util.StringUtils;
import com.telnevex.libai.util.TDevice;
import com.telnevex.libai.util.UIHelper;
import com.telnevex.libai.util.XmlUtils;
import com.telnevex.libai.widget.EmptyLayout;

import java.io.InputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReferenceMeFragment extends BaseListFragment<Active> implements AdapterView.OnItemLongClickListener {

    protected static final String TAG = ActiveFragment.class.getSimpleName();
    private static final String CACHE_KEY_PREFIX = "active_list";
    private static final String ACTIVE_CACHE = "active_cache";
    private boolean mIsWatingLogin;//是否处于等待登录的状态
    /**
     * Only the value 3 makes initView place the emoji fragment into the emoji container.
     */
    private int argument;
    /**
     * Replies the list displays, newest first: newer ones are inserted at the front, older pages
     * appended at the end.
     */
    private List<Active> actives = new ArrayList<>();
    /**
     * Newest-first copy of replies that saveCacheActives trims to 100 and writes under
     * ACTIVE_CACHE; loadCache reads older entries from it for pull-up.
     */
    private List<Active> cacheActives;
    /**
     * Set once a pull-up server query returns no rows; reported to the base class through
     * isLoadAllData().
     */
    private boolean isLoadAllData = false;

    /**
     * Filled by ReferenceMeFragment$$ViewInjector from R.id.emoji_keyboard_base_list and set back
     * to null by its reset.
     */
    @InjectView(R.id.emoji_keyboard_base_list)
    FrameLayout emojiFrameLayout;

    /**
     * Taken from the host activity in onCreate; the click handler uses its edit text and keyboard.
     */
    private KJEmojiFragment emojiFragment;

    /**
     * Registered in onCreate and unregistered in onDestroy for the LOGOUT action; it changes
     * nothing while the error layout does not exist.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mErrorLayout != null) {
                mIsWatingLogin = true;
                mErrorLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
                mErrorLayout.setErrorMessage(getString(R.string.unlogin_tip));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("com.telnevex.libai.action.LOGOUT");
        getActivity().registerReceiver(mReceiver, filter);
        // The cast requires the host to be a SimpleBackActivity; any other host throws
        // ClassCastException here.
        emojiFragment = ((SimpleBackActivity) getActivity()).getEmojiFragment();
    }

    @Override
    protected boolean isLoadAllData() {
        return isLoadAllData;
    }

    @Override
    protected void pullDownToRefresh() {

    }

    @Override
    protected void pullUpToRefresh() {

    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // After a logout notice, paging restarts at page 0 in refresh state; the values are set
        // before super.onResume so they are already in place when the base resume code runs.
        if (mIsWatingLogin) {
            mIsWatingLogin = false;
            mCurrentPage = 0;
            mState = STATE_REFRESH;
        }
        super.onResume();
    }

    @Override
    protected ActiveAdapter getListAdapter() {
        return new ActiveAdapter();
    }

    @Override
    protected String getCacheKeyPrefix() {
        // Prefix, catalog and login uid are joined without separators, e.g. catalog 1 and uid 42
        // give active_list142, so each user and catalog gets its own key.
        return new StringBuffer(CACHE_KEY_PREFIX
                + mCatalog).append(
                AppContext.getInstance().getLoginUid()).toString();
    }

    @Override
    protected ActiveList parseList(InputStream is) {
        return XmlUtils.toBean(ActiveList.class, is);
    }

    @Override
    protected ActiveList readList(Serializable seri) {
        // The cached object must be an ActiveList; anything else fails the cast with
        // ClassCastException.
        return (ActiveList) seri;
    }

    @Override
    public void initView(View view) {
        // The options menu is requested before super.initView, and only for catalog 1.
        if (mCatalog == 1) {
            setHasOptionsMenu(true);
        }
        super.initView(view);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnItemClickListener(this);

        // Tapping the error layout shows the loading state for a logged-in user and opens the
        // login screen otherwise.
        mErrorLayout.setOnLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppContext.getInstance().isLogin()) {
                    mErrorLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
                } else {
                    UIHelper.showLoginActivity(getActivity());
                }
            }
        });

        if (AppContext.getInstance().isLogin()) {
            UIHelper.sendBroadcastForNotice(getActivity());
        }

        // Shows whatever actives already holds at setup, which is empty unless entries were added
        // before this call.
        executeOnLoadDataSuccess(actives);

        if (argument == 3){
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.emoji_keyboard_base_list, emojiFragment, getString(R.string.comment_tag)).commit();
        }

    }

    @Override
    protected void refresh(boolean isScrollEnd) {

    }


    @Override
    protected void onRefreshNetworkSuccess() {
        if (AppContext.getInstance().isLogin()) {
            // The notice cleared depends on the notice pager: page 0 clears 1, page 1 or a
            // positive sShowCount[1] clears 3, anything else clears 1; the broadcast follows in
            // every logged-in case.
            if(NoticeViewPagerFragment.sCurrentPage == 0)
                NoticeUtils.clearNotice(1);
            else if(1 == NoticeViewPagerFragment.sCurrentPage || NoticeViewPagerFragment.sShowCount[1] > 0){
                NoticeUtils.clearNotice(3);
            }else {
                NoticeUtils.clearNotice(1);
            }
            UIHelper.sendBroadcastForNotice(getActivity());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position,
                            long id) {
        Active active = mAdapter.getItem(position);
        if (active != null) {
            UIHelper.showActiveRedirect(view.getContext(), active);
            // The tapped Active is stored as the edit text's tag and named in the hint, so the
            // keyboard opens as a reply to that item's author.
            emojiFragment.getEditText().setTag(active);
            emojiFragment.getEditText().setHint("回复：" + active.getAuthor());
            emojiFragment.showSoftKeyboard();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view,
                                   int position, long id) {
        final Active active = mAdapter.getItem(position);
        if (active != null) {
            // 选择操作
            String[] items = new String[]{
                    getResources().getString(R.string.copy),
                    getResources().getString(R.string.show_comment)};
            // The choice index follows the items array: 0 copies the message, 1 opens the poem.
            DialogHelp.getSelectDialog(getActivity(), items,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            if (i == 0) {// 复制文本
                                // HTML tags are stripped from the message before it is copied.
                                TDevice.copyTextToBoard(HTMLUtil.delHTMLTag(active.getMessage()));
                            } else if (i == 1) {// 查看评论
                                Intent intent = new Intent(getActivity(), DetailActivity.class);
                                // An Active's id holds the poem id, as loadData sets it from
                                // comment.getPoemId(), so the poem is read from the local
                                // database; if none is found the choice does nothing.
                                Poem poem = AppContext.getDbManager().getPoemById(active.getId());
                                if (poem == null)
                                    return;
                                intent.putExtra("id", poem.getId());
                                intent.putExtra("isCollected", poem.getIsCollected());
                                intent.putExtra("title", poem.getTitle());
                                intent.putExtra("content", poem.getContent());
                                intent.putExtra("description", poem.getDescription());
                                intent.putExtra("detailType", 1);
                                intent.putExtra("tabType", 1);
                                getActivity().startActivity(intent);
                            }
                        }
                    }).show();
            // Returning true marks the long press as handled; false is returned only when the
            // adapter has no item at that position.
            return true;
        }
        return false;

    }

    private void saveCacheActives() {
        //cacheActives长度超过100，就缩短
        for (int len = cacheActives.size(); len > 100; len = cacheActives.size()) {
            cacheActives.remove(len - 1);
        }
        CacheManager.saveObject(getActivity(), (Serializable) cacheActives, ACTIVE_CACHE);
    }

    /**
     * time is a pubDate in yyyy-MM-dd HH:mm:ss form; isPullUp true asks for replies older than it,
     * false for replies newer than it, or for the newest page when time is empty.
     */
    private void loadData(String time, boolean isPullUp) {
        // Both directions share this query: at most 8 comments addressed to the logged-in user's
        // name, newest first by createdAt; 8 is also the page size that loadCache and the cache
        // check below use.
        BmobQuery<Comment> query = new BmobQuery<>();
        query.setLimit(8);
        query.order("-createdAt");
        query.addWhereEqualTo("reviewedName", AppContext.getInstance().getLoginUser().getUsername());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        if (!StringUtils.isEmpty(time)) {
            try {
                date = sdf.parse(time);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (isPullUp) {
            // date is null when time was empty or could not be parsed: then nothing is queried.
            if (loadCache(time) || date == null) {
                refreshList();
            } else {
                // loadCache may just have added cached items older than time: the server page
                // starts below the oldest item now shown, so those are not fetched a second time.
                try {
                    date = sdf.parse(actives.get(actives.size() - 1).getPubDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                query.addWhereLessThan("createdAt", new BmobDate(date));
                query.findObjects(getActivity(), new FindListener<Comment>() {
                    @Override
                    public void onSuccess(List<Comment> list) {
                        int size = list.size();
                        if (size > 0) {
                            // contain is true when the oldest fetched reply is not newer than the
                            // newest cached one, meaning the page reaches the cached range; a full
                            // page of 8 that stops short of it leaves a gap of unknown size, so
                            // the cache is dropped.
                            if (cacheActives.size() > 0) {
                                boolean contain = list.get(size - 1).getCreatedAt().compareTo(cacheActives.get(0).getPubDate()) <= 0;
                                if (size >= 8 && !contain) {//本地cache不完整的情况下清除cache
                                    cacheActives.clear();
                                }
                            }
                            List<Active> noticeList = new ArrayList<>();
                            // The server order is already newest first, so appending keeps both
                            // lists in descending time.
                            for (int index = 0; index < size; index++) {
                                Comment comment = list.get(index);
                                Active active = new Active();
                                Active.ObjectReply objectReply = new Active.ObjectReply();
                                // The object name is the local poem title, left unset when the
                                // poem is not in the database; the body is taken from the
                                // comment's last refer.
                                Poem poem = AppContext.getDbManager().getPoemById(comment.getPoemId());
                                if (poem != null) {
                                    objectReply.setObjectName(poem.getTitle());
                                }
                                List<Comment.Refer> referlist = comment.getRefers();
                                if (referlist.size() > 0) {
                                    objectReply.setObjectBody(referlist.get(referlist.size() - 1).getMessageReferbody());
                                }
                                active.setObjectReply(objectReply);
                                active.setId(comment.getPoemId());
                                active.setMessage("回复我：" + comment.getContent());
                                active.setAuthor(comment.getUserName());
                                active.setPubDate(comment.getCreatedAt());
                                noticeList.add(active);
                                actives.add(active);
                                cacheActives.add(active);
                            }
                            saveCacheActives();
                        } else {
                            // An empty page means no older replies remain, which stops further
                            // pull-up loading through isLoadAllData().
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
            }

        } else {
            if (!StringUtils.isEmpty(time)) {
                // The lower bound is moved one second past time before the strict greater-than,
                // e.g. time T fetches only replies created after T plus one second.
                date.setTime(date.getTime() + 1000);
                query.addWhereGreaterThan("createdAt", new BmobDate(date));
            }
            query.findObjects(getActivity(), new FindListener<Comment>() {
                @Override
                public void onSuccess(List<Comment> list) {
                    if (list.size() > 0) {
                        List<Active> noticeList = new ArrayList<>();
                        // The page arrives newest first; walking it from the end and inserting
                        // each at index 0 leaves the newest on top, e.g. [c3, c2, c1] ends as c3,
                        // c2, c1 ahead of the older entries.
                        for (int index = list.size() - 1; index >= 0; index--) {
                            Comment comment = list.get(index);
                            Active active = new Active();
                            Active.ObjectReply objectReply = new Active.ObjectReply();
                            Poem poem = AppContext.getDbManager().getPoemById(comment.getPoemId());
                            if (poem != null) {
                                objectReply.setObjectName(poem.getTitle());
                            }
                            List<Comment.Refer> referlist = comment.getRefers();
                            if (referlist.size() > 0) {
                                objectReply.setObjectBody(referlist.get(referlist.size() - 1).getMessageReferbody());
                            }
                            active.setObjectReply(objectReply);
                            active.setId(comment.getPoemId());
                            active.setMessage("回复我：" + comment.getContent());
                            active.setAuthor(comment.getUserName());
                            active.setPubDate(comment.getCreatedAt());
                            noticeList.add(active);
                            actives.add(0, active);
                            cacheActives.add(0, active);
                        }
                        saveCacheActives();
                        // notice.lastReadTRime moves to the newest reply's createdAt only when
                        // that is later; the two are compared as strings.
                        if (list.get(0) != null && list.get(0).getCreatedAt().
                                compareTo(AppContext.getInstance().getProperty("notice.lastReadTRime")) > 0) {
                            AppContext.getInstance().setProperty("notice.lastReadTRime", list.get(0).getCreatedAt());
                        }
                    }
                    refreshList();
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
     * 从cache中加载
     *
     * @param time
     * @return true->cache表中的数据足够，不需要从网络上取
     */
    private boolean loadCache(String time) {
        int count = 0;
        boolean result = false;
        if (!StringUtils.isEmpty(time)) {
            // Walks the newest-first cache and appends to actives each entry whose pubDate string
            // sorts before time.
            for (int index = 0; index < cacheActives.size(); index++) {
                Active active = cacheActives.get(index);
                if (time.compareTo(active.getPubDate()) > 0) {//从大到小
                    actives.add(active);
                    count++;
                    // Stops after 8 entries, a full page, and returns true; with fewer matches the
                    // ones found stay in actives and false is returned, and an empty time adds
                    // nothing.
                    if (count >= 8)
                    {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Passes the whole actives list to the base class, then ends the loading state; the cache path
     * and every server success end here.
     */
    private void refreshList() {

        executeOnLoadDataSuccess(actives);
        executeOnLoadFinish();
    }

    /**
     * 第一次打开此界面要展示未读的评论,Active的类是一样，可以合并显示
     */
    private void loadUnreadNotice() {
        // MainActivity.actives is a static list held by MainActivity; it is cleared once copied,
        // so the same unread replies are not added twice.
        if (MainActivity.actives != null && MainActivity.actives.size() > 0) {
            for (int index = MainActivity.actives.size() - 1; index >= 0; index--)//从大到小添加进去,相当于添加进actives（0）中。
            {
                actives.add(0, MainActivity.actives.get(index));
                cacheActives.add(0, MainActivity.actives.get(index));
            }
            //cacheActives  列表超过100条就舍弃
            saveCacheActives();
            MainActivity.actives.clear();
        }
    }
}
