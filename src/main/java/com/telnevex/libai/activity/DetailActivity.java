/*
 * Shows the detail screen for one item whose kind comes from the "tabType" extra: 1 is a poem read
 * from the local database by int id, while 2 and 3 are Original and Topic articles addressed by
 * Bmob objectId. initView routes to one set*View method, which fills R.id.content_container with
 * either the content or the comment list, and R.id.emoji_keyboard with either the toolbar or the
 * emoji input, then wires the toolbar actions. Sending a comment saves a Bmob Comment, then pushes
 * a notification, raises the shared mCommentCount and writes a Square record. Favorites are Bmob
 * Collection records mirrored into the local poem table or AppContext's per-user caches. tabType,
 * the ids, intent, isCollected and mCommentCount are set during view setup and read later by the
 * send and favorite callbacks.
 */
package com.telnevex.libai.activity;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import cn.bmob.v3.BmobInstallation;
import cn.bmob.v3.BmobPushManager;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.CountListener;
import cn.bmob.v3.listener.DeleteListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telnevex.libai.AppContext;
import com.telnevex.libai.R;
import com.telnevex.libai.adapter.CommentAdapter;
import com.telnevex.libai.base.BaseActivity;
import com.telnevex.libai.base.CommonDetailFragment;
import com.telnevex.libai.bean.Collection;
import com.telnevex.libai.bean.Comment;
import com.telnevex.libai.bean.Original;
import com.telnevex.libai.bean.Square;
import com.telnevex.libai.bean.Topic;
import com.telnevex.libai.bean.User;
import com.telnevex.libai.emoji.KJEmojiFragment;
import com.telnevex.libai.emoji.OnSendClickListener;
import com.telnevex.libai.emoji.ToolbarFragment;
import com.telnevex.libai.fragment.CommentFrament;
import com.telnevex.libai.fragment.OriginalContentFragment;
import com.telnevex.libai.fragment.PoemContentFragment;
import com.telnevex.libai.fragment.TopicContentFragment;
import com.telnevex.libai.mode.MyComment;
import com.telnevex.libai.mode.Poem;
import com.telnevex.libai.ui.LoginActivity;
import com.telnevex.libai.ui.ShareDialog;
import com.telnevex.libai.util.TDevice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** 
 * 详情操作类（可进行评论、收藏操作）
 */
public class DetailActivity extends BaseActivity implements OnSendClickListener {

	
	private LinearLayout llComment;
	private ImageView ivWrite;
	private ScrollView svComment;
	
	private EditText etComment;
	private Button buttonComment;

	private PullToRefreshListView lvCommentPullToRefresh;

	private ArrayList<MyComment> comments;
	private CommentAdapter adapter;

	/**
	 * Set to this activity in each set*View method; the favorite callbacks use it for their
	 * toasts, so it stays null until one of those methods has run.
	 */
	private Context mContext;

	/**
	 * Captured in initView; onClickSendButton later reads the "userName" extra from it as the
	 * reviewed name for top-level article comments.
	 */
	private Intent intent;

	/**
	 * Poem id from the "id" extra when tabType is 1, -1 if absent; it keys the comment count
	 * query, the Comment poemId, the local poem row and the poem Collection's articleId.
	 */
	private int id;
	/**
	 * Bmob objectId of the Original article, stored from the "objectId" extra only when tabType is
	 * 2.
	 */
	private String originalArticleId;
	/**
	 * Bmob objectId of the Topic article, stored from the "objectId" extra only when tabType is 3.
	 */
	private String topicArticleId;
	
	/**
	 * Read from the "isCollected" extra for poems; only whether it is above zero is used, to seed
	 * isCollected.
	 */
	private int collectionTime;
	/**
	 * Current favorite state; each ACTION_FAVORITE reads it to choose between delete and save, and
	 * it changes only in the success callbacks, so a failed request leaves it as it was.
	 */
	private boolean isCollected = false;
	/**
	 * A value of 1 opens straight into the comment list with the emoji input; any other value
	 * shows the content fragment with the toolbar and its action listener.
	 */
	private int detailType;
	
	
	
	public static final int DISPLAY_NEWS = 0x00;
	public static final int DISPLAY_BLOG = 0x01;
	public static final int DISPLAY_SOFTWARE = 0x02;
	public static final int DISPLAY_POST = 0x03;
	public static final int DISPLAY_TWEET = 0x04;
	public static final int DISPLAY_EVENT = 0x05;
	// 团队相关
	public static final int DISPLAY_TEAM_ISSUE_DETAIL = 0x06;
	public static final int DISPLAY_TEAM_DISCUSS_DETAIL = 0x07;
	public static final int DISPLAY_TEAM_TWEET_DETAIL = 0x08;
	public static final int DISPLAY_TEAM_DIARY = 0x09;
	// 个人相关
	public static final int DISPLAY_COMMENT = 0x0a;
	public static final String BUNDLE_KEY_DISPLAY_TYPE = "BUNDLE_KEY_DISPLAY_TYPE";
	
