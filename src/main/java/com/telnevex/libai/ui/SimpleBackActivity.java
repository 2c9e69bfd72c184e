/*
 * Hosts one list screen chosen by an intent extra and sends replies typed in its emoji editor.
 * show() packs the page and catalog into the intent. On first creation init reads them, builds
 * ActiveFragment, UserFavoriteFragment or QuanjiFavoriteFragment with the catalog as its argument,
 * and sets the bar title from a string array. Before onClickSendButton can save a Comment to the
 * backend, the editor's tag must hold the Active being answered; either save callback closes the
 * wait dialog.
 */
package com.telnevex.libai.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;

import cn.bmob.v3.BmobInstallation;
import cn.bmob.v3.listener.SaveListener;

import com.telnevex.libai.AppContext;
import com.telnevex.libai.R;
import com.telnevex.libai.base.BaseActivity;
import com.telnevex.libai.base.BaseListFragment;
import com.telnevex.libai.bean.Active;
import com.telnevex.libai.bean.Comment;
import com.telnevex.libai.emoji.KJEmojiFragment;
import com.telnevex.libai.emoji.OnSendClickListener;
import com.telnevex.libai.fragment.ActiveFragment;
import com.telnevex.libai.fragment.QuanjiFavoriteFragment;
import com.telnevex.libai.fragment.UserFavoriteFragment;
import com.telnevex.libai.util.TDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * 承载单个列表页面（诗歌收藏、原创/讨论收藏、回复我的），并负责发送对回复的回复
 */
public class SimpleBackActivity extends BaseActivity implements OnSendClickListener {

	/**
	 * Extra key for the page number; the three PAGE_ constants are the values init recognises.
	 */
	public static final String BUNDLE_KEY_PAGE = "BUNDLE_KEY_PAGE";
	public static final int PAGE_QUANJI_FAVORITE = 1;
	public static final int PAGE_USER_FAVORITE = 2;
	public static final int PAGE_ACTIVE = 3;

	/**
	 * One instance for the activity's whole life, returned by getEmojiFragment and cleared after a
	 * successful send.
	 */
	private final KJEmojiFragment emojiFragment = new KJEmojiFragment();

	/**
	 * catalog is passed unchanged into the fragment's arguments, and it also picks the title for
	 * PAGE_USER_FAVORITE.
	 */
	public static void show(Context context, int page, int catalog) {
		Intent intent = new Intent(context, SimpleBackActivity.class);
		intent.putExtra(BUNDLE_KEY_PAGE, page);
		intent.putExtra(BaseListFragment.BUNDLE_KEY_CATALOG, catalog);
		context.startActivity(intent);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		super.init(savedInstanceState);
		setContentView(R.layout.activity_simple_back);
		// Only on first creation: after a restart the fragment manager restores the existing
		// fragment, and adding another would stack a duplicate in the container.
		if (savedInstanceState == null) {
			// A missing or unknown page falls through to QuanjiFavoriteFragment.
			int page = getIntent().getIntExtra(BUNDLE_KEY_PAGE, PAGE_QUANJI_FAVORITE);
			int catalog = getIntent().getIntExtra(BaseListFragment.BUNDLE_KEY_CATALOG, 0);
			Fragment fragment = page == PAGE_ACTIVE ? new ActiveFragment()
					: page == PAGE_USER_FAVORITE ? new UserFavoriteFragment() : new QuanjiFavoriteFragment();
			Bundle args = new Bundle();
			args.putInt(BaseListFragment.BUNDLE_KEY_CATALOG, catalog);
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
			String[] titles = getResources().getStringArray(R.array.simple_back_titles);
			// Index into simple_back_titles: user favourites use 3 when catalog is 3 and 2
			// otherwise, the reply list uses 4, and every other page uses 1; e.g. page 2 with
			// catalog 1 reads titles[2].
			setActionBarTitle(page == PAGE_USER_FAVORITE ? titles[catalog == 3 ? 3 : 2] : titles[page == PAGE_ACTIVE ? 4 : 1]);
		}
	}

	@Override
	public void initView() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void initData() {
	}

	public KJEmojiFragment getEmojiFragment() {
		return emojiFragment;
	}

	/** 回复编辑框上标记的那条回复：在该诗歌下发表评论，被回复人为其作者 */
	@Override
	public void onClickSendButton(Editable content) {
		// The tag is expected to be an Active; anything else, including null, ends at the
		// select-reply toast.
		Object tag = emojiFragment.getEditText().getTag();
		// The checks run in this order, so with no network nothing else is tested, and the login
		// screen opens before empty content is reported.
		if (!TDevice.hasInternet()) {
			AppContext.showToastShort(R.string.tip_network_error);
		} else if (!AppContext.getInstance().isLogin()) {
			startActivity(new Intent(this, LoginActivity.class));
		} else if (TextUtils.isEmpty(content)) {
			AppContext.showToastShort(R.string.tip_comment_content_empty);
		} else if (!(tag instanceof Active)) {
			AppContext.showToastShort(R.string.tip_select_reply);
		} else {
			Active active = (Active) tag;
			Comment comment = new Comment();
			comment.setUserName(AppContext.getInstance().getLoginUser().getUsername());
			comment.setInstallationId(BmobInstallation.getInstallationId(this));
			comment.setContent(content.toString());
			// Tab type 1 and setPoemId tie the reply to the poem the Active points at, and the
			// Active's author becomes the person replied to.
			comment.setTabType(1);
			comment.setPoemId(active.getId());
			comment.setIsNewArticle(false);
			comment.setReviewedName(active.getAuthor());
			Comment.Refer refer = new Comment.Refer();
			// A single quote entry: its title names the author and its body is the message being
			// answered.
			refer.setRefertitle("引用 [" + active.getAuthor() + "] 的评论");
			refer.setReferbody(active.getMessage());
			List<Comment.Refer> refers = new ArrayList<Comment.Refer>();
			refers.add(refer);
			comment.setRefers(refers);
			comment.save(this, new SaveListener() {
				@Override
				public void onSuccess() {
					hideWaitDialog();
					// The editor is cleared only on success, so text from a failed send stays for
					// another try.
					emojiFragment.clean();
					AppContext.showToastShort(R.string.comment_success);
				}

				@Override
				public void onFailure(int code, String msg) {
					hideWaitDialog();
					AppContext.showToastShort(R.string.comment_publish_faile);
				}
			});
			showWaitDialog(R.string.progress_submit);
		}
	}

	@Override
	public void onClickFlagButton() {
	}
}
