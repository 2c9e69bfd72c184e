/*
 * Bmob record for one comment, reply or new-work entry, plus the nested Refer quote entries. Boxed
 * number and flag fields stay null until a setter runs, and their getters return 0 or false for
 * null. getSquareContent builds the square's one-line text from userName, reviewedName,
 * isNewArticle and content.
 */
package com.telnevex.libai.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import cn.bmob.v3.BmobObject;

/**
 * 评论：tabType 1 评论诗词（poemId），2 评论原创、3 评论讨论（articleId，并指向 original / topic）。
 * 回复某条评论时 reviewedName 为被回复者，refers 为引用链（由旧到新）；
 * isNewArticle 表示对作品本身的评论，此时 reviewedName 为作者。
 */
public class Comment extends BmobObject {

	private String userName;
	private String installationId;
	private String content;
	private Integer tabType;
	private Integer poemId;
	private String articleId;
	private Boolean isNewArticle;
	private String reviewedName;
	private List<Refer> refers;
	private Original original;
	private Topic topic;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getInstallationId() {
		return installationId;
	}

	public void setInstallationId(String installationId) {
		this.installationId = installationId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getTabType() {
		return tabType == null ? 0 : tabType;
	}

	public void setTabType(int tabType) {
		this.tabType = tabType;
	}

	public int getPoemId() {
		return poemId == null ? 0 : poemId;
	}

	public void setPoemId(int poemId) {
		this.poemId = poemId;
	}

	public String getArticleId() {
		return articleId;
	}

	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}

	public boolean isNewArticle() {
		return isNewArticle != null && isNewArticle;
	}

	/**
	 * Stores a boxed Boolean, so after any call the field is no longer unset.
	 */
	public void setIsNewArticle(boolean isNewArticle) {
		this.isNewArticle = isNewArticle;
	}

	public String getReviewedName() {
		return reviewedName;
	}

	public void setReviewedName(String reviewedName) {
		this.reviewedName = reviewedName;
	}

	/** Never null; stays unset (not written by a partial update) until something is added. */
	public List<Refer> getRefers() {
		// The first call stores a new empty list in the field, so later calls and the caller all
		// share that one instance.
		if (refers == null) {
			refers = new ArrayList<Refer>();
		}
		return refers;
	}

	public void setRefers(List<Refer> refers) {
		this.refers = refers;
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

	/** 广场中显示的文字，如 “@dufu 回复 @libai：……” */
	public String getSquareContent() {
		// A null userName is appended as the text null.
		StringBuilder sb = new StringBuilder("@").append(userName);
		// New-work entries skip the reply part even if reviewedName is set: userName dufu,
		// isNewArticle true, content 好 gives @dufu：好.
		if (!isNewArticle() && reviewedName != null) {
			sb.append(" 回复 @").append(reviewedName);
		}
		// Null content ends the text with the colon alone.
		return sb.append("：").append(content == null ? "" : content).toString();
	}

	/** 引用：refertitle 如 “引用 [libai] 的评论”，referbody 为被引用的评论内容 */
	public static class Refer implements Serializable {

		private String refertitle;
		private String referbody;

		public String getRefertitle() {
			return refertitle;
		}

		public void setRefertitle(String refertitle) {
			this.refertitle = refertitle;
		}

		public String getReferbody() {
			return referbody;
		}

		public void setReferbody(String referbody) {
			this.referbody = referbody;
		}

		/** 回复通知中显示的引用内容 */
		public String getMessageReferbody() {
			// Joined with a full-width colon; a null part appears as the text null.
			return refertitle + "：" + referbody;
		}
	}
}
