/*
 * Abstract Bmob record shared by Original and Topic, holding title, text, summary, image paths,
 * author, comment count and the author's installation id. Identity is the server objectId: equals
 * and hashCode use only it, so two copies of one saved record match in sets and lists.
 */
package com.telnevex.libai.bean;

import cn.bmob.v3.BmobObject;

/** 原创作品和讨论主题共有的内容：serverImagePath 为服务器上的图片文件名，installationId 为作者设备（用于推送） */
public abstract class Article extends BmobObject {

	private String title;
	private String content;
	private String summaryContent;
	private String serverImagePath;
	private String localImagePath;
	private User user;
	/**
	 * Boxed so it can stay unset; getCommentCount reads null as 0.
	 */
	private Integer commentCount;
	private String installationId;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSummaryContent() {
		return summaryContent;
	}

	public String getServerImagePath() {
		return serverImagePath;
	}

	public void setServerImagePath(String serverImagePath) {
		this.serverImagePath = serverImagePath;
	}

	public String getLocalImagePath() {
		return localImagePath;
	}

	public void setLocalImagePath(String localImagePath) {
		this.localImagePath = localImagePath;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public int getCommentCount() {
		return commentCount == null ? 0 : commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public String getInstallationId() {
		return installationId;
	}

	public void setInstallationId(String installationId) {
		this.installationId = installationId;
	}

	@Override
	public boolean equals(Object o) {
		// Classes must match exactly, so an Original and a Topic with the same objectId differ,
		// and a record with no objectId equals only itself.
		return o == this || o != null && o.getClass() == getClass() && getObjectId() != null && getObjectId().equals(((Article) o).getObjectId());
	}

	@Override
	public int hashCode() {
		return getObjectId() == null ? 0 : getObjectId().hashCode();
	}
}
