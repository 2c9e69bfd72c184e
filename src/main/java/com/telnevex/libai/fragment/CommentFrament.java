/*
 * Loads comments for the item shown in DetailActivity from Bmob, eight at a time, newest first,
 * keeping them in its own comments list. refresh replaces the list with the first page, pull-down
 * prepends comments newer than the first one and pull-up appends older ones, each query built by
 * createQuery and each result passed whole to the base list through refreshList. isLoadAllData
 * turns true when a page comes back short. Tapping a comment stores it on the input box of the
 * Activity's emoji fragment as the reply target.
 */
package com.telnevex.libai.fragment;

import android.view.View;
import android.widget.AdapterView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.listener.FindListener;

import com.telnevex.libai.R;
import com.telnevex.libai.activity.DetailActivity;
import com.telnevex.libai.adapter.CommentAdapter;
import com.telnevex.libai.base.BaseListFragment;
import com.telnevex.libai.base.ListBaseAdapter;
import com.telnevex.libai.bean.Comment;
import com.telnevex.libai.emoji.KJEmojiFragment;
import com.telnevex.libai.mode.MyComment;
import com.telnevex.libai.widget.EmptyLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 详情页的评论列表（诗歌、原创或讨论），每页8条，新的在前。点击一条评论即回复它。
 */
public class CommentFrament extends BaseListFragment<MyComment> {

    /**
     * Also the threshold for a full page: fewer results mean nothing older remains.
     */
    private static final int PAGE_SIZE = 8;

    /**
     * Ordered newest first, matching the query order; every load passes the whole list to
     * executeOnLoadDataSuccess.
     */
    private List<MyComment> comments = new ArrayList<MyComment>();
    private boolean isLoadAllData = false;

    @Override
    protected ListBaseAdapter<MyComment> getListAdapter() {
        return new CommentAdapter();
    }

    @Override
    public void initView(View view) {
        super.initView(view);
        ((DetailActivity) getActivity()).setActionBarTitle(getString(R.string.list_comment_title));
        mErrorLayout.setOnLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mErrorLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
                refresh(false);
            }
        });
    }

    @Override
    public void initData() {
        refresh(false);
    }

    @Override
    protected boolean isLoadAllData() {
        return isLoadAllData;
    }

    /**
     * 重新加载第一页
     */
    @Override
    public void refresh(final boolean isScrollEnd) {
        // The query needs the Activity, so a detached fragment does nothing.
        if (getActivity() == null)
            return;
        mCurrentPage = 0;
        createQuery().findObjects(getActivity(), new FindListener<Comment>() {
            @Override
            public void onSuccess(List<Comment> list) {
                comments.clear();
                comments.addAll(wrap(list));
                // 5 results set it true; exactly 8 leave it false, and the next pull-up then
                // returns 0 and sets it true.
                isLoadAllData = list.size() < PAGE_SIZE;
                refreshList();
                // isScrollEnd true keeps the current scroll position.
                if (mListView != null && !isScrollEnd)
                    mListView.setSelection(0);
            }

            @Override
            public void onError(int code, String msg) {
                onLoadError();
            }
        });
    }

    // 下拉：取比第一条更新的评论
    @Override
    protected void pullDownToRefresh() {
        // An empty list or an unparsable createdAt falls back to a full first-page reload.
        Date first = comments.isEmpty() ? null : parseDate(comments.get(0).getComment().getCreatedAt());
        if (first == null) {
            refresh(false);
            return;
        }
        BmobQuery<Comment> query = createQuery();
        // 时间只精确到秒，加1秒避免第一条重复出现
        query.addWhereGreaterThan("createdAt", new BmobDate(new Date(first.getTime() + 1000)));
        query.findObjects(getActivity(), new FindListener<Comment>() {
            @Override
            public void onSuccess(List<Comment> list) {
                // 新评论满一页时中间可能有缺漏，这一页就作为新的第一页
                if (list.size() >= PAGE_SIZE) {
                    comments.clear();
                    // Cleared so pull-up can page back from the new first page.
                    isLoadAllData = false;
                }
                // Results are newest first, so prepending keeps order: [10:05, 10:00] plus new
                // [10:07, 10:06] gives [10:07, 10:06, 10:05, 10:00].
                comments.addAll(0, wrap(list));
                refreshList();
            }

            @Override
            public void onError(int code, String msg) {
                onLoadError();
            }
        });
    }

    // 上拉：取比最后一条更早的评论
    @Override
    protected void pullUpToRefresh() {
        Date last = comments.isEmpty() ? null : parseDate(comments.get(comments.size() - 1).getComment().getCreatedAt());
        if (last == null) {
            refresh(false);
            return;
        }
        BmobQuery<Comment> query = createQuery();
        // Strictly older than the last shown comment, so that one is not fetched twice.
        query.addWhereLessThan("createdAt", new BmobDate(last));
        query.findObjects(getActivity(), new FindListener<Comment>() {
            @Override
            public void onSuccess(List<Comment> list) {
                comments.addAll(wrap(list));
                // A short page means the oldest comment is now loaded.
                isLoadAllData = list.size() < PAGE_SIZE;
                refreshList();
            }

            @Override
            public void onError(int code, String msg) {
                onLoadError();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MyComment myComment = mAdapter.getItem(position);
        if (myComment == null || myComment.getComment() == null)
            return;
        Comment comment = myComment.getComment();
        KJEmojiFragment ef = ((DetailActivity) getActivity()).emojiFragment;
        // KJEmojiFragment.clean removes this tag again.
        ef.getEditText().setTag(comment);
        ef.getEditText().setHint("回复：" + comment.getUserName());
        ef.showSoftKeyboard();
    }

    private BmobQuery<Comment> createQuery() {
        DetailActivity activity = (DetailActivity) getActivity();
        BmobQuery<Comment> query = new BmobQuery<Comment>();
        // Tab types other than 1 to 3 add no filter.
        switch (activity.getCurrentTabType()) {
            case 1:
                query.addWhereEqualTo("poemId", activity.getPoemId());
                break;
            case 2:
                query.addWhereEqualTo("articleId", activity.getOriginalArticelId());
                break;
            case 3:
                query.addWhereEqualTo("articleId", activity.getTopicArticelId());
                break;
        }
        // The minus sign sorts by createdAt descending.
        query.order("-createdAt");
        query.setLimit(PAGE_SIZE);
        return query;
    }

    private static List<MyComment> wrap(List<Comment> list) {
        List<MyComment> result = new ArrayList<MyComment>();
        for (Comment comment : list)
            result.add(new MyComment(comment));
        return result;
    }

    private static Date parseDate(String time) {
        if (time == null)
            return null;
        try {
            // Expects createdAt in this exact pattern; anything else returns null and callers
            // reload from the start.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    private void refreshList() {
        // Hands over the full list each time, not just the new page.
        executeOnLoadDataSuccess(comments);
        executeOnLoadFinish();
    }

    private void onLoadError() {
        executeOnLoadFinish();
        // With comments already shown the list stays; the error view appears only when nothing was
        // loaded.
        if (comments.isEmpty() && mErrorLayout != null)
            mErrorLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
    }
}
