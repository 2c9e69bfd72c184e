/*
 * Binds a list of Topic posts to list_item_topic rows, following the same flow as the Original
 * rows but with tabType 3 on click. Each bind fills title, HTML summary with emoji, an optional
 * picture, the author's name, face and update time, and the comment count. Pictures come from the
 * shared server-to-local map, the topic's own local path, or a Bmob download, in that order. Faces
 * come from the shared user map or a Bmob username query. Both async paths check a view tag before
 * showing their result, then cache it in AppContext and save the cache.
 */
package com.telnevex.libai.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.bmob.BmobProFile;
import com.bmob.btp.callback.DownloadListener;
import com.telnevex.libai.AppContext;
import com.telnevex.libai.R;
import com.telnevex.libai.activity.DetailActivity;
import com.telnevex.libai.bean.Topic;
import com.telnevex.libai.bean.User;
import com.telnevex.libai.cache.CacheManager;
import com.telnevex.libai.emoji.InputHelper;
import com.telnevex.libai.util.ImageUtils;
import com.telnevex.libai.util.StringUtils;
import com.telnevex.libai.util.ViewHolder;
import com.telnevex.libai.widget.TweetTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TopicAdapter extends BaseAdapter{

	/**
	 * Replaced on every bind, so this field and llSquareComment refer only to the last bound row's
	 * views.
	 */
	private TextView tvSquareCommentCount;
	private LinearLayout llSquareComment;
	
	private ArrayList<Topic> topics;
	private Context context;
	
	public TopicAdapter(ArrayList<Topic> topics, Context context){
		this.topics = topics;		
		this.context = context; 		
	}
	
	@Override
	public int getCount() {
		return topics.size();
	}

	@Override
	public Object getItem(int position) {
		return topics.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids move with slots rather than topics.
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		LinearLayout ll = null;
		
		// A recycled row arrives with the earlier topic's state, which is why each view below is
		// set or reset on every call.
		if(convertView == null)  
			ll = (LinearLayout)LayoutInflater.from(context)
				                         .inflate(R.layout.list_item_topic, null);
		else 
			ll = (LinearLayout)convertView;
		
		final Topic topic = topics.get(position);
		
		//设置标题
		TextView title = ViewHolder.get(ll, R.id.tv_title);
		if(StringUtils.isEmpty(topic.getTitle()))
			title.setVisibility(View.GONE);
		else {
			// The title is made visible again because a recycled row may have had it hidden by an
			// empty title.
			title.setVisibility(View.VISIBLE);
			title.setText(topic.getTitle());			
		}
				
		//设置内容
		TextView content = ViewHolder.get(ll, R.id.tv_content);
				
		// An image-URL summary clears the content view, so a recycled row does not show the
		// previous topic's text.
		if(StringUtils.isImgUrl(topic.getSummaryContent()))
			content.setText("");
		else {
			// The summary goes through modifyPath and Html.fromHtml. toString then strips the
			// markup styling before displayEmoji builds the emoji-bearing Spanned that is shown.
			Spanned span = Html.fromHtml(TweetTextView.modifyPath(topic.getSummaryContent()));
			span = InputHelper.displayEmoji(parent.getContext().getResources(), span.toString());	
			content.setText(span);	
		}
		
		//设置图片
		final ImageView imageView = ViewHolder.get(ll, R.id.original_image);
		// The server path is set as the tag before branching, even when empty, so an earlier
		// download for this recycled row stops matching.
		imageView.setTag(topic.getServerImagePath());
		if(!StringUtils.isEmpty(topic.getServerImagePath())){
			imageView.setVisibility(View.VISIBLE);
			
			// A cache hit in the shared map wins. Otherwise the topic's own local path is used,
			// and only when that is empty is a download started.
			if(AppContext.getServerToLocalImageMap().containsKey(topic.getServerImagePath())){
				imageView.setImageBitmap(ImageUtils.getBitmapByPath(AppContext.getServerToLocalImageMap().get(topic.getServerImagePath())));
			}
			else{
				if(!StringUtils.isEmpty(topic.getLocalImagePath())){
					imageView.setImageBitmap(ImageUtils.getBitmapByPath(topic.getLocalImagePath()));
				}
				else {
					imageView.setVisibility(View.VISIBLE);
					
					// The view is cleared first and tagged with the server path; the bitmap is only
					// placed if the row still shows this item when the download ends. A failed
					// download leaves the view empty.
					imageView.setImageDrawable(null);
					BmobProFile.getInstance(context).download(topic.getServerImagePath(), new DownloadListener() {
						
						@Override
						public void onSuccess(String localImagePath) {
							// If the row was rebound while downloading, the tag no longer equals
							// this path and the bitmap is not placed. The topic and the shared map
							// still record the local path.
							if(topic.getServerImagePath().equals(imageView.getTag()))
								imageView.setImageBitmap(ImageUtils.loadImgThumbnail(localImagePath, 480, 320));
							topic.setLocalImagePath(localImagePath);
							
							AppContext.getServerToLocalImageMap().put(topic.getServerImagePath(), topic.getLocalImagePath());
							// The full map is saved under "server_to_local_image" after each
							// successful download, so it is written once per downloaded image.
							CacheManager.saveObject(context, (Serializable)AppContext.getServerToLocalImageMap(), "server_to_local_image");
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
		} else {
			imageView.setVisibility(View.GONE);
		}
			
		//设置发表者     
		TextView name = ViewHolder.get(ll, R.id.tv_square_name); 		
        name.setText(topic.getUser().getUsername());
        
        //设置更新时间
        TextView publishTime = ViewHolder.get(ll, R.id.tv_square_time);

        publishTime.setText(StringUtils.friendly_time(topic.getUpdatedAt()));
        	        
        //设置用户头像
        final ImageView userImage = ViewHolder.get(ll, R.id.square_user_image);
        // The face is reset to the default and tagged with the username first, so a stale face
        // from the recycled row is never kept and a late answer for another name is ignored.
        userImage.setImageResource(R.drawable.widget_dface);
        
        final String userName = topic.getUser().getUsername();
        userImage.setTag(userName);
         
        // An empty username skips both the cache and the query, leaving the default face.
        if(!StringUtils.isEmpty(userName)){
			 if(AppContext.getUserMap().containsKey(userName)){
			     AppContext.setUserFaceImage(AppContext.getUserMap().get(userName),userImage);
			 	}
			 else{
				BmobQuery<User> query = new BmobQuery<User>();
				query.addWhereEqualTo("username", userName);
				query.findObjects(context, new FindListener<User>() {
					@Override
					public void onSuccess(List<User> users) {
						if(users.size() > 0){
							if(userName.equals(userImage.getTag()))
								AppContext.setUserFaceImage(users.get(0),userImage);
                            // The first match is cached and the map saved even when the row has
                            // moved on. When no user matches, nothing is cached, so every bind of
                            // that name queries again.
                            AppContext.getUserMap().put(userName, users.get(0));
                            AppContext.saveCacheAMapUser();
						}
					}
					@Override           
					public void onError(int code, String msg) {
					}
				});
			 }
		 }
             
        tvSquareCommentCount = ViewHolder.get(ll, R.id.tv_action_comment_count);
        // The "" concatenation passes a String; a bare int would be taken as a resource id by
        // setText.
        tvSquareCommentCount.setText(""+topic.getCommentCount());
        
        llSquareComment = ViewHolder.get(ll, R.id.ll_square_comment);       
        llSquareComment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, DetailActivity.class);
				// The topic's object id goes in both "id" and "objectId", with detailType 1 and
				// tabType 3 identifying a topic.
				intent.putExtra("id", topic.getObjectId());
				intent.putExtra("detailType", 1);
				intent.putExtra("objectId", topic.getObjectId()); 
                intent.putExtra("tabType", 3); 				
				context.startActivity(intent);
			}
		});
		
		return ll;
	}
}
