/*
 * Bmob record for one square feed entry, linking a comment, its user and an Original, with tab
 * type, new-work flag and comment count. Unset numbers and flags read as 0 or false, and identity
 * is the objectId.
 */
package com.telnevex.libai.bean;

import cn.bmob.v3.BmobObject;

/** 广场条目：tabType 1 为诗词评论，2 为原创（评论或新作品） */
public class Square extends BmobObject {

	private Comment comment;
	private User user;
	private Original original;
	private Integer tabType;
	private Boolean isNewArticle;
	/**
	 * Boxed, so getCommentCount reads an unset value as 0.
	 */
	private Integer commentCount;

	public Comment getComment() {
		return comment;
	}

	public void setComment(Comment comment) {
		this.comment = comment;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Original getOriginal() {
		return original;
	}

	public void setOriginal(Original original) {
		this.original = original;
	}

	public int getTabType() {
		return tabType == null ? 0 : tabType;
	}

	public void setTabType(int tabType) {
		this.tabType = tabType;
	}

	public boolean isNewArticle() {
		return isNewArticle != null && isNewArticle;
	}

	public void setIsNewArticle(boolean isNewArticle) {
		this.isNewArticle = isNewArticle;
	}

	public int getCommentCount() {
		return commentCount == null ? 0 : commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	@Override
	public boolean equals(Object o) {
		// Uses instanceof, so a subclass instance with the same objectId also matches; with no
		// objectId only the same instance is equal.
		return o == this || o instanceof Square && getObjectId() != null && getObjectId().equals(((Square) o).getObjectId());
	}

	@Override
	public int hashCode() {
		return getObjectId() == null ? 0 : getObjectId().hashCode();
	}
}
