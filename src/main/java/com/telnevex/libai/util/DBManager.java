/*
 * Runs raw SQL against the database returned by AppContext to search poems by keyword and to load
 * one poem by id. Both search methods match the keyword anywhere in the title or content. They map
 * each row to a SearchResult whose description is a summary of the content, and they close the
 * cursor before returning. One search method pages eight rows at a time. The id lookup fills a
 * Poem entity.
 */
package com.telnevex.libai.util;

import android.database.Cursor;

import com.telnevex.libai.AppContext;
import com.telnevex.libai.bean.SearchResult;
import com.telnevex.libai.mode.Poem;

import java.util.ArrayList;
import java.util.List;

public class DBManager {

    /**
     * 查询主表poems诗歌
     *
     * @param value   关键词
     * @param skipNum 页码，每页8条
     * @return 返回查询结果列表
     */
    public List<SearchResult> getSearchResultFromPoems(String value, int skipNum) {
        List<SearchResult> resultList = new ArrayList<SearchResult>();
        SearchResult searchResult;
        final String TABLE_NAME = "poem";
        final String CATEGORY_TITLE = "title";
        final String CATEGORY_CONTENT = "content";
        final String CATEGORY_ID = "_id";
        // The offset is the page number times eight, so page 2 skips 16 rows, the limit clause
        // reads 16,8, and rows 17 through 24 come back.
        String limit = String.valueOf(skipNum * 8);
        final String sql = "select * from " + TABLE_NAME + " where "
                + CATEGORY_TITLE + " like ? or " + CATEGORY_CONTENT + " like ?"
                + " order by _id limit " + limit + ",8;";
        // Wrapping the keyword in % makes LIKE match it anywhere, and the same bound pattern fills
        // both placeholders.
        final String pattern = "%" + value + "%";
        Cursor c = AppContext.getDataBase().rawQuery(sql, new String[]{pattern, pattern});
        while (c.moveToNext()) {
            searchResult = new SearchResult();
            searchResult.setId(c.getInt(c.getColumnIndex(CATEGORY_ID)));
            searchResult.setTitle(c.getString(c.getColumnIndex(CATEGORY_TITLE)));
            // The description holds the StringUtils.FormatToSummary form of the content, not the
            // stored description column.
            String description = StringUtils.FormatToSummary(c.getString(c.getColumnIndex(CATEGORY_CONTENT)));
            searchResult.setDescription(description);
            resultList.add(searchResult);
        }
        c.close();
        return resultList;
    }

    /**
     * @param poemId 数据库采用主键id
     * @return 根据数据库id获取诗歌详细信息
     */
    public Poem getPoemById(int poemId) {
        // For ids of zero or below, an empty Poem is returned without touching the database.
        Poem poem = new Poem();
        if (poemId > 0) {
            final String TABLE_NAME = "Poem";
            final String CATEGORY_TITLE = "title";
            final String CATEGORY_CONTENT = "content";
            final String CATEGORY_DESCRIPTION = "description";
            final String CATEGORY_ID = "_id";
            final String CATEGORY_ISFOLLOWED = "isCollected";
            final String sql = "select * from " + TABLE_NAME + " where "
                    + CATEGORY_ID + "=" + poemId;
            Cursor c = AppContext.getDataBase().rawQuery(sql, null);
            try {
                // The cursor is advanced once, so only the first matching row is read into the
                // Poem.
                c.moveToNext();
                poem.setId(c.getInt(c.getColumnIndex(CATEGORY_ID)));
                poem.setTitle(c.getString(c.getColumnIndex(CATEGORY_TITLE)));
                final String content = c.getString(c.getColumnIndex(CATEGORY_CONTENT));
                poem.setContent(content);
                poem.setDescription(c.getString(c.getColumnIndex(CATEGORY_DESCRIPTION)));
                poem.setIsCollected(c.getInt(c.getColumnIndex(CATEGORY_ISFOLLOWED)));
            } finally {
                c.close();
            }
        }
        return poem;
    }

    /**
     * 不分页查询主表poems诗歌
     *
     * @param value 关键词
     * @return 返回查询结果列表
     */
    public List<SearchResult> getSearchResultFromPoems(String value) {
        List<SearchResult> resultList = new ArrayList<SearchResult>();
        SearchResult searchResult;
        final String TABLE_NAME = "poem";
        final String CATEGORY_TITLE = "title";
        final String CATEGORY_CONTENT = "content";
        final String CATEGORY_ID = "_id";
        // This is the same query as the paged version without the limit clause, so every matching
        // row, ordered by _id, is returned.
        final String sql = "select * from " + TABLE_NAME + " where "
                + CATEGORY_TITLE + " like ? or " + CATEGORY_CONTENT + " like ?"
                + " order by _id;";
        final String pattern = "%" + value + "%";
        Cursor c = AppContext.getDataBase().rawQuery(sql, new String[]{pattern, pattern});
        while (c.moveToNext()) {
            searchResult = new SearchResult();
            searchResult.setId(c.getInt(c.getColumnIndex(CATEGORY_ID)));
            searchResult.setTitle(c.getString(c.getColumnIndex(CATEGORY_TITLE)));
            String description = StringUtils.FormatToSummary(c.getString(c.getColumnIndex(CATEGORY_CONTENT)));
            searchResult.setDescription(description);
            resultList.add(searchResult);
        }
        c.close();
        return resultList;
    }

}
