/*
 * Shows one discussion topic built from the hosting activity's intent extras: title, HTML content
 * with emoji, an attached image, author name, avatar and time. The image comes from the app-wide
 * server-to-local path map, else from the local path extra, else from a download from Bmob's file
 * service. When the logged-in user wrote the topic, a delete option appears. Confirming it deletes
 * the topic and, only after that succeeds, removes matching Collection rows, broadcasts the
 * deleted id, clears a cache and closes the activity. The avatar comes from AppContext's user map,
 * or from a username query whose result is added to that map.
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
import com.telnevex.libai.bean.Topic;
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

public class TopicContentFragment extends Fragment {
	private int id;
	private Context mContext;
	private Menu menu;
	private ScrollView svComment;
	private LinearLayout llComment;
	private PullToRefreshListView lvCommentPullToRefresh;
	private ArrayList<MyComment> comments;
	private EditText etComment;
	private Button buttonComment;
	private ImageView ivWrite;
	private Topic topic;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_topic_content, container, false);
		Intent intent = getActivity().getIntent();
		// The topic object is reused across view recreation, but every field below is overwritten
		// from the intent each time.
		if (topic == null)
		{
			topic = new Topic();
		}
		User user = new User();
		user.setUsername(intent.getStringExtra("userName"));
		user.setObjectId(intent.getStringExtra("userId"));
		topic.setUser(user);
		topic.setObjectId(intent.getStringExtra("objectId"));
		topic.setTitle(intent.getStringExtra("title"));
		topic.setContent(intent.getStringExtra("content"));
		topic.setLocalImagePath(intent.getStringExtra("localImagePath"));
		topic.setServerImagePath(intent.getStringExtra("serverImagePath"));
		((DetailActivity)getActivity()).setActionBarTitle("讨论");
		TextView tvTitle = (TextView)view.findViewById(R.id.tv_topic_title);
		if (StringUtils.isEmpty(topic.getTitle()))
		{
			tvTitle.setVisibility(View.GONE);
		}else
		{
			tvTitle.setText(topic.getTitle());
		}
		TextView tvDelete = (TextView)view.findViewById(R.id.tv_topic_delete);
		View viewUp = view.findViewById(R.id.view_topic_delete_up);
		View viewDown = view.findViewById(R.id.view_topic_delete_down);
		// The && order means getLoginUser is only consulted when isLogin is true; the topic's
		// author id comes from the "userId" extra.
		if (AppContext.getInstance().isLogin() && topic.getUser().getObjectId().equals(AppContext.getInstance().getLoginUser().getObjectId()))
		{
			tvDelete.setVisibility(View.VISIBLE);
			viewUp.setVisibility(View.VISIBLE);
			viewDown.setVisibility(View.VISIBLE);
			tvDelete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DialogHelp.getConfirmDialog(getActivity(), "确定删除该主题？", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The activity is taken once here: the collection lookup answers after it is
							// finished and detached.
							final Activity activity = getActivity();
							topic.delete(activity, new DeleteListener() {
								
								@Override
								public void onSuccess() {
									// This lookup starts only after the topic itself is deleted,
									// so a failed topic delete leaves the collections alone.
									BmobQuery<Collection> query = new BmobQuery<Collection>();
									//按收藏类别查询
									query.addWhereEqualTo("tabType", 3);
									//按用户进行查询
									query.addWhereEqualTo("userId", topic.getUser().getObjectId());
									//按主题的编号进行查询
									query.addWhereEqualTo("articleId", topic.getObjectId());
									query.findObjects(activity, new FindListener<Collection>() {
									
										@Override
										public void onSuccess(List<Collection> list) {
											// Each matching collection is deleted without a result
											// listener.
											for (Collection collection : list)
											{
												collection.delete(activity);
											}
											
										}
									
										@Override
										public void onError(int arg0, String arg1) {
											AppContext.showToast("删除异常！");
										}
										
									});
									// The broadcast and finish run right after the lookup starts,
									// without waiting for it to answer.
									Intent i = new Intent("com.telnevex.libai.action.delete_topic_item");
									i.putExtra("articleId", topic.getObjectId());
									activity.sendBroadcast(i);
									AppContext.clearCache(3);
									AppContext.showToast("删除成功！");
									activity.finish();
								}
								
								
								@Override
								public void onFailure(int arg0, String arg1) {
									AppContext.showToast("删除异常！");
								}
							});
							
						}
						
						
					}).show();
				}
			});
		}
		// Text is shown only when the content is not an image URL; otherwise the text view keeps
		// its layout default.
		if (!StringUtils.isImgUrl(topic.getContent()))
		{
			Spanned span = Html.fromHtml(TweetTextView.modifyPath(topic.getContent()));
			// Only the plain text of the parsed HTML reaches displayEmoji, so any styling spans
			// from fromHtml are dropped.
			span = InputHelper.displayEmoji(getActivity().getResources(), span.toString());
			TextView etContent = (TextView)view.findViewById(R.id.tv_topic_content);
			etContent.setText(span);
		}
		final ImageView imageView = (ImageView)view.findViewById(R.id.original_content_image);
		if (!StringUtils.isEmpty(topic.getServerImagePath()))
		{
			if (AppContext.getServerToLocalImageMap().containsKey(topic.getServerImagePath()))
			{
				imageView.setImageBitmap(ImageUtils.getBitmapByPath(AppContext.getServerToLocalImageMap().get(topic.getServerImagePath())));
			}else
			{
				if (!StringUtils.isEmpty(topic.getLocalImagePath()))
				{
					imageView.setImageBitmap(ImageUtils.getBitmapByPath(topic.getLocalImagePath()));
				}else
				{
					BmobProFile.getInstance(getActivity()).download(topic.getServerImagePath(), new DownloadListener() {
						
						@Override
						public void onSuccess(String fileName) {
							// The downloaded file is decoded as a thumbnail bounded by 480 x 320
							// rather than at full size.
							imageView.setImageBitmap(ImageUtils.loadImgThumbnail(fileName, 480, 320));
							// Stores the downloaded path on the topic only, not in the server-to-local
							// map; the image tap falls back to it.
							topic.setLocalImagePath(fileName);
						}
						
						@Override
						public void onProgress(String arg0, int arg1) {
						}
						
						@Override
						public void onError(int arg0, String arg1) {
						}
					});
				}
			}
		}else
		{
			imageView.setVisibility(View.GONE);
		}
		// The listener is attached even when the image view is hidden, and it does nothing when no
		// path is known.
		imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// The full image opens from the server-to-local map entry, else from the local path
				// shown or downloaded here.
				String filePath = AppContext.getServerToLocalImageMap().get(topic.getServerImagePath());
				if (StringUtils.isEmpty(filePath))
				{
					filePath = topic.getLocalImagePath();
				}
				if (!StringUtils.isEmpty(filePath))
				{
					File file = new File(filePath);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "image/*");
					getActivity().startActivity(intent);
				}
			}
		});
		TextView name = (TextView)view.findViewById(R.id.tv_square_name);
		name.setText(topic.getUser().getUsername());
		TextView publishTime = (TextView)view.findViewById(R.id.tv_square_time);
		// The time shown is the "updatedAt" extra turned into relative text by friendly_time.
		publishTime.setText(StringUtils.friendly_time(intent.getStringExtra("updatedAt")));
		final ImageView userImage = (ImageView)view.findViewById(R.id.square_user_image);
		// The default face stays visible until a matching user is found.
		userImage.setImageResource(R.drawable.widget_dface);
		final String userName = topic.getUser().getUsername();
		if (!StringUtils.isEmpty(userName))
		{
			if (AppContext.getUserMap().containsKey(userName))
			{
				AppContext.setUserFaceImage((User) AppContext.getUserMap().get(userName), userImage);
			}else
			{
				BmobQuery<User> query = new BmobQuery<User>();
				query.addWhereEqualTo("username", userName);
				query.findObjects(getActivity(), new FindListener<User>(){

					@Override
					public void onSuccess(List<User> list) {
						if (list.size() > 0)
						{
							AppContext.setUserFaceImage(list.get(0), userImage);
							// Caching the user and saving the map lets later views fill the avatar
							// without a query.
							AppContext.getUserMap().put(userName, list.get(0));
							AppContext.saveCacheAMapUser();
						}
					}

					@Override
					public void onError(int arg0, String arg1) {
					}
					
				});
			}
			
		}
		return view;
	}
	
	/**
	 * Returns the title from its first "《" to the end; if the title has none, indexOf gives -1 and
	 * substring throws StringIndexOutOfBoundsException.
	 */
	private String formatTitle(String title)
	{
		return title.substring(title.indexOf("《"),title.length());
	}

}
