/*
 * Builds the detail view of one original work from the extras of the hosting activity's intent,
 * which fill a reused Original model. It shows the text, title, image, author name, relative time
 * and author face. Only the author, when logged in, gets a delete action. Deleting the work on the
 * server first removes its collection and square records, broadcasts the removal, clears the
 * cached column and closes the activity. Images and user records are looked up in AppContext's
 * shared maps before any network call, and lookups by username are written back to the user map
 * and saved.
 */
package com.telnevex.libai.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.DeleteListener;
import cn.bmob.v3.listener.FindListener;

import com.bmob.BmobProFile;
import com.bmob.btp.callback.DownloadListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telnevex.libai.AppContext;
import com.telnevex.libai.R;
import com.telnevex.libai.activity.DetailActivity;
import com.telnevex.libai.bean.Collection;
import com.telnevex.libai.bean.Original;
import com.telnevex.libai.bean.Square;
import com.telnevex.libai.bean.User;
import com.telnevex.libai.emoji.InputHelper;
import com.telnevex.libai.mode.MyComment;
import com.telnevex.libai.util.DialogHelp;
import com.telnevex.libai.util.ImageUtils;
import com.telnevex.libai.util.StringUtils;
import com.telnevex.libai.widget.TweetTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OriginalContentFragment extends Fragment{
	private Context mContext;
	private PullToRefreshListView lvCommentPullToRefresh;
	private ImageView ivWrite;// 写评论图片
	private EditText etComment;// 评论内容
	private ScrollView svComment;
	private LinearLayout llComment;
	private Button buttonComment;
	private int id;
	private ArrayList<MyComment> comments;
	/**
	 * Created once and kept across view recreations; each onCreateView overwrites its user, id,
	 * title, content and image paths from the intent.
	 */
	private Original original;
	private Menu menu;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_original_content, container, false);
		
		Intent intent = getActivity().getIntent();
		
		// Reusing the same object lets the download callback and click listeners from an earlier
		// view still see the current paths.
		if (original == null) {
			original = new Original();
		}
		User user = new User();
		user.setUsername( intent.getStringExtra("userName"));
		user.setObjectId( intent.getStringExtra("userId"));
		original.setUser(user);
		original.setObjectId(intent.getStringExtra("objectId"));
		original.setTitle(intent.getStringExtra("title"));
		original.setContent(intent.getStringExtra("content"));
		original.setLocalImagePath(intent.getStringExtra("localImagePath"));
		original.setServerImagePath(intent.getStringExtra("serverImagePath"));
		
		((DetailActivity)getActivity()).setActionBarTitle("原创");
		
		// Content that is an image URL is not set as text. Otherwise the HTML is parsed, but
		// span.toString() drops its formatting, so only the plain text goes to the emoji
		// converter.
		if(!StringUtils.isImgUrl(original.getContent())){
			Spanned span = Html.fromHtml(TweetTextView
					.modifyPath(original.getContent()));
			span = InputHelper.displayEmoji(getActivity().getResources(), span.toString());
			((TextView)view.findViewById(R.id.tv_original_content)).setText(span);
		}
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_original_title);
		// A title that is empty or missing hides the view, so no blank line is left above the
		// content.
		if (StringUtils.isEmpty(original.getTitle())) {
			tvTitle.setVisibility(View.GONE);
		} else {
			tvTitle.setText(original.getTitle());
		}
		
		TextView tvDelete = (TextView) view.findViewById(R.id.tv_original_delete);
		View viewUp = view.findViewById(R.id.view_original_delete_up);
		View viewDown = view.findViewById(R.id.view_original_delete_down);
		// 只能删除自己的
		if (AppContext.getInstance().isLogin()
				&& original.getUser()
						.getObjectId()
						.equals(AppContext.getInstance().getLoginUser()
								.getObjectId())) {
			tvDelete.setVisibility(View.VISIBLE);
			viewUp.setVisibility(View.VISIBLE);
			viewDown.setVisibility(View.VISIBLE);
			tvDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogHelp.getConfirmDialog(getActivity(),
							"确定删除该作品？",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// The server delete must succeed before any cleanup runs; on
									// failure nothing else is touched and only a toast is shown.
									// The activity is taken once here: the cleanup callbacks may answer
									// after it is finished and detached.
									final Activity activity = getActivity();
									original.delete(activity,
											new DeleteListener() {
												@Override
												public void onSuccess() {
													// 删除收藏中的对应数据
													BmobQuery<Collection> collectionQuery = new BmobQuery<>();
													// Type 2 is the same number passed to clearCache
													// below, so both steps act on the original-work
													// column.
													collectionQuery.addWhereEqualTo("tabType", 2);
													// The author id is used here; it matches the
													// logged-in user, since the delete action is only
													// shown to the author.
													collectionQuery.addWhereEqualTo("userId", original.getUser().getObjectId());
													collectionQuery.addWhereEqualTo("articleId", original.getObjectId());
													collectionQuery.findObjects(activity, new FindListener<Collection>() {
														
														@Override
														public void onError(int code, String msg) {
															AppContext.showToast("删除异常！");
														}
														
														@Override
														public void onSuccess(List<Collection> list) {
															// Each collection is deleted with no listener, so a
															// failure for one entry is not reported and does not
															// stop the others.
															for(Collection c : list){
																c.delete(activity);
															}
															
														}
													});

													// 通知被删除作品的Item
													Intent i = new Intent(
															"com.telnevex.libai.action.delete_original_item");
													i.putExtra(
															"articleId",
															original.getObjectId());
													activity
															.sendBroadcast(i);
													// 清理原创栏目的缓存
													AppContext
															.clearCache(2);

													// Squares are matched by their pointer to this
													// Original, which needs the objectId set from the
													// intent.
													BmobQuery<Square> query = new BmobQuery<>();
													query.addWhereEqualTo(
															"original",
															original);
													query.findObjects(
															activity,
															new FindListener<Square>() {
																@Override
																public void onSuccess(
																		List<Square> object) {
																	// An empty or null result still reaches the success
																	// toast; only a query error shows the failure toast.
																	if (object != null
																			&& object
																					.size() > 0)
																		for (Square square : object) {
																			square.delete(activity);
																		}
																	AppContext
																			.showToastShort(R.string.delete_success);
																}

																@Override
																public void onError(
																		int code,
																		String msg) {
																	AppContext.showToast("删除异常！");
																}
															});

													// The queries above are asynchronous; the activity
													// is finished right away, so their callbacks may run
													// after it is gone and use the activity taken above.
													AppContext.showToast("删除成功！");
													activity.finish();// 关闭Activity
												}

												@Override
												public void onFailure(int code,
														String msg) {
													AppContext.showToast("删除异常！");
												}
											});

								}
							}).show();
				}
			});
		}
		
		final ImageView imageView = (ImageView) view.findViewById(R.id.original_content_image);
		
		// Three sources are tried in turn: a local file recorded in the shared server-to-local
		// map, then the local path passed in the intent, then a download of the server file.
		if(!StringUtils.isEmpty(original.getServerImagePath())){
			if (AppContext.getServerToLocalImageMap().containsKey(
					original.getServerImagePath())) {
				imageView.setImageBitmap(ImageUtils.getBitmapByPath(
						AppContext.getServerToLocalImageMap().get(
								original.getServerImagePath())));
				
			} else {
			
				if (!StringUtils.isEmpty(original.getLocalImagePath())) {
					imageView.setImageBitmap(ImageUtils
							.getBitmapByPath(original.getLocalImagePath()));

				} else {
					// Download errors and progress are ignored, so the image view stays empty if
					// the download fails.
					BmobProFile.getInstance(getActivity()).download(
							original.getServerImagePath(),
							new DownloadListener() {

								@Override
								public void onError(int code, String msg) {

								}

								@Override
								public void onProgress(String path, int progress) {

								}

								@Override
								public void onSuccess(String path) {

									// 原创仅需要显示一张图片
									imageView.setImageBitmap(ImageUtils.loadImgThumbnail(path,
											480,
											320));

									// The downloaded path is kept on this object, not added to the
									// shared map; the image tap falls back to it.
									original.setLocalImagePath(path);
								}
							});
				}
			}
		}else{
			imageView.setVisibility(View.GONE);
		}
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Images recorded in the shared map, else the local path shown or downloaded here,
				// open in an external viewer; otherwise the tap does nothing.
				String filePath = AppContext.getServerToLocalImageMap().get(original.getServerImagePath());
				if(StringUtils.isEmpty(filePath))
					filePath = original.getLocalImagePath();
				if(!StringUtils.isEmpty(filePath)){
					
						File file = new File(filePath);
						Intent openFile = new Intent(android.content.Intent.ACTION_VIEW);
						openFile.setDataAndType(Uri.fromFile(file), "image/*");
						getActivity().startActivity(openFile);
					
				}
				
			}
		});
		
		
		TextView name = (TextView) view.findViewById(R.id.tv_square_name);
		name.setText(original.getUser().getUsername());
		
		TextView publishTime = (TextView) view.findViewById(R.id.tv_square_time);
		// The updatedAt extra is shown as a friendly relative time rather than as the raw string.
		publishTime.setText(StringUtils.friendly_time(intent.getStringExtra("updatedAt")));
		
		final ImageView userImage = (ImageView) view.findViewById(R.id.square_user_image);
		
		// The default face is set first, so it stays in place until a lookup succeeds, and also
		// when no user is found or the query fails.
		userImage.setImageResource(R.drawable.widget_dface);
		final String userName = original.getUser().getUsername();
		if (!StringUtils.isEmpty(userName)) {
			// The shared user map is keyed by username, so a hit skips the server query entirely.
			if (AppContext.getUserMap().containsKey(userName)) {
				AppContext.setUserFaceImage(
						AppContext.getUserMap().get(userName), userImage);
			} else {
				BmobQuery<User> bmobQuery = new BmobQuery<User>();
				bmobQuery.addWhereEqualTo("username", userName);

				bmobQuery.findObjects(getActivity(),
						new FindListener<User>() {

							@Override
							public void onError(int code, String msg) {

							}

							@Override
							public void onSuccess(List<User> list) {
								// Only the first user with this username is used, cached in the
								// map and saved, so later views of the same author need no query.
								if (list.size() > 0) {
									AppContext.setUserFaceImage(list.get(0),
											userImage);

									AppContext.getUserMap().put(userName,
											list.get(0));
									AppContext.saveCacheAMapUser();
								}
							}
						});
			}
		}
		
		return view;
	}
	
	/**
	 * Returns the text from the first 《 to the end, e.g. "诗集《静夜思》" gives "《静夜思》". A title without
	 * 《 makes indexOf return -1, and substring then throws.
	 */
	private String formatTitle(String title){
		return title.substring(title.indexOf("《"), title.length());
	}
	
}
