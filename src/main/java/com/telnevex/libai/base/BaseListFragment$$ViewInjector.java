package com.telnevex.libai.base;

import android.view.View;

import butterknife.ButterKnife;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telnevex.libai.R;
import com.telnevex.libai.widget.EmptyLayout;

// Generated code from Butter Knife. Do not modify!
public class BaseListFragment$$ViewInjector<T extends BaseListFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.listview, "field 'mPullRefreshListView'");
    target.mPullRefreshListView = (PullToRefreshListView) finder.castView(view, R.id.listview, "field 'mPullRefreshListView'");
    view = finder.findRequiredView(source, R.id.error_layout, "field 'mErrorLayout'");
    target.mErrorLayout = (EmptyLayout) finder.castView(view, R.id.error_layout, "field 'mErrorLayout'");
  }

  @Override public void reset(T target) {
    target.mPullRefreshListView = null;
    target.mErrorLayout = null;
  }
}
