/*
 * Binds a list of Original posts to list_item_original rows. Each row shows a title, an HTML
 * summary with emoji, an optional picture, the author's name and face, the update time and the
 * comment count. getView fills either a new row or a recycled one. For pictures and faces it
 * checks the maps shared through AppContext first and calls Bmob only on a miss: a file download
 * for pictures, a username query for faces. Each async answer is checked against a view tag before
 * it is shown, then stored in the shared map and saved. Tapping the comment area opens
 * DetailActivity for the post.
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
import com.telnevex.libai.bean.Original;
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

public class OriginalAdapter extends BaseAdapter{

	/**
	 * Reassigned on every getView, so this field and llSquareComment only ever point at the views
	 * of the row bound most recently, not at any given position.
	 */
	private TextView tvSquareCommentCount;
	private LinearLayout llSquareComment;
	
	private ArrayList<Original> originals;
	private Context context;
	
	public OriginalAdapter(ArrayList<Original> originals, Context context){
		this.originals = originals;		
		this.context = context; 		
	}
	
	@Override
	public int getCount() {
		return originals.size();
	}

	@Override
	public Object getItem(int position) {
		return originals.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the slot, not the post, when the list
		// is reordered.
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		LinearLayout ll = null;
		
		
		// A non-null convertView is a recycled row that still holds the previous item's state, so
		// every view below must be set or reset on each call.
		if(convertView == null)  
			ll = (LinearLayout)LayoutInflater.from(context)
				                         .inflate(R.layout.list_item_original, null);
		else 
			ll = (LinearLayout)convertView;
		
		final Original original = originals.get(position);
		
		//设置标题
		TextView title = ViewHolder.get(ll, R.id.tv_original_title);
		if(StringUtils.isEmpty(original.getTitle()))
			title.setVisibility(View.GONE);
		else {
			title.setVisibility(View.VISIBLE);
			title.setText(original.getTitle());			
		}
				
		//设置内容
		TextView content = ViewHolder.get(ll, R.id.tv_original_content);
				
		// When the summary is an image URL the content view is cleared, so a recycled row does not
		// keep the previous item's text here.
		if(StringUtils.isImgUrl(original.getSummaryContent()))
			content.setText("");
		else {
			// modifyPath rewrites the summary, which is then parsed as HTML and flattened with
			// toString. That drops the HTML styling, and displayEmoji builds a new Spanned from
			// the plain text.
			Spanned span = Html.fromHtml(TweetTextView.modifyPath(original.getSummaryContent()));
			span = InputHelper.displayEmoji(parent.getContext().getResources(), span.toString());	
			content.setText(span);	
		}
		
		//设置图片
		final ImageView imageView = ViewHolder.get(ll, R.id.original_image);
		// The tag is set before any branch, even to an empty path, so a download still running for
		// the row's earlier item no longer matches and skips this view.
		imageView.setTag(original.getServerImagePath());
		if(!StringUtils.isEmpty(original.getServerImagePath())){
			imageView.setVisibility(View.VISIBLE);
			
			// The lookup goes in order: the shared server-to-local map, then the path stored on
			// the item, and only if both miss, a download.
			if(AppContext.getServerToLocalImageMap().containsKey(original.getServerImagePath())){
				imageView.setImageBitmap(ImageUtils.getBitmapByPath(AppContext.getServerToLocalImageMap().get(original.getServerImagePath())));
			}
			else{
				if(!StringUtils.isEmpty(original.getLocalImagePath())){
					imageView.setImageBitmap(ImageUtils.getBitmapByPath(original.getLocalImagePath()));
				}
				else {
					imageView.setVisibility(View.VISIBLE);
					
					// The view is cleared first and tagged with the server path; the bitmap is only
					// placed if the row still shows this item when the download ends. A failed
					// download leaves the view empty.
					imageView.setImageDrawable(null);
					BmobProFile.getInstance(context).download(original.getServerImagePath(), new DownloadListener() {
						
						@Override
						public void onSuccess(String localImagePath) {
							// The row may have been recycled while downloading. If the tag is now
							// "b" and this path is "a", only the caches below are updated and the
							// view is left alone.
							if(original.getServerImagePath().equals(imageView.getTag()))
								imageView.setImageBitmap(ImageUtils.loadImgThumbnail(localImagePath, 480, 320));
							// The item and the shared map learn the local path even when the view
							// was skipped, so a later bind takes the cache branch. The whole map
							// is then saved through CacheManager under "server_to_local_image".
							original.setLocalImagePath(localImagePath);
							
							AppContext.getServerToLocalImageMap().put(original.getServerImagePath(), original.getLocalImagePath());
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
        name.setText(original.getUser().getUsername());
        
        //设置更新时间
        TextView publishTime = ViewHolder.get(ll, R.id.tv_square_time);

        publishTime.setText(StringUtils.friendly_time(original.getUpdatedAt()));
        	        
        //设置用户头像
        final ImageView userImage = ViewHolder.get(ll, R.id.square_user_image);
        // The face is reset to the default and the view is tagged with the username before any
        // lookup, so a recycled row never shows the last author's face.
        userImage.setImageResource(R.drawable.widget_dface);
        
        final String userName = original.getUser().getUsername();
        userImage.setTag(userName);
         
        if(!StringUtils.isEmpty(userName)){
			 // An empty username skips both the cached face and the query, leaving the default
			 // face.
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
                            // Only the first matching user is used. It is cached and the user map
                            // saved even if the row moved on. When nothing matches, nothing is
                            // stored and the query runs again on the next bind.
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
        // The count is concatenated with "" so setText receives a String; an int argument would be
        // read as a string resource id.
        tvSquareCommentCount.setText(""+original.getCommentCount());
        
        llSquareComment = ViewHolder.get(ll, R.id.ll_square_comment);       
        llSquareComment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both "id" and "objectId" carry the post's object id, with detailType 1 and
				// tabType 2 for original posts.
				Intent intent = new Intent(context, DetailActivity.class);
				intent.putExtra("id", original.getObjectId());
				intent.putExtra("detailType", 1);
				intent.putExtra("objectId", original.getObjectId()); 
                intent.putExtra("tabType", 2); 				
				context.startActivity(intent);
			}
		});
		
		return ll;
	}
}
