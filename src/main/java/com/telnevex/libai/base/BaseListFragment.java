package com.telnevex.libai.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telnevex.libai.R;
import com.telnevex.libai.bean.Entity;
import com.telnevex.libai.bean.ListEntity;
import com.telnevex.libai.interf.BaseFragmentInterface;
import com.telnevex.libai.widget.EmptyLayout;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 下拉刷新、上拉加载的列表Fragment基类。子类在pullDownToRefresh/pullUpToRefresh中取数据，
 * 取到后调用executeOnLoadDataSuccess和executeOnLoadFinish。
 */
public abstract class BaseListFragment<T extends Entity> extends Fragment
        implements BaseFragmentInterface, AdapterView.OnItemClickListener {

    public static final String BUNDLE_KEY_CATALOG = "BUNDLE_KEY_CATALOG";

    public static final int STATE_NONE = 0;
    public static final int STATE_REFRESH = 1;
    public static final int STATE_LOADMORE = 2;

    @InjectView(R.id.listview)
    protected PullToRefreshListView mPullRefreshListView;

    @InjectView(R.id.error_layout)
    protected EmptyLayout mErrorLayout;

    protected ListView mListView;
    protected ListBaseAdapter<T> mAdapter;
    protected int mCatalog;
    protected int mState = STATE_NONE;
    protected int mCurrentPage = 0;

    // 最近一次加载成功的数据，界面尚未创建时先保存，创建后再显示
    private List<T> mData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mCatalog = args.getInt(BUNDLE_KEY_CATALOG, mCatalog);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base_list, container, false);
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        initData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
        mListView = null;
        mAdapter = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mState == STATE_REFRESH) {
            mCurrentPage = 0;
            pullDownToRefresh();
        }
    }

    @Override
    public void initView(View view) {
        mListView = mPullRefreshListView.getRefreshableView();
        mAdapter = getListAdapter();
        mPullRefreshListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mPullRefreshListView.setMode(isLoadAllData() ? PullToRefreshBase.Mode.PULL_FROM_START
                : PullToRefreshBase.Mode.BOTH);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                mCurrentPage = 0;
                pullDownToRefresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                mCurrentPage++;
                pullUpToRefresh();
            }
        });
        if (mData != null) {
            executeOnLoadDataSuccess(mData);
        } else {
            mErrorLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
        }
    }

    @Override
    public void initData() {
    }

    protected abstract ListBaseAdapter<T> getListAdapter();

    protected void executeOnLoadDataSuccess(List<T> data) {
        mData = data == null ? new ArrayList<T>() : new ArrayList<T>(data);
        if (mAdapter == null || mErrorLayout == null)
            return;
        mAdapter.setData(new ArrayList<T>(mData));
        mErrorLayout.setErrorType(mData.isEmpty() ? EmptyLayout.NODATA : EmptyLayout.HIDE_LAYOUT);
        if (mCurrentPage == 0) {
            onRefreshNetworkSuccess();
        }
    }

    protected void executeOnLoadFinish() {
        mState = STATE_NONE;
        if (mPullRefreshListView == null)
            return;
        mPullRefreshListView.onRefreshComplete();
        mPullRefreshListView.setMode(isLoadAllData() ? PullToRefreshBase.Mode.PULL_FROM_START
                : PullToRefreshBase.Mode.BOTH);
        // 加载结束仍无数据时不再显示加载中
        if (mAdapter != null && mAdapter.getCount() == 0
                && mErrorLayout.getErrorState() == EmptyLayout.NETWORK_LOADING) {
            mErrorLayout.setErrorType(EmptyLayout.NODATA);
        }
    }

    protected void pullDownToRefresh() {
    }

    protected void pullUpToRefresh() {
    }

    protected boolean isLoadAllData() {
        return false;
    }

    protected String getCacheKeyPrefix() {
        return null;
    }

    protected void sendRequestData() {
    }

    protected ListEntity<T> parseList(InputStream is) throws Exception {
        return null;
    }

    protected ListEntity<T> readList(Serializable seri) {
        return null;
    }

    protected void refresh(boolean isScrollEnd) {
    }

    protected void onRefreshNetworkSuccess() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
