/*
 * Shows the logged-in user's replies as a list of Active items, built from Bmob Comment records
 * whose reviewedName is that user. Two lists are kept in step: actives is what the adapter shows,
 * and cacheActives is a newest-first copy saved to local storage and capped at 100. onCreate fills
 * actives with up to 8 cached items plus the unread notices held in MainActivity, or fetches the
 * newest page when there is no cache. Pulling down fetches newer replies and puts them in front;
 * pulling up pages through the cache first and only then asks the server for older ones. A tap
 * readies the shared emoji input to answer that item, and a long press offers copying it or
 * opening the related poem.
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

public class ActiveFragment extends BaseListFragment<Active> implements AdapterView.OnItemLongClickListener {

    protected static final String TAG = ActiveFragment.class.getSimpleName();
    @InjectView(R.id.emoji_keyboard_base_list)
    FrameLayout emojiFrameLayout;
    private KJEmojiFragment emojiFragment;
    /**
     * Items the adapter shows, newest at index 0; new replies are inserted at the front and older
     * pages are appended at the end.
     */
    private List<Active> actives = new ArrayList<>();
    private static final String CACHE_KEY_PREFIX = "active_list";
    /**
     * Set once the cache in onCreate held at most 8 items or a pull-up query came back empty; the
     * base class reads it through isLoadAllData().
     */
    private boolean isLoadAllData = false;
    private static final String ACTIVE_CACHE = "active_cache";
    /**
     * Persisted copy in the same newest-first order as actives; saveCacheActives trims it to 100
     * entries and writes it under ACTIVE_CACHE.
     */
    private List<Active> cacheActives;
    /**
     * Shows the login tip when a logout broadcast arrives
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Before the views exist mErrorLayout is null, so the broadcast is ignored and
        // mIsWatingLogin stays unset.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mErrorLayout != null) {
                mIsWatingLogin = true;
                mErrorLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
                mErrorLayout.setErrorMessage(getString(R.string.unlogin_tip));
            }
        }
    };
    /**
     * Set only by the logout receiver and cleared by onResume, so the page reset there happens
     * once per logout.
     */
    private boolean mIsWatingLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // register logout receiver
        IntentFilter filter = new IntentFilter("com.telnevex.libai.action.LOGOUT");
        // The receiver registered here is unregistered in onDestroy; the two calls must stay
        // paired.
        getActivity().registerReceiver(mReceiver, filter);
        // The host activity must be a SimpleBackActivity; the emoji fragment obtained here is
        // placed into the layout in initView and used by onItemClick.
        emojiFragment = ((SimpleBackActivity) getActivity()).getEmojiFragment();
        Serializable seri = CacheManager.readObject(getActivity(),
                ACTIVE_CACHE);
        if (seri != null) {
            // The cache is written by saveCacheActives as a List of Active, so this cast matches
            // what was stored.
            cacheActives = (List<Active>) seri;

            // Takes the first 8 slots only and skips null entries, so fewer than 8 items can be
            // shown. For example, 20 cached items show the first 8 and leave 12 for loadCache,
            // while 5 items with one null show 4.
            for (int i = 0; i < 8; i++) {
                if (i < cacheActives.size()) {
                    Active active = cacheActives.get(i);
                    if (active == null) {
                        continue;
                    }
                    actives.add(cacheActives.get(i));
                }

            }

            // With 8 or fewer cached items every one is already shown, so paging is marked
            // complete.
            if (8 >= cacheActives.size()) {
                isLoadAllData = true;
            }
            // Unread notices go in front of the cached items. Without a cache, the newest page is
            // fetched (it holds the unread notices); an empty time means no date bound.
            loadUnreadNotice();
        } else {
            cacheActives = new ArrayList<>();
            MainActivity.actives.clear();
            loadData("", false);
        }

    }

    @Override
    protected void pullDownToRefresh() {
        if (actives.size() > 0) {
            // Index 0 holds the newest item, so only replies after its date are requested. While
            // the list is empty it only ends the refresh.
            loadData(actives.get(0).getPubDate(), false);
        } else
            executeOnLoadFinish();
    }

    @Override
    protected void pullUpToRefresh() {
        if (actives.size() > 0) {
            loadData(actives.get(actives.size() - 1).getPubDate(), true);
        } else
            executeOnLoadFinish();
    }

    @Override
    protected boolean isLoadAllData() {
        return isLoadAllData;
    }

    @Override
    public void onDestroy() {
        // unregister logout receiver
        getActivity().unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        if (mIsWatingLogin) {
            mIsWatingLogin = false;
            // The page and state are reset before super.onResume() runs, so the base class resumes
            // with them.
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
        // Joins the prefix, catalog and login uid with no separator, e.g. catalog 1 and uid 42
        // give "active_list142".
        return new StringBuffer(CACHE_KEY_PREFIX + mCatalog).append(
                AppContext.getInstance().getLoginUid()).toString();
    }

    @Override
    protected ActiveList parseList(InputStream is) {
        return XmlUtils.toBean(ActiveList.class, is);
    }

    @Override
    protected ActiveList readList(Serializable seri) {
        return (ActiveList) seri;
    }

    @Override
    public void initView(View view) {
        // Only catalog 1 enables the options menu, and this is done before the base initView runs.
        if (mCatalog == 1) {
            setHasOptionsMenu(true);
        }
        super.initView(view);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnItemClickListener(this);
        mErrorLayout.setOnLayoutClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When logged in, a tap only switches the layout to its loading look; otherwise it
                // opens the login screen.
                if (AppContext.getInstance().isLogin()) {
                    mErrorLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
                } else {
                    UIHelper.showLoginActivity(getActivity());
                }
            }
        });
        // 如果登录的话，获取通知消息
        if (AppContext.getInstance().isLogin()) {
            UIHelper.sendBroadcastForNotice(getActivity());
        }
        // Displays the items gathered from the cache in onCreate, before any network result
        // arrives.
        executeOnLoadDataSuccess(actives);
        // replace puts emojiFragment into the container bound by the view injector, tagged with
        // the comment_tag string.
        getActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.emoji_keyboard_base_list, emojiFragment,
                        getString(R.string.comment_tag)).commit();
    }

    /**
     * Left empty, so a base-class refresh loads nothing here; data arrives only through loadData
     * and loadUnreadNotice.
     */
    @Override
    protected void refresh(boolean isScrollEnd) {
    }

    @Override
    protected void onRefreshNetworkSuccess() {
        // 登录状态时清零
        if (AppContext.getInstance().isLogin()) {
            // The notice type to clear depends on the pager page: page 0 clears 1; page 1 clears
            // 3; page 2 clears 1 when sShowCount[1] is 0 or less and clears 3 when it is 5.
            if (NoticeViewPagerFragment.sCurrentPage == 0)
                NoticeUtils.clearNotice(1);
            else if (1 != NoticeViewPagerFragment.sCurrentPage
                    && NoticeViewPagerFragment.sShowCount[1] <= 0)
                NoticeUtils.clearNotice(1);
            else
                NoticeUtils.clearNotice(3);
            UIHelper.sendBroadcastForNotice(getActivity());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // mAdapter.getItem may return null for a position with no item (such as a header or
        // footer), which is ignored.
        Active active = mAdapter.getItem(position);
        if (null == active)
            return;
        UIHelper.showActiveRedirect(view.getContext(), active);
        // The tapped Active is stored as the edit text's tag and the hint names its author, so the
        // next reply from the emoji input is tied to this item.
        emojiFragment.getEditText().setTag(active);
        emojiFragment.getEditText().setHint("回复：" + active.getAuthor());
        emojiFragment.showSoftKeyboard();

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, final long id) {
        // Declared final because the dialog listener below reads it after this method returns.
        final Active active = mAdapter.getItem(position);
        if (active == null)
            return false;
        String[] items = new String[]{
                getResources().getString(R.string.copy),
                getResources().getString(R.string.show_comment)
        };
        DialogHelp.getSelectDialog(getActivity(), items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // The message may contain HTML, so tags are removed before it goes to
                            // the clipboard.
                            TDevice.copyTextToBoard(HTMLUtil.delHTMLTag(active
                                    .getMessage()));
                        } else if (which == 1) {
                            Intent intent = new Intent(getActivity(), DetailActivity.class);
                            // The poem is looked up by the item's id, which loadData sets only for
                            // replies that are not new-article comments; when no poem is found,
                            // nothing opens.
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
        // Returning true marks the long press as handled, so onItemClick is not also fired for it.
        return true;
    }

    private void saveCacheActives() {
        // Removes from the end, where the oldest items sit, until at most 100 remain; for example,
        // 103 items lose the last 3.
        while (true) {
            int count = cacheActives.size();
            if (count > 100)
                cacheActives.remove(count - 1);
            else {
                break;
            }
        }
        CacheManager.saveObject(getActivity(), (Serializable) cacheActives,
                ACTIVE_CACHE);
    }

    private void loadData(final String time, final boolean isPullUp) {

        // Each query returns at most 8 comments addressed to the logged-in user, newest first. The
        // original and topic pointers are included so new-article replies can show their title and
        // summary. getLoginUser() must not be null here.
        BmobQuery<Comment> query = new BmobQuery<>();
        query.setLimit(8);// 设置最多查询条数
        query.order("-createdAt");// 按创建时间降序查找
        query.include("original,topic");
        query.addWhereEqualTo("reviewedName", AppContext.getInstance().getLoginUser().getUsername());
        // If time is empty or cannot be parsed with this pattern, date stays null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        if (!StringUtils.isEmpty(time))
            try {
                date = sdf.parse(time);
            } catch (ParseException e) {
                e.printStackTrace();
            }

        if (isPullUp) {
            // Paging up is served from the cache when it holds 8 older items; otherwise the server
            // is queried. Without a date to page from (time empty or unparsable) nothing is queried.
            if (loadCache(time) || date == null)
                refreshList();
            else {
                // loadCache may just have added cached items older than time: the server page
                // starts below the oldest item now shown, so those are not fetched a second time.
                try {
                    // If this parse fails, date keeps the value parsed from time above.
                    date = sdf.parse(actives.get(actives.size() - 1).getPubDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                query.addWhereLessThan("createdAt", new BmobDate(date));
                query.findObjects(getActivity(), new FindListener<Comment>() {
                    @Override
                    public void onSuccess(List<Comment> list) {
                        // Times are compared as strings, which orders them correctly only while
                        // both sides use the same fixed-width pattern as sdf.
                        int size = list.size();
                        if (size > 0) {
                            boolean flag = false;
                            if (cacheActives.size() > 0) {

                                // flag is true only when the oldest fetched comment is newer than
                                // the newest cached item. In that case a full page of 8 clears the
                                // cache before the page is appended.
                                if (list.get(size - 1).getCreatedAt().compareTo(cacheActives.get(0).getPubDate()) <= 0)
                                    flag = false;
                                else
                                    flag = true;
                                if (size >= 8 && flag)
                                    cacheActives.clear();
                            }

                            List<Active> noticeList = new ArrayList<>();
                            for (int i = 0; i < size; i++) {
                                Comment comment = list.get(i);
                                Active active = new Active();
                                // New-article replies take their title and summary from the
                                // original (tab type 2) or topic (tab type 3); any other tab type
                                // leaves the ObjectReply empty and no id is set.
                                if (comment.isNewArticle()) {
                                    Active.ObjectReply objectReply = new Active.ObjectReply();
                                    switch (comment.getTabType()) {
                                        case 2:
                                            if (comment.getOriginal() != null) {
                                                objectReply.setObjectName(comment.getOriginal().getTitle());
                                                objectReply.setObjectBody(comment.getOriginal().getSummaryContent());
                                            }
                                            break;
                                        case 3:
                                            if (comment.getTopic() != null) {
                                                objectReply.setObjectName(comment.getTopic().getTitle());
                                                objectReply.setObjectBody(comment.getTopic().getSummaryContent());
                                            }
                                            break;
                                    }
                                    active.setObjectReply(objectReply);
                                    active.setMessage("回复我：" + comment.getContent());
                                    active.setAuthor(comment.getUserName());
                                    active.setPubDate(comment.getCreatedAt());

                                } else {
                                    Active.ObjectReply objectReply = new Active.ObjectReply();
                                    // Other replies are tied to a local poem: its title if found,
                                    // the body of the last refer, and the poem id as the item id
                                    // that onItemLongClick uses later.
                                    Poem poem = AppContext.getDbManager().getPoemById(comment.getPoemId());

                                    if (poem != null)
                                        objectReply.setObjectName(poem.getTitle());
                                    List<Comment.Refer> referlist = comment.getRefers();
                                    if (referlist.size() > 0)
                                        objectReply.setObjectBody(referlist.get(referlist.size() - 1).getMessageReferbody());
                                    active.setObjectReply(objectReply);
                                    active.setId(comment.getPoemId());
                                    active.setMessage("回复我：" + comment.getContent());
                                    active.setAuthor(comment.getUserName());
                                    active.setPubDate(comment.getCreatedAt());
                                }


                                noticeList.add(active);
                                // Older results go to the end of both lists, keeping index 0 the
                                // newest.
                                actives.add(active);
                                cacheActives.add(active);
                            }
                            saveCacheActives();
                        } else
                            isLoadAllData = true;

                        refreshList();
                    }

                    @Override
                    public void onError(int i, String s) {
                        // On failure the shown list is left as it is; only the loading state ends.
                        executeOnLoadFinish();
                        AppContext.showToastShort(R.string.tip_network_error);
                    }
                });
            }
        } //下拉刷新（后台判断是否有数据更新）
        else {
            if (!StringUtils.isEmpty(time)) {
                // The bound is one second past the newest shown item, because the time string has
                // whole-second precision and that item would otherwise come back again.
                date = new Date(date.getTime() + 1000);
                query.addWhereGreaterThan("createdAt", new BmobDate(date));
            }
            query.findObjects(getActivity(), new FindListener<Comment>() {
                @Override
                public void onSuccess(List<Comment> list) {

                    if (list.size() > 0) {
                        List<Active> noticeList = new ArrayList<>();
                        // Walks the newest-first result from the oldest end, inserting each at
                        // index 0. For example, [c3, c2, c1] inserts c1, then c2, then c3, giving
                        // [c3, c2, c1, …older].
                        for (int i = list.size() - 1; i >= 0; i--) {
                            Comment comment = list.get(i);
                            Active active = new Active();
                            if (comment.isNewArticle()) {
                                Active.ObjectReply objectReply = new Active.ObjectReply();
                                switch (comment.getTabType()) {
                                    case 2:
                                        if (comment.getOriginal() != null) {
                                            objectReply.setObjectName(comment.getOriginal().getTitle());
                                            objectReply.setObjectBody(comment.getOriginal().getSummaryContent());
                                        }

                                        break;
                                    case 3:
                                        if (comment.getTopic() != null) {
                                            objectReply.setObjectName(comment.getTopic().getTitle());
                                            objectReply.setObjectBody(comment.getTopic().getSummaryContent());
                                        }
                                        break;
                                }
                                active.setObjectReply(objectReply);
                                active.setMessage("回复我：" + comment.getContent());
                                active.setAuthor(comment.getUserName());
                                active.setPubDate(comment.getCreatedAt());

                            } else {
                                Active.ObjectReply objectReply = new Active.ObjectReply();
                                Poem poem = AppContext.getDbManager().getPoemById(comment.getPoemId());

                                if (poem != null)
                                    objectReply.setObjectName(poem.getTitle());
                                List<Comment.Refer> referlist = comment.getRefers();
                                if (referlist.size() > 0)
                                    objectReply.setObjectBody(referlist.get(referlist.size() - 1).getMessageReferbody());
                                active.setObjectReply(objectReply);
                                active.setId(comment.getPoemId());
                                active.setMessage("回复我：" + comment.getContent());
                                active.setAuthor(comment.getUserName());
                                active.setPubDate(comment.getCreatedAt());
                            }


                            noticeList.add(active);
                            actives.add(0, active);
                            cacheActives.add(0, active);
                        }
                        saveCacheActives();
                        String lastReadTime = AppContext.getInstance().getProperty("notice.lastReadTRime");
                        // list.get(0) is the newest comment; the stored read time moves forward
                        // only when it was already set and this comment is later than it.
                        if (list.get(0) != null && !StringUtils.isEmpty(lastReadTime) && list.get(0).getCreatedAt().compareTo(lastReadTime) > 0) {
                            AppContext.getInstance().setProperty("notice.lastReadTRime", list.get(0).getCreatedAt());
                        }


                        refreshList();
                    } else {
                        // No newer replies: the list is left unchanged and only the refresh
                        // indicator ends.
                        executeOnLoadFinish();
                    }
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
     * Scans the cache in newest-first order and appends every item strictly older than time,
     * returning true as soon as 8 have been added. With fewer than 8 matches, the matches are
     * still appended and false is returned; an empty time adds nothing.
     */
    private boolean loadCache(String time) {
        int count = 0;
        if (!StringUtils.isEmpty(time))
            for (int i = 0; i < cacheActives.size(); i++) {
                if (time.compareTo(cacheActives.get(i).getPubDate()) > 0) {
                    actives.add(cacheActives.get(i));
                    count++;
                } else
                    continue;
                if (count >= 8)
                    return true;
            }
        return false;
    }

    private void refreshList() {
        // Hands the whole actives list to the base class first and ends the loading state after
        // it.
        executeOnLoadDataSuccess(actives);
        executeOnLoadFinish();
    }

    private void loadUnreadNotice() {
        if (MainActivity.actives != null && MainActivity.actives.size() > 0) {
            // Walks MainActivity.actives from its end and inserts each at index 0, which keeps
            // their order. For example, [a, b] ends as [a, b, …cached].
            for (int i = MainActivity.actives.size() - 1; i >= 0; i--) {
                actives.add(0, MainActivity.actives.get(i));
                cacheActives.add(0, MainActivity.actives.get(i));
            }
            saveCacheActives();
            // The shared list is cleared after copying, so the same notices are not inserted again
            // on a later onCreate.
            MainActivity.actives.clear();

        }
    }

}