	/**
	 * Replaced with a new instance each time the comment list is opened, so the send success path
	 * refreshes whichever list was created last.
	 */
	private CommentFrament commentFrament;
	private OnSendClickListener currentFragment;
	private Menu menu;
	
	/**
	 * Both input fragments are created once per activity and swapped in and out of
	 * R.id.emoji_keyboard; the toolbar shows the comment count and favorite icon, while the emoji
	 * fragment holds the typed text and, in its EditText tag, an optional Comment being replied
	 * to.
	 */
	public ToolbarFragment toolFragment = new ToolbarFragment();
	public KJEmojiFragment emojiFragment = new KJEmojiFragment();
	private PoemContentFragment poemContentFragment = new PoemContentFragment();
	private OriginalContentFragment originalContentFragment = new OriginalContentFragment();
	private TopicContentFragment topicContentFragment = new TopicContentFragment();

	/**
	 * Comment count shown on the toolbar; poems get it from a Bmob count query, articles from the
	 * "commentCount" extra, and each successful send increments it and writes it back to the
	 * article.
	 */
	private int mCommentCount;
	
	/**
	 * Content kind from the "tabType" extra: 1 poem, 2 Original, 3 Topic; when the extra is absent
	 * it stays -1 and initView sets up no view.
	 */
	private int tabType = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Only changes the toolbar icon; every caller keeps isCollected in step itself.
	 */
	private void setCollectionStatus(boolean isCollected){
		toolFragment.setFavorite(isCollected);
	}
	
