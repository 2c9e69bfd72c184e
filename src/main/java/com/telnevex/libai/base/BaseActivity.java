package com.telnevex.libai.base;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;

import com.telnevex.libai.interf.BaseViewInterface;
import com.telnevex.libai.ui.dialog.DialogControl;

/**
 * 所有Activity的基类：onCreate依次调用init、initView、initData，提供等待对话框和原生ActionBar
 */
public abstract class BaseActivity extends FragmentActivity implements DialogControl, BaseViewInterface, View.OnClickListener {

	private ProgressDialog waitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(savedInstanceState);
		initView();
		initData();
	}

	protected void init(Bundle savedInstanceState) {
	}

	/** support-v4 r7 没有ActionBar，这里给出原生的 */
	public ActionBar getSupportActionBar() {
		return getActionBar();
	}

	public void setActionBarTitle(String title) {
		if (getActionBar() != null)
			getActionBar().setTitle(title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public ProgressDialog showWaitDialog() {
		return showWaitDialog("请稍候…");
	}

	@Override
	public ProgressDialog showWaitDialog(int resid) {
		return showWaitDialog(getString(resid));
	}

	@Override
	public ProgressDialog showWaitDialog(String text) {
		if (waitDialog == null)
			waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(text);
		waitDialog.show();
		return waitDialog;
	}

	@Override
	public void hideWaitDialog() {
		if (waitDialog != null && waitDialog.isShowing())
			waitDialog.dismiss();
	}
}
