/*
 * Poem search hit built on Entity, adding only a title and a description string to the inherited
 * id.
 */
package com.telnevex.libai.bean;

/**
 * 诗歌搜索结果，id 为诗歌的_id
 */
public class SearchResult extends Entity {

    private String title;
    private String description;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
