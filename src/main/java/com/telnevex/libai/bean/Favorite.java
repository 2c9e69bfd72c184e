/*
 * List item for a favorited Original or Topic, with a display title and content and the collected
 * time, built on Entity.
 */
package com.telnevex.libai.bean;

/**
 * 收藏的原创或讨论，isCollected 为收藏时间（秒）
 */
public class Favorite extends Entity {

    private String title;
    private String content;
    /**
     * Primitive, so an unset time reads as 0 rather than null.
     */
    private int isCollected;
    /**
     * Either reference may be null; nothing here sets them.
     */
    private Original original;
    private Topic topic;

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

    public int getIsCollected() {
        return isCollected;
    }

    public void setIsCollected(int isCollected) {
        this.isCollected = isCollected;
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
