/*
 * Plain data holder for one poem row, filled either by the all-fields constructor or by setters,
 * which derives display strings from its title and content.
 */
package com.telnevex.libai.mode;

import com.telnevex.libai.bean.Entity;

/**
 * 诗歌信息实体类
 */
public class Poem extends Entity {
    public static final int SUMMARY_LENGTH = 36;//获取简要信息的长度

    private int id;//主键id
    private String title;//标题
    private String content;//内容
    private String description;//描述
    private int isCollected;//收藏信息

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIsCollected(int isCollected) {
        this.isCollected = isCollected;
    }

    public Poem() {
    }

    public Poem(int id, String title, String content, String description, int isCollected) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.description = description;
        this.isCollected = isCollected;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Shortens content to its first 36 characters plus "...", so a 40-character content gives 36
     * characters and the ellipsis, content of 36 or fewer characters comes back unchanged, and
     * null gives an empty string.
     */
    public String getSummary() {
        if (content == null)
            return "";
        if (content.length() <= SUMMARY_LENGTH)
            return content;
        return content.substring(0, SUMMARY_LENGTH) + "...";
    }

    @Override
    public int getId() {
        return id;
    }

    public int getIsCollected() {
        return isCollected;
    }

    /**
     * Drops everything before the first 《, so "卷一《诗》" becomes "《诗》".
     */
    public String getFormatTitle() {
        return title.substring(title.indexOf("《"), title.length());
    }

    /**
     * Puts the prefixed title on the first line and the shortened content from getSummary on the
     * next.
     */
    public String getSquareSummary() {
        return "@全集： " + this.getTitle() + "\n" + getSummary();
    }
}
