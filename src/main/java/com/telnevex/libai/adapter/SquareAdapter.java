/*
 * Binds Square feed entries to list_item_square rows. Each row has a line of activity text, a
 * reference block naming the source tab with a title and summary, plus the author, creation time,
 * face and comment count. For tab 1 the reference comes from the local poem database via the
 * entry's comment; for tab 2 it comes from the attached Original. Faces use the shared user map in
 * AppContext and fall back to a Bmob query by username. Tapping the comment area opens
 * DetailActivity with extras chosen by the same tab type.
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

import com.telnevex.libai.AppContext;
import com.telnevex.libai.R;
import com.telnevex.libai.activity.DetailActivity;
import com.telnevex.libai.bean.Comment;
import com.telnevex.libai.bean.Original;
import com.telnevex.libai.bean.Square;
import com.telnevex.libai.bean.User;
import com.telnevex.libai.emoji.InputHelper;
import com.telnevex.libai.mode.Poem;
import com.telnevex.libai.util.StringUtils;
import com.telnevex.libai.util.ViewHolder;
import com.telnevex.libai.widget.TweetTextView;

import java.util.ArrayList;
import java.util.List;

public class SquareAdapter extends BaseAdapter{

	/**
	 * Overwritten on each getView, so this field and llSquareComment only hold the views of the
	 * row bound last.
	 */
	private TextView tvSquareCommentCount;
	private LinearLayout llSquareComment;
	
	private ArrayList<Square> squares;
	private Context context;
	
	public SquareAdapter(ArrayList<Square> squares, Context context){
		this.squares = squares;		
		this.context = context;   		
	}
	
	@Override
	public int getCount() {
		return squares.size();
	}

	@Override
	public Object getItem(int position) {
		return squares.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids are not tied to entries.
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		LinearLayout ll = null;
		
		// A recycled row keeps its old values until overwritten below.
		if(convertView == null)  
			ll = (LinearLayout)LayoutInflater.from(context)
				                         .inflate(R.layout.list_item_square, null);
		else 
			ll = (LinearLayout)convertView;
		
		final Square square = squares.get(position);
		
		//设置标题
		TextView content = ViewHolder.get(ll, R.id.tv_title);
		TextView refer = ViewHolder.get(ll, R.id.tv_square_refer);
		TextView title = ViewHolder.get(ll, R.id.tv_square_title);
		TextView summary = ViewHolder.get(ll, R.id.textViewSummary);
		
		Comment comment = square.getComment();

		String tmpStr = null;
		
		// For a new article the line is built from the author and the original's title. For
		// example, user "li" and title "Moon" give "@li", the split string, then 发表新作品《Moon》.
		// Otherwise the comment's square content is used.
		if(square.isNewArticle())
			tmpStr = "@" + square.getUser().getUsername() + context.getString(R.string.string_split_refer) + "发表新作品《" + square.getOriginal().getTitle() + "》";
		else
			tmpStr = comment.getSquareContent();
		
		// The content view is set only for non-empty text, so with empty text a recycled row keeps
		// its previous line. The text passes through modifyPath and fromHtml, is flattened by
		// toString, and gets emoji from displayEmoji.
		if(!StringUtils.isEmpty(tmpStr)){
			Spanned span = Html.fromHtml(TweetTextView.modifyPath(tmpStr));
			span = InputHelper.displayEmoji(parent.getContext().getResources(), span.toString());	
			content.setText(span);	
		}
		
		// 1: 全集, 2: 原创
		switch(square.getTabType()){
		case 1:
			
			if(comment != null){
				refer.setText("@全集" + context.getString(R.string.string_split_refer));
				Poem poem = AppContext.getDbManager().getPoemById(comment.getPoemId());
				title.setText(poem.getTitle());
				summary.setText(poem.getSummary());
			}
			break;
		case 2:
			refer.setText("@原创" + context.getString(R.string.string_split_refer));
			title.setText(square.getOriginal().getTitle());
			summary.setText(square.getOriginal().getSummaryContent());
			break;
		}
		
		//设置发表者
		TextView name = ViewHolder.get(ll, R.id.tv_square_name); 		
        name.setText(square.getUser().getUsername());
        
        //设置评论时间
        TextView publishTime = ViewHolder.get(ll, R.id.tv_square_time);

        // The creation time is shown here, where the Original and Topic rows show the update time.
        publishTime.setText(StringUtils.friendly_time(square.getCreatedAt()));
        	        
        //设置用户头像
        final ImageView userImage = ViewHolder.get(ll, R.id.square_user_image);
        // Reset to the default face before the async lookup, and tag the view with the username so
        // a late answer for another user is dropped: a recycled row does not show a stale avatar.
        userImage.setImageResource(R.drawable.widget_dface);
        
        final String userName = square.getUser().getUsername(); 
        userImage.setTag(userName);
        
        // A known username takes its face from the shared map. Otherwise the first user the query
        // returns is applied if the tag still matches, then cached and saved. No match stores
        // nothing, so the next bind queries again.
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
        
        llSquareComment = ViewHolder.get(ll, R.id.ll_square_comment);       
        llSquareComment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, DetailActivity.class);
			
				// The poem is fetched again at tap time, not kept from the bind. Tab 1 sends the
				// poem's id, collected flag, title, content and description with tabType 1; tab 2
				// sends the original's object id as both "id" and "objectId" with tabType 2. Other
				// tab values start no activity.
				switch(square.getTabType()){
				case 1:
						com.telnevex.libai.mode.Poem poem = AppContext.getDbManager().getPoemById(comment.getPoemId());
						intent.putExtra("id", poem.getId()); 
						intent.putExtra("isCollected", poem.getIsCollected());
						intent.putExtra("title",  poem.getTitle());
						intent.putExtra("content",  poem.getContent());
						intent.putExtra("description", poem.getDescription());		
						intent.putExtra("detailType", 1);
						intent.putExtra("tabType", 1); 					
						context.startActivity(intent);
						break;
					case 2:
						Original original = square.getOriginal();
						intent.putExtra("id", original.getObjectId());
						intent.putExtra("detailType", 1);
						intent.putExtra("objectId", original.getObjectId()); 
						intent.putExtra("tabType", 2); 			
						context.startActivity(intent);
						break;
				}            						
			}
		});
		
        // The count is concatenated with "" so setText gets text rather than a resource id.
        tvSquareCommentCount = (TextView)ll.findViewById(R.id.tv_square_comment_count);
		tvSquareCommentCount.setText(""+square.getCommentCount());
		return ll;
	}
}
