/*
 * Checks the DBManager queries over the local poem table, and the Poem text helpers, directly
 * without any screen. Search is tested for paging by eight in id order, for its unpaged overload,
 * and for the content summary it puts in each result's description. getPoemById is tested for both
 * a present and an absent row. A cursor factory, swapped into AppContext's database, records every
 * cursor these queries open so the test can prove each one is closed.
 */
package com.telnevex.libai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.telnevex.libai.bean.SearchResult;
import com.telnevex.libai.mode.Poem;
import com.telnevex.libai.util.DBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Job 17 (search, poem by id) and the Poem text rules the lists, share and square rest on. */
@RunWith(RobolectricTestRunner.class)
public class PoemRulesTest {

    /**
     * The text has 44 characters. It starts with the keyword searched for below and runs well past
     * the 36-character cut that summaries apply.
     */
    private static final String LONG = "寻月长歌一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十";

    @Test
    public void searchPagesByEightInIdOrderAndTheUnpagedOverloadReturnsAll() {
        // 30 matches with ids 101..130, the 16 shipped poems don't contain the keyword
        for (int id = 101; id <= 130; id++)
            AppContext.getDataBase().execSQL("insert into poem (_id, title, content, description, isCollected) values (?, ?, ?, '', 0)",
                    new Object[]{id, "李白《第" + id + "首》", id % 2 == 0 ? LONG : "春夜寻月" + id});
        DBManager db = AppContext.getDbManager();

        // Page 0 covers offset 0, that is ids 101 to 108. Result descriptions come from the
        // content, because the description column was inserted empty. Id 102 holds the long text,
        // so its description is cut to 36 characters plus an ellipsis.
        List<SearchResult> page0 = db.getSearchResultFromPoems("寻月", 0);
        assertEquals(8, page0.size());
        for (int i = 0; i < 8; i++)
            assertEquals(101 + i, page0.get(i).getId());
        assertEquals("李白《第101首》", page0.get(0).getTitle());
        assertEquals("春夜寻月101", page0.get(0).getDescription());
        assertEquals(LONG.substring(0, 36) + "...", page0.get(1).getDescription());

        // Page 3 starts at offset 3 × 8 = 24, so it holds the last 6 of the 30 matches: ids 125 to
        // 130.
        List<SearchResult> page3 = db.getSearchResultFromPoems("寻月", 3);
        assertEquals(6, page3.size());
        assertEquals(125, page3.get(0).getId());
        assertEquals(130, page3.get(5).getId());

        // An empty keyword matches every poem, so its page 0 starts with id 1. Page 4 of the
        // keyword starts at offset 32, which is past the 30 matches, so it is empty.
        List<SearchResult> all = db.getSearchResultFromPoems("", 0);
        assertEquals(8, all.size());
        assertEquals(1, all.get(0).getId());
        assertEquals(0, db.getSearchResultFromPoems("寻月", 4).size());

        // The overload without a page returns every match: 30 for the keyword, and 16 + 30 = 46
        // for the empty keyword.
        assertEquals(30, db.getSearchResultFromPoems("寻月").size());
        assertEquals(46, db.getSearchResultFromPoems("").size());
        assertEquals(1, db.getSearchResultFromPoems("静夜思").get(0).getId());
    }

    @Test
    public void poemByIdReadsTheRowAndZeroGivesAnEmptyPoem() {
        // Id 0 matches no row, and the call returns a Poem with id 0 and a null title rather than
        // null.
        Poem empty = AppContext.getDbManager().getPoemById(0);
        assertEquals(0, empty.getId());
        assertNull(empty.getTitle());

        // isCollected is read back exactly as stored, not reduced to 0 or 1.
        AppContext.getDataBase().execSQL("update poem set isCollected=1234 where _id=2");
        Poem poem = AppContext.getDbManager().getPoemById(2);
        assertEquals(2, poem.getId());
        assertEquals("李白《望庐山瀑布》", poem.getTitle());
        assertEquals("日照香炉生紫烟，遥看瀑布挂前川。\n飞流直下三千尺，疑是银河落九天。", poem.getContent());
        assertTrue(poem.getDescription().startsWith("阳光照着香炉峰"));
        assertEquals(1234, poem.getIsCollected());
    }

    @Test
    public void searchAndPoemByIdCloseTheirCursors() throws Exception {
        final List<Cursor> cursors = new ArrayList<Cursor>();
        // Every cursor the database creates passes through this factory and is recorded, so the
        // test also sees cursors opened inside DBManager.
        SQLiteDatabase.CursorFactory factory = new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String table, SQLiteQuery query) {
                Cursor cursor = new SQLiteCursor(driver, table, query);
                cursors.add(cursor);
                return cursor;
            }
        };
        // AppContext holds the database in a private static field, hence the null target.
        // Reopening the same file with the factory and storing it there makes the DBManager calls
        // below open their cursors through the recorder.
        Field field = AppContext.class.getDeclaredField("dataBase");
        field.setAccessible(true);
        field.set(null, SQLiteDatabase.openOrCreateDatabase(new File(AppContext.getInstance().getFilesDir(), AppContext.DB_NAME), factory));
        DBManager db = AppContext.getDbManager();
        db.getSearchResultFromPoems("月", 0);
        db.getSearchResultFromPoems("月");
        db.getPoemById(1);
        // Id 999 has no row. A RuntimeException from this call is swallowed, so the call's cursor
        // is still counted and must be closed as well.
        try {
            db.getPoemById(999);
        } catch (RuntimeException noRow) {
        }
        // There is one cursor per call: four calls give four cursors, and each must be closed.
        assertEquals(4, cursors.size());
        for (Cursor cursor : cursors)
            assertTrue(cursor.isClosed());
    }

    @Test
    public void poemSummaryTitleAndSquareSummary() {
        // Null content gives an empty summary. Text of exactly 36 characters is kept as is, and
        // only longer text is cut to 36 characters plus the ellipsis.
        assertEquals("", new Poem(1, "李白《静夜思》", null, "", 0).getSummary());
        String exact = LONG.substring(0, 36);
        assertEquals(exact, new Poem(1, "", exact, "", 0).getSummary());
        Poem poem = new Poem(1, "李白《静夜思》", LONG, "", 0);
        assertEquals(exact + "...", poem.getSummary());
        // The formatted title keeps the text from the book-title marks on. The square summary is a
        // fixed prefix, the full title, a newline and the summary.
        assertEquals("《静夜思》", poem.getFormatTitle());
        assertEquals("@全集： 李白《静夜思》\n" + exact + "...", poem.getSquareSummary());
    }
}