	/**
	 * Checks network, then login, then non-empty text, in that order, and stops at the first
	 * failure; otherwise it builds a Comment for the current tabType, saves it to Bmob and shows a
	 * wait dialog, with all further work done in the save callbacks.
	 */
	@Override
	public void onClickSendButton(Editable content) {
		if(!TDevice.hasInternet())
		{
			AppContext.showToastShort(R.string.tip_network_error);
		}
		else if(!AppContext.getInstance().isLogin())
		{
			// Request code 10001 is handled in onActivityResult; the comment is not sent here, so
			// the user has to press send again after logging in.
			Intent loginIntent = new Intent(this, LoginActivity.class);
			startActivityForResult(loginIntent, 10001);
		}
		
		else if (TextUtils.isEmpty(content))
		{
			AppContext.showToastShort(R.string.tip_comment_content_empty);
		}
		else {
			final Comment comment = new Comment();
			final User user = AppContext.getInstance().getLoginUser();
			comment.setUserName(user.getUsername());
			// This installation id is what later push queries match when another user replies to
			// this comment.
			comment.setInstallationId(BmobInstallation.getInstallationId(DetailActivity.this));
			comment.setContent(content.toString());
			comment.setTabType(tabType);
			// Only the field matching tabType gets an id: poemId for 1, articleId for 2 and 3;
			// with tabType -1 neither is set.
			switch (tabType) {
			case 1:
				comment.setPoemId(id);
				break;
			case 2:
				comment.setArticleId(getOriginalArticelId());
				break;
			case 3:
				comment.setArticleId(getTopicArticelId());
				break;

			default:
				break;
			}
			// A non-null tag on the emoji EditText holds the Comment being replied to, which makes
			// this a reply instead of a new comment on the article.
			if (emojiFragment.getEditText().getTag() != null)
			{
				Comment.Refer refer = new Comment.Refer();
				Comment referComment = (Comment) emojiFragment.getEditText().getTag();
				refer.setRefertitle("引用 [" + referComment.getUserName() + "] 的评论");
				refer.setReferbody(referComment.getContent());
				// The quote chain copies the quoted comment's own refers first and appends the new
				// quote last, so replying to a comment that carries 2 refers stores 3.
				List<Comment.Refer> refers = new ArrayList<Comment.Refer>();
				if(referComment.getRefers().size()>0){
					refers.addAll(referComment.getRefers());
				}
				refers.add(refer);
				// isNewArticle false sends the push in the save callback to the quoted user
				// instead of to the article author.
				comment.setIsNewArticle(false);
				comment.setReviewedName(referComment.getUserName());
				comment.setRefers(refers);
			}else {
				// Without a quote, tabs 2 and 3 address the comment to the author named in the
				// "userName" extra; for poems neither isNewArticle nor the reviewed name is set.
				switch (tabType) {
				case 1:
					
					break;
				case 2:
					comment.setIsNewArticle(true);
					comment.setReviewedName(intent.getStringExtra("userName"));
					break;
				case 3:
					comment.setIsNewArticle(true);
					comment.setReviewedName(intent.getStringExtra("userName"));
					break;

				default:
					break;
				}
			}
			// save is asynchronous: the wait dialog at the end of this branch is shown after the
			// call returns, and both callbacks hide it.
			comment.save(this, new SaveListener() {

				@Override
				public void onSuccess() {

					Toast.makeText(DetailActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
					
					// Clearing the input happens only on success, so after a failed save the typed
					// text is still there to resend.
					emojiFragment.clean();
					
					hideWaitDialog();
					
					// When the emoji fragment shows its flag button, the toolbar is put back in
					// place of the input; otherwise the open comment list is reloaded so the new
					// comment appears.
					if (emojiFragment.isFlagButtonVisibility()) {
						getSupportFragmentManager().beginTransaction().replace(R.id.emoji_keyboard, toolFragment).commit();
					} else {
						commentFrament.refresh(false);
					}
					
					// New article comments notify the article author and replies notify the quoted
					// user; each path looks up the recipient's installationId and pushes the
					// push_ok string to installations with that id.
					if(comment.isNewArticle()){
						switch (comment.getTabType()) {
						case 1:
							
							break;
						case 2:
							// Loads the Original with its user included so its installationId can
							// be read for the push target.
							BmobQuery<Original> originalQuery = new BmobQuery<Original>();
							originalQuery.addWhereEqualTo("objectId", comment.getArticleId());
							originalQuery.include("user");
							originalQuery.findObjects(DetailActivity.this, new FindListener<Original>(){

								@Override
								public void onError(int arg0, String arg1) {
								}

								@Override
								public void onSuccess(List<Original> originals) {
									if(originals != null && originals.size() > 0){
										final Original original = originals.get(0);
										BmobPushManager bmobPushManager = new BmobPushManager<BmobInstallation>(DetailActivity.this);
										BmobQuery<BmobInstallation> query = BmobInstallation.getQuery();
										query.addWhereEqualTo("installationId", original.getInstallationId());
										bmobPushManager.setQuery(query);
										bmobPushManager.pushMessage(DetailActivity.this.getString(R.string.push_ok));
										// A fresh Comment with only these fields set updates the
										// saved comment by its objectId, linking it to the loaded
										// Original; no listener is passed, so the result is not
										// reported.
										Comment newComment = new Comment();
										newComment.setIsNewArticle(true);
										newComment.setTabType(2);
										newComment.setOriginal(original);
										newComment.update(DetailActivity.this, comment.getObjectId(), null);
									}
								}
								
							});							
							break;
						case 3:
							// Same lookup, push and link as the Original branch, but for the Topic
							// and with tabType 3.
							BmobQuery<Topic> topicQuery = new BmobQuery<Topic>();
							topicQuery.addWhereEqualTo("objectId", comment.getArticleId());
							topicQuery.include("user");
							topicQuery.findObjects(DetailActivity.this, new FindListener<Topic>(){

								@Override
								public void onError(int arg0, String arg1) {
								}

								@Override
								public void onSuccess(List<Topic> topics) {
									if(topics != null && topics.size() > 0){
										final Topic topic = topics.get(0);
										BmobPushManager bmobPushManager = new BmobPushManager<BmobInstallation>(DetailActivity.this);
										BmobQuery<BmobInstallation> query = BmobInstallation.getQuery();
										query.addWhereEqualTo("installationId", topic.getInstallationId());
										bmobPushManager.setQuery(query);
										bmobPushManager.pushMessage(DetailActivity.this.getString(R.string.push_ok));
										Comment newComment = new Comment();
										newComment.setIsNewArticle(true);
										newComment.setTabType(3);
										newComment.setTopic(topic);
										newComment.update(DetailActivity.this, comment.getObjectId(), null);
									}
								}
								
							});
							break;
						}
					} else {
						// setLimit(1) returns one comment whose userName equals the reviewed name;
						// that comment's installationId is the push target, and no push is sent if
						// none matches.
						BmobQuery<Comment> commentQuery = new BmobQuery<Comment>();
						commentQuery.addWhereEqualTo("userName", comment.getReviewedName());
						commentQuery.setLimit(1);
						commentQuery.findObjects(DetailActivity.this, new FindListener<Comment>(){

							@Override
							public void onError(int errorCode, String errorMessage) {
							}
							@Override
							public void onSuccess(List<Comment> reviewedComments) {
								if(reviewedComments != null && reviewedComments.size() > 0){
									BmobPushManager bmobPushManager = new BmobPushManager<BmobInstallation>(DetailActivity.this);
									BmobQuery<BmobInstallation> query = BmobInstallation.getQuery();
									query.addWhereEqualTo("installationId", reviewedComments.get(0).getInstallationId());
									bmobPushManager.setQuery(query);
									bmobPushManager.pushMessage(DetailActivity.this.getString(R.string.push_ok));
								}
							}
						});
					}
					
					// Pre-increment keeps the toolbar and the stored count equal: with 4 comments
					// shown, both the toolbar and the article get 5.
					toolFragment.setCommentCount(++mCommentCount);
					switch (tabType) {
					case 1:
						break;
					case 2:
						// An Original with only commentCount set, updated by objectId, writes just
						// the new count; poems keep no stored count and are counted again from
						// Comment rows.
						Original original = new Original();
						original.setCommentCount(mCommentCount);
						original.update(DetailActivity.this, getOriginalArticelId(), null);
						break;
					case 3:
						Topic topic = new Topic();
						topic.setCommentCount(mCommentCount);
						topic.update(DetailActivity.this, getTopicArticelId(), null);
						break;
					}
					// A Square entry is saved for every tabType except 3; for tab 2 it links the
					// Original by objectId only, and for poems it carries no article pointer.
					Square square = new Square();
					switch (tabType) {
					case 1:
						
						break;
					case 2:
						Original newOriginal = new Original();
						newOriginal.setObjectId(getOriginalArticelId());
						square.setOriginal(newOriginal);
						break;
					default:
						break;
					}
					if(tabType != 3){
						square.setComment(comment);
						square.setUser(user);
						square.setTabType(tabType);
						square.setIsNewArticle(false);
						square.setCommentCount(mCommentCount);
						square.save(DetailActivity.this);
					}
				}

				// Failure leaves mCommentCount and the input text unchanged and only reports the
				// error.
				@Override
				public void onFailure(int arg0, String arg1) {
					hideWaitDialog();
					AppContext.showToastShort(R.string.comment_publish_faile);
				}
			});
			showWaitDialog(R.string.progress_submit);
		}
	}

	/**
	 * Swaps the emoji input back to the toolbar using the footer slide animations.
	 */
	@Override
	public void onClickFlagButton() {

		getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.footer_menu_slide_in, R.anim.footer_menu_slide_out).replace(
				R.id.emoji_keyboard, toolFragment).commit();

	}
	
