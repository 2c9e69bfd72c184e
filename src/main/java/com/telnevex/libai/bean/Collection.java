/*
 * Bmob record of one user's favorite, linking a user id to a poem id or to an Original or Topic,
 * with its tab type and time; the getters turn unset numbers into 0.
 */
package com.telnevex.libai.bean;

import cn.bmob.v3.BmobObject;

/** 收藏：tabType 1 诗词（articleId 为诗词编号），2 原创，3 讨论；collectedTime 为收藏时间（秒） */
public class Collection extends BmobObject {

	private String articleId;
	/**
	 * Boxed, so 0 from the getter can mean either unset or a stored 0.
	 */
	private Integer collectedTime;
	private String userId;
	/**
	 * An unset value reads as 0, which is none of the types 1 to 3.
	 */
	private Integer tabType;
	private Original original;
	private Topic topic;

	public String getArticleId() {
		return articleId;
	}

	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}

	public int getCollectedTime() {
		return collectedTime == null ? 0 : collectedTime;
	}

	public void setCollectedTime(int collectedTime) {
		this.collectedTime = collectedTime;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getTabType() {
		return tabType == null ? 0 : tabType;
	}

	public void setTabType(int tabType) {
		this.tabType = tabType;
	}

	public Original getOriginal() {
		return original;
	}

	public void setOriginal(Original original) {
		this.original = original;
	}

	public Topic getTopic() {
		return topic;
	}

	public void setTopic(Topic topic) {
		this.topic = topic;
	}
}