	/**
	 * Sets the layout that provides content_container and emoji_keyboard, the containers every
	 * fragment transaction in this class targets.
	 */
	@Override
	protected void init(Bundle savedInstanceState) {
		super.init(savedInstanceState);
		
		setContentView(R.layout.activity_detail_content);
		
		// 根据设置决定窗口背景颜色
		if (AppContext.get("KEY_LOAD_IMAGE", false)) {
			getWindow().setBackgroundDrawableResource(R.drawable.background);
		}
	}

	/**
	 * Reads tabType and routes to the matching set*View; for articles the objectId is stored first
	 * because those methods read it through the getters while checking the favorite cache.
	 */
	@Override
	public void initView() {
		
		intent = getIntent();
		tabType = intent.getIntExtra("tabType", -1);
		
		switch (tabType) {
		case 1:
			setQuanjiView(intent);
			break;
		case 2:
			originalArticleId = intent.getStringExtra("objectId");
			setOriginalView(intent);
			break;
		case 3:
			topicArticleId = intent.getStringExtra("objectId");
			setTopicView(intent);
			break;
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void initData() {
		
	}
	
	@Override
	public void onClick(View v) {
	}

	/**
	 * Public accessors; the send and favorite paths inside this class also read the ids through
	 * them.
	 */
	public int getPoemId() {
		return id;
	}
	
	public String getOriginalArticelId() {
		return originalArticleId;
	}
	
	public String getTopicArticelId() {
		return topicArticleId;
	}
	
	/**
	 * Loads the poem by id from the local database and passes its content and formatted title to
	 * ShareDialog, so it relies on setQuanjiView having set id.
	 */
	public void handleShare(){
		Poem poem = AppContext.getDbManager().getPoemById(id);
		ShareDialog shareDialog = new ShareDialog(this);
		shareDialog.setCancelable(true);
		shareDialog.setCanceledOnTouchOutside(true);
		shareDialog.setTitle(R.string.share_to);
		shareDialog.setShareInfo(poem.getContent(),
				poem.getFormatTitle() + "\n", "link");
		shareDialog.show();
	}

	/**
	 * Only the login request 10001 with RESULT_OK is handled, by broadcasting the login status
	 * action; the returned Intent is not read.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnIntent) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 10001:
				sendBroadcast(new Intent("com.telnevex.libai.action.set_login_statue"));
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Poem setup: starts the asynchronous count query, derives the favorite state from the extra,
	 * then shows either the comment list or the poem with a toolbar whose actions are wired here.
	 */
	private void setQuanjiView(Intent intent){
		id = intent.getIntExtra("id", -1);
		
		// The count arrives later and overwrites mCommentCount when it does, so a send before it
		// returns increments the old value.
		setQuanjiCommentCount(id);

		// isCollected 保存的是收藏时间，大于0表示已收藏
		collectionTime = intent.getIntExtra("isCollected", 0);
		detailType = intent.getIntExtra("detailType", 0);
		// Any positive value marks the poem as collected; 0 or a missing extra leaves isCollected
		// false.
		if (collectionTime > 0) {
			isCollected = true;
		}
		if (isCollected) {
			setCollectionStatus(true);
		} else {
			setCollectionStatus(false);
		}

		mContext = this;

		// Two separate transactions: one puts the comment list in the content area, the other puts
		// the emoji input, tagged with comment_tag, in the bottom bar.
		if(detailType == 1)
		{
			commentFrament = new CommentFrament();
			getSupportFragmentManager().beginTransaction().replace(R.id.content_container, commentFrament).commit();
			getSupportFragmentManager().beginTransaction().replace(R.id.emoji_keyboard, emojiFragment, getString(R.string.comment_tag)).commit();
		}else {
			getSupportFragmentManager().beginTransaction().replace(R.id.content_container, poemContentFragment).commit();
			getSupportFragmentManager().beginTransaction().replace(R.id.emoji_keyboard, toolFragment).commit();
			
			toolFragment.setOnActionClickListener(new ToolbarFragment.OnActionClickListener() {

				@Override
				public void onActionClick(ToolbarFragment.ToolAction action) {
					
					switch (action) {
					case ACTION_CHANGE:
						getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.footer_menu_slide_in, R.anim.footer_menu_slide_out).replace(R.id.emoji_keyboard, emojiFragment).commit();
						break;
					// addToBackStack lets Back return to the poem and toolbar; the new
					// CommentFrament also becomes the one the send path refreshes.
					case ACTION_VIEW_COMMENT:
						commentFrament = new CommentFrament();
						getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_container, commentFrament).replace(R.id.emoji_keyboard, emojiFragment, getString(R.string.comment_tag)).commit();
						break;
					// Shares the formatted title plus a newline, and the poem content, through the
					// system share chooser.
					case ACTION_SHARE:
						Poem poem = AppContext.getDbManager().getPoemById(id);
						TDevice.showSystemShareOption(DetailActivity.this, poem.getFormatTitle() + "\n", poem.getContent());
						break;
					case ACTION_REPORT:
						((CommonDetailFragment) currentFragment).onReportMenuClick();
						break;
					// Shows the emoji input and toggles the soft keyboard; the resize mode keeps
					// the input visible above the keyboard.
					case ACTION_WRITE_COMMENT:
						getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.footer_menu_slide_in, R.anim.footer_menu_slide_out).replace(R.id.emoji_keyboard, emojiFragment).commit();
						InputMethodManager inputMethodManager = (InputMethodManager) DetailActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.toggleSoftInput(InputMethodManager.RESULT_UNCHANGED_SHOWN, InputMethodManager.HIDE_NOT_ALWAYS);
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
						break;
					case ACTION_FAVORITE:
						// Not logged in opens the login screen with request code 10001 instead of
						// changing the favorite.
						if (!AppContext.getInstance().isLogin()) {
							Intent loginIntent = new Intent(DetailActivity.this, LoginActivity.class);
							startActivityForResult(loginIntent, 10001);
						} else {
							final SQLiteDatabase db = AppContext.getDataBase();
							if (isCollected) {
								// Unfavoriting looks up the user's tab 1 Collection for this poem
								// and deletes the first match; the local row is reset only after
								// the server delete succeeds.
								BmobQuery<Collection> query = new BmobQuery<Collection>();
								query.addWhereEqualTo("userId", AppContext.getInstance().getLoginUser().getObjectId());
								// The poem's Collection was saved with setArticleId, so it is found
								// by articleId.
								query.addWhereEqualTo("articleId", String.valueOf(id));
								query.addWhereEqualTo("tabType", 1);
								query.findObjects(DetailActivity.this, new FindListener<Collection>() {

									@Override
									public void onError(int arg0, String arg1) {
									}

									@Override
									public void onSuccess(List<Collection> collections) {
										// An empty result deletes nothing and leaves isCollected
										// true.
										if (collections.size() > 0) {
											Collection c = collections.get(0);
											c.delete(DetailActivity.this, new DeleteListener() {

												@Override
												public void onFailure(int arg0, String arg1) {
													Toast.makeText(mContext, "取消收藏失败！", Toast.LENGTH_SHORT).show();
												}

												@Override
												public void onSuccess() {
													// Writes 0 into the local poem row, the value
													// setQuanjiView reads as not collected.
													db.execSQL(String.format("UPDATE poem SET isCollected = %d WHERE _id = %d;", 0, id));
													Toast.makeText(mContext, "取消收藏成功", Toast.LENGTH_SHORT).show();
													setCollectionStatus(false);
													isCollected = false;
												}
											});
										}
									}
								});
							} else {
								Date date = new Date();
								long time = date.getTime();

								// Milliseconds divided by 1000 give whole seconds, so 12,345 ms
								// becomes 12; the int cast holds values up to 2,147,483,647
								// seconds.
								final int collectTime = (int) (time / 1000);

								Collection collection = new Collection();
								collection.setArticleId(String.valueOf(id));
								collection.setCollectedTime(collectTime);
								collection.setUserId(AppContext.getInstance().getLoginUser().getObjectId());
								collection.setTabType(1);
								collection.save(DetailActivity.this, new SaveListener() {

									@Override
									public void onFailure(int arg0, String arg1) {
										Toast.makeText(mContext, "收藏失败！", Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onSuccess() {
										// Stores the positive collect time in the local row, the
										// kind of value setQuanjiView treats as collected.
										db.execSQL(String.format("UPDATE poem SET isCollected = %d WHERE _id = %d;", collectTime, id));
										Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();

										setCollectionStatus(true);
										isCollected = true;
									}

								});
							}
						}
						break;
					default:
						break;
					}
				}
			});
		}
	}
	
	/**
	 * Original article setup: the count comes from the extra, the favorite state from AppContext's
	 * per-user cache of collected objectIds, then the same two layouts as for poems with
	 * article-specific share and favorite handling.
	 */
	private void setOriginalView(final Intent intent){
		setArticleCommentCount(intent.getIntExtra("commentCount", 0));
		
		// Reset first so a logged-out user, a missing cache entry or an objectId not in the list
		// all mean not collected.
		isCollected = false;
		
		if(AppContext.getInstance().isLogin()){
			String userId = AppContext.getInstance().getLoginUser().getObjectId();
			// The cache maps a user objectId to the list of Original objectIds that user has
			// collected.
			if(AppContext.getOriginalCollectionsMap().containsKey(userId)){
				ArrayList<String> collections = (ArrayList<String>) AppContext.getOriginalCollectionsMap().get(userId);
				if(collections.contains(getOriginalArticelId()))
					isCollected = true;
			}
		}
		

		if (isCollected) {
			setCollectionStatus(true);
		} else {
			setCollectionStatus(false);
		}

		detailType = intent.getIntExtra("detailType", 0);

		mContext = this;

		if(detailType == 1)
		{
			commentFrament = new CommentFrament();
			getSupportFragmentManager().beginTransaction().replace(R.id.content_container, commentFrament).commit();
			getSupportFragmentManager().beginTransaction().replace(R.id.emoji_keyboard, emojiFragment, getString(R.string.comment_tag)).commit();
		}else {
			getSupportFragmentManager().beginTransaction().replace(R.id.content_container, originalContentFragment).commit();
			getSupportFragmentManager().beginTransaction().replace(R.id.emoji_keyboard, toolFragment).commit();
			
			toolFragment.setOnActionClickListener(new ToolbarFragment.OnActionClickListener() {

				@Override
				public void onActionClick(ToolbarFragment.ToolAction action) {
					
					switch (action) {
					case ACTION_CHANGE:
						getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.footer_menu_slide_in, R.anim.footer_menu_slide_out).replace(R.id.emoji_keyboard, emojiFragment).commit();
						break;
					case ACTION_VIEW_COMMENT:
						commentFrament = new CommentFrament();
						getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_container, commentFrament).replace(R.id.emoji_keyboard, emojiFragment, getString(R.string.comment_tag)).commit();
						break;
					case ACTION_SHARE:
						// Shares the "content" extra as text, with an empty second argument.
						TDevice.showSystemShareOption(DetailActivity.this, intent.getStringExtra("content"), "");
						break;
					case ACTION_REPORT:
						((CommonDetailFragment) currentFragment).onReportMenuClick();
						break;
					case ACTION_WRITE_COMMENT:
						getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.footer_menu_slide_in, R.anim.footer_menu_slide_out).replace(R.id.emoji_keyboard, emojiFragment).commit();
						InputMethodManager inputMethodManager = (InputMethodManager) DetailActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.toggleSoftInput(InputMethodManager.RESULT_UNCHANGED_SHOWN, InputMethodManager.HIDE_NOT_ALWAYS);
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
						break;
					case ACTION_FAVORITE:
						if (!AppContext.getInstance().isLogin()) {
							Intent loginIntent = new Intent(DetailActivity.this, LoginActivity.class);
							startActivityForResult(loginIntent, 10001);
						} else {
							// Same flow as for poems, but the Collection is keyed by the article
							// objectId with tabType 2, and success updates and saves the
							// AppContext cache instead of a local table.
							if (isCollected) {
								BmobQuery<Collection> query = new BmobQuery<Collection>();
								query.addWhereEqualTo("userId", AppContext.getInstance().getLoginUser().getObjectId());
								query.addWhereEqualTo("articleId", getOriginalArticelId());
								query.addWhereEqualTo("tabType", 2);
								query.findObjects(DetailActivity.this, new FindListener<Collection>() {

									@Override
									public void onError(int arg0, String arg1) {
									}

									@Override
									public void onSuccess(List<Collection> collections) {
										if (collections.size() > 0) {
											Collection c = collections.get(0);
											c.delete(DetailActivity.this, new DeleteListener() {

												@Override
												public void onFailure(int arg0, String arg1) {
													Toast.makeText(mContext, "取消收藏失败！", Toast.LENGTH_SHORT).show();
												}

												@Override
												public void onSuccess() {
													Toast.makeText(mContext, "取消收藏成功", Toast.LENGTH_SHORT).show();
													setCollectionStatus(false);
													isCollected = false;
													String userId = AppContext.getInstance().getLoginUser().getObjectId();
													if (AppContext.getOriginalCollectionsMap().containsKey(userId)) {
														ArrayList<String> collections = (ArrayList<String>) AppContext.getOriginalCollectionsMap().get(userId);
														// remove by value takes out the first occurrence of
														// the objectId string from the cached list.
														collections.remove(getOriginalArticelId());
													}
													AppContext.saveOrignalCollectionToCache();
												}
											});
										}
									}
								});
							} else {
								Date date = new Date();
								long time = date.getTime();

								final int collectTime = (int) (time / 1000);

								Collection collection = new Collection();
								collection.setArticleId(getOriginalArticelId());
								collection.setCollectedTime(collectTime);
								collection.setUserId(AppContext.getInstance().getLoginUser().getObjectId());
								collection.setTabType(2);
								
								// A bare Original holding only its objectId is attached as a
								// pointer so the Collection links to the article.
								Original original = new Original();
								original.setObjectId(originalArticleId);
								collection.setOriginal(original);
								collection.save(DetailActivity.this, new SaveListener() {

									@Override
									public void onFailure(int arg0, String arg1) {
										Toast.makeText(mContext, "收藏失败！", Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onSuccess() {

										Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();

										setCollectionStatus(true);
										isCollected = true;
										String userId = AppContext.getInstance().getLoginUser().getObjectId();
										// Creates the user's list on the first favorite so later
										// lookups in setOriginalView find it; add does not check
										// whether the objectId is already present.
										if (AppContext.getOriginalCollectionsMap().containsKey(userId)) {
											ArrayList<String> collections = (ArrayList<String>) AppContext.getOriginalCollectionsMap().get(AppContext.getInstance().getLoginUser().getObjectId());
											collections.add(getOriginalArticelId());
										} else {
											ArrayList<String> collections = new ArrayList<String>();
											collections.add(getOriginalArticelId());
											AppContext.getOriginalCollectionsMap().put(userId, collections);
										}
										AppContext.saveOrignalCollectionToCache();
									}

								});
							}
						}
						break;
					default:
						break;
					}
				}
			});
		}
	}
	/**
	 * Mirrors setOriginalView for Topic articles, using the topic collection cache, tabType 3 and
	 * a Topic pointer on the Collection.
	 */
	private void setTopicView(final Intent intent){
		setArticleCommentCount(intent.getIntExtra("commentCount", 0));
		
		isCollected = false;
		
		if(AppContext.getInstance().isLogin()){
			String userId = AppContext.getInstance().getLoginUser().getObjectId();
			// The topic cache maps a user objectId to the list of Topic objectIds that user has
			// collected.
			if(AppContext.getTopicCollectionsMap().containsKey(userId)){
				ArrayList<String> collections = (ArrayList<String>) AppContext.getTopicCollectionsMap().get(userId);
				if(collections.contains(getTopicArticelId()))
					isCollected = true;
			}
		}

		if (isCollected) {
			setCollectionStatus(true);
		} else {
			setCollectionStatus(false);
		}

		detailType = intent.getIntExtra("detailType", 0);

		mContext = this;

		if(detailType == 1)
		{
			commentFrament = new CommentFrament();
			getSupportFragmentManager().beginTransaction().replace(R.id.content_container, commentFrament).commit();
			getSupportFragmentManager().beginTransaction().replace(R.id.emoji_keyboard, emojiFragment, getString(R.string.comment_tag)).commit();
		}else {
			getSupportFragmentManager().beginTransaction().replace(R.id.content_container, topicContentFragment).commit();
			getSupportFragmentManager().beginTransaction().replace(R.id.emoji_keyboard, toolFragment).commit();
			
			toolFragment.setOnActionClickListener(new ToolbarFragment.OnActionClickListener() {

				@Override
				public void onActionClick(ToolbarFragment.ToolAction action) {
					
					switch (action) {
					case ACTION_CHANGE:
						getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.footer_menu_slide_in, R.anim.footer_menu_slide_out).replace(R.id.emoji_keyboard, emojiFragment).commit();
						break;
					case ACTION_VIEW_COMMENT:
						commentFrament = new CommentFrament();
						getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_container, commentFrament).replace(R.id.emoji_keyboard, emojiFragment, getString(R.string.comment_tag)).commit();
						break;
					case ACTION_SHARE:
						TDevice.showSystemShareOption(DetailActivity.this, intent.getStringExtra("content"), "");
						break;
					case ACTION_REPORT:
						((CommonDetailFragment) currentFragment).onReportMenuClick();
						break;
					case ACTION_WRITE_COMMENT:
						getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.footer_menu_slide_in, R.anim.footer_menu_slide_out).replace(R.id.emoji_keyboard, emojiFragment).commit();
						InputMethodManager inputMethodManager = (InputMethodManager) DetailActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.toggleSoftInput(InputMethodManager.RESULT_UNCHANGED_SHOWN, InputMethodManager.HIDE_NOT_ALWAYS);
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
						break;
					case ACTION_FAVORITE:
						if (!AppContext.getInstance().isLogin()) {
							Intent loginIntent = new Intent(DetailActivity.this, LoginActivity.class);
							startActivityForResult(loginIntent, 10001);
						} else {
							if (isCollected) {
								BmobQuery<Collection> query = new BmobQuery<Collection>();
								query.addWhereEqualTo("userId", AppContext.getInstance().getLoginUser().getObjectId());
								query.addWhereEqualTo("articleId", getTopicArticelId());
								query.addWhereEqualTo("tabType", 3);
								query.findObjects(DetailActivity.this, new FindListener<Collection>() {

									@Override
									public void onError(int arg0, String arg1) {
									}

									@Override
									public void onSuccess(List<Collection> collections) {
										if (collections.size() > 0) {
											Collection c = collections.get(0);
											c.delete(DetailActivity.this, new DeleteListener() {

												@Override
												public void onFailure(int arg0, String arg1) {
													Toast.makeText(mContext, "取消收藏失败！", Toast.LENGTH_SHORT).show();
												}

												@Override
												public void onSuccess() {
													Toast.makeText(mContext, "取消收藏成功", Toast.LENGTH_SHORT).show();
													setCollectionStatus(false);
													isCollected = false;
													String userId = AppContext.getInstance().getLoginUser().getObjectId();
													if (AppContext.getTopicCollectionsMap().containsKey(userId)) {
														ArrayList<String> collections = (ArrayList<String>) AppContext.getTopicCollectionsMap().get(userId);
														// Removes the first occurrence of this Topic
														// objectId, then the cache is saved even when the
														// user had no entry.
														collections.remove(getTopicArticelId());
													}
													AppContext.saveTopicCollectionToCache();
												}
											});
										}
									}
								});
							} else {
								Date date = new Date();
								long time = date.getTime();

								final int collectTime = (int) (time / 1000);

								Collection collection = new Collection();
								collection.setArticleId(getTopicArticelId());
								collection.setCollectedTime(collectTime);
								collection.setUserId(AppContext.getInstance().getLoginUser().getObjectId());
								collection.setTabType(3);
								
								// A bare Topic holding only its objectId links the Collection to
								// the article.
								Topic topic = new Topic();
								topic.setObjectId(topicArticleId);
								collection.setTopic(topic);
								collection.save(DetailActivity.this, new SaveListener() {

									@Override
									public void onFailure(int arg0, String arg1) {
										Toast.makeText(mContext, "收藏失败！", Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onSuccess() {

										Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();

										setCollectionStatus(true);
										isCollected = true;
										String userId = AppContext.getInstance().getLoginUser().getObjectId();
										// Creates the user's topic list on the first favorite;
										// duplicates are not checked before adding.
										if (AppContext.getTopicCollectionsMap().containsKey(userId)) {
											ArrayList<String> collections = (ArrayList<String>) AppContext.getTopicCollectionsMap().get(AppContext.getInstance().getLoginUser().getObjectId());
											collections.add(getTopicArticelId());
										} else {
											ArrayList<String> collections = new ArrayList<String>();
											collections.add(getTopicArticelId());
											AppContext.getTopicCollectionsMap().put(userId, collections);
										}
										AppContext.saveTopicCollectionToCache();
									}

								});
							}
						}
						break;
					default:
						break;
					}
				}
			});
		}
	}
	
	/**
	 * Returns the tabType read in initView, or -1 if the extra was absent.
	 */
	public int getCurrentTabType() {
		return tabType;
	}
	
	/**
	 * Counts Comment rows whose poemId equals the given id and shows the result on the toolbar; on
	 * failure mCommentCount keeps its previous value.
	 */
	private void setQuanjiCommentCount(int poemId){
		BmobQuery<Comment> query = new BmobQuery<Comment>();
		query.addWhereEqualTo("poemId", poemId);
		query.count(this, Comment.class, new CountListener(){

			@Override
			public void onFailure(int arg0, String arg1) {
			}

			@Override
			public void onSuccess(int count) {
				mCommentCount = count;
				toolFragment.setCommentCount(mCommentCount);
			}
			
		});
	}
	/**
	 * Sets the count at once from the intent value, which is 0 when the "commentCount" extra is
	 * missing.
	 */
	private void setArticleCommentCount(int comment){
		mCommentCount = comment;
		toolFragment.setCommentCount(mCommentCount);
	}
}
