/*
 * Robolectric tests for the square, originals and topics tabs and their DetailActivity; they read
 * list rows with ids() and backend rows with TestSupport.count. Lists come from
 * TestSupport.openTab, and taps come from TestSupport.tap, which returns the started intent.
 * start() opens that intent and keeps its controller in the static shown field, so confirmDelete
 * must follow start() in the same test. Server tables are changed with writeTable and save(), and
 * idle() runs pending callbacks between steps.
 */
package com.telnevex.libai;

import static com.telnevex.libai.TestSupport.count;
import static com.telnevex.libai.TestSupport.idle;
import static com.telnevex.libai.TestSupport.openTab;
import static com.telnevex.libai.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telnevex.libai.activity.DetailActivity;
import com.telnevex.libai.adapter.OriginalAdapter;
import com.telnevex.libai.adapter.SquareAdapter;
import com.telnevex.libai.adapter.TopicAdapter;
import com.telnevex.libai.bean.Article;
import com.telnevex.libai.bean.Collection;
import com.telnevex.libai.bean.Comment;
import com.telnevex.libai.bean.Original;
import com.telnevex.libai.bean.Square;
import com.telnevex.libai.bean.Topic;
import com.telnevex.libai.bean.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cn.bmob.v3.BmobObject;

/** Jobs 9-13: the square feed, originals, original detail and delete, favourites of originals and topics, topics. */
@RunWith(RobolectricTestRunner.class)
public class CommunityJobsTest {

    private AppContext app;
    /**
     * Controller of the last activity opened by start(); confirmDelete destroys it after the
     * delete.
     */
    private static ActivityController<DetailActivity> shown;

    @Before
    public void setUp() {
        // Tasks run in place, so list loads finish during setup and idle.
        TestSupport.runTasksInPlace();
        app = AppContext.getInstance();
    }

    @Test
    public void squareFeedShowsTheNewestServerPageThenTheCachedPageAfterARestartAndTapsOpenTheDetail() throws Exception {
        // A new square pointing at an existing comment and user; being the newest, it must head
        // the page of eight.
        Square newest = new Square();
        newest.setTabType(1);
        newest.setComment(pointer(new Comment(), "cmtPoem001"));
        newest.setUser(pointer(new User(), "usrLiBai01"));
        newest.save(app);
        List<String> page = Arrays.asList(newest.getObjectId(), "sqrNewArt1", "sqrPoem005", "sqrOrig002",
                "sqrPoem004", "sqrOrig001", "sqrPoem003", "sqrPoem002");
        assertEquals(page, ids(openTab(1)));

        // with the server table emptied, a new start can only show the page from its cache
        TestSupport.writeTable("Square", "[]");
        PullToRefreshListView list = openTab(1);
        assertEquals(page, ids(list));

        // Position 3 of the cached page opens a poem, and position 2 opens an original with its
        // objectId and title.
        Intent poem = tap(list, 3);
        assertEquals(DetailActivity.class.getName(), poem.getComponent().getClassName());
        assertEquals(1, poem.getIntExtra("tabType", 0));
        assertEquals("李白《早发白帝城》", poem.getStringExtra("title"));
        Intent original = tap(list, 2);
        assertEquals(2, original.getIntExtra("tabType", 0));
        assertEquals("orgWine004", original.getStringExtra("objectId"));
        assertEquals("与友人夜饮", original.getStringExtra("title"));
    }

    @Test
    public void pullUpOnAnEmptySquareFeedDoesNotCrash() throws Exception {
        // The list opens with no rows, so the pull-up starts from an empty adapter.
        TestSupport.writeTable("Square", "[]");
        PullToRefreshListView list = openTab(1);
        TestSupport.pull(list, true);
        assertEquals(0, ids(list).size());
    }

    @Test
    public void originalsListShowsNewestUpdatedFirstPullUpLoadsOlderAndTheCommentAreaOpensComments() throws Exception {
        // Five newer originals push the three fixture originals to positions 5 to 7.
        for (int i = 0; i < 5; i++) {
            Original original = new Original();
            original.setTitle("新作" + i);
            original.setContent("内容" + i);
            original.setUser(pointer(new User(), "usrDuFu002"));
            original.save(app);
        }
        PullToRefreshListView list = openTab(2);
        List<String> ids = ids(list);
        assertEquals(8, ids.size());
        assertEquals(Arrays.asList("orgWine004", "orgRiver02", "orgMoon001"), ids.subList(5, 8));
        // The pull-up appends the next older original, orgMount03, as the ninth row.
        TestSupport.pull(list, true);
        ids = ids(list);
        assertEquals(9, ids.size());
        assertEquals("orgMount03", ids.get(8));

        // Adapter position 6 is orgWine004's row; its comment area must open the comment view,
        // detailType 1, with tab type 2.
        list.getRefreshableView().getAdapter().getView(6, null, list.getRefreshableView())
                .findViewById(R.id.ll_square_comment).performClick();
        Intent comments = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(1, comments.getIntExtra("detailType", 0));
        assertEquals(2, comments.getIntExtra("tabType", 0));
        assertEquals("orgWine004", comments.getStringExtra("objectId"));
    }

    @Test
    public void originalDetailShowsTextAuthorAndImageAndItsAuthorDeletesIt() {
        // libai is the author and also holds a collection of orgMoon001, so the delete must clear
        // both.
        TestSupport.login("libai");
        collect(2, "orgMoon001");
        PullToRefreshListView list = openTab(2);
        DetailActivity detail = start(tap(list, 3));
        assertTrue(text(detail, R.id.tv_original_content).startsWith("秋夜无眠"));
        assertEquals("libai", text(detail, R.id.tv_square_name));
        ImageView image = (ImageView) detail.findViewById(R.id.original_content_image);
        // The image must be decoded into a bitmap drawable.
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());

        confirmDelete(detail, R.id.tv_original_delete);
        assertEquals(0, count(Original.class, "objectId", "orgMoon001"));
        assertEquals(0, count(Collection.class, "articleId", "orgMoon001"));
        assertEquals(0, count(Square.class, "original", "orgMoon001"));
        // The open list drops orgMoon001 and now lists orgMount03.
        assertEquals(Arrays.asList("orgWine004", "orgRiver02", "orgMount03"), ids(list));
    }

    @Test
    public void collectAndUncollectAnOriginalAndATopicFromTheToolbar() {
        TestSupport.login("dufu");
        // Position 1 of each tab opens orgWine004 and tpcNote003 respectively.
        favouriteTwice(start(tap(openTab(2), 1)), 2, "orgWine004", AppContext.getOriginalCollectionsMap());
        favouriteTwice(start(tap(openTab(3), 1)), 3, "tpcNote003", AppContext.getTopicCollectionsMap());
    }

    @Test
    public void topicsListShowsNewestFirstItsDetailAndItsAuthorDeletesIt() {
        TestSupport.login("libai");
        // A collection row that the topic delete must remove.
        collect(3, "tpcNote003");
        PullToRefreshListView list = openTab(3);
        // Newest first.
        assertEquals(Arrays.asList("tpcNote003", "tpcRiver01", "tpcRead002"), ids(list));
        DetailActivity detail = start(tap(list, 1));
        assertEquals("分享一个背诗的好方法", text(detail, R.id.tv_topic_title));
        assertTrue(text(detail, R.id.tv_topic_content).startsWith("先读懂诗意"));
        assertEquals("libai", text(detail, R.id.tv_square_name));

        confirmDelete(detail, R.id.tv_topic_delete);
        assertEquals(0, count(Topic.class, "objectId", "tpcNote003"));
        assertEquals(0, count(Collection.class, "articleId", "tpcNote003"));
        assertEquals(Arrays.asList("tpcRiver01", "tpcRead002"), ids(list));
    }

    @Test
    public void tappingTheImageShownFromItsLocalPathOrDownloadedHereOpensIt() {
        opensTheImage(tap(openTab(2), 3));
        opensTheImage(tap(openTab(3), 2));
    }

    private static void opensTheImage(Intent intent) {
        // Emptied so that no image is found through the map, and the detail has to use the intent
        // extra or download the image.
        AppContext.getServerToLocalImageMap().clear();
        for (int i = 0; i < 2; i++) {
            // The first pass uses the intent as tapped; the second runs after localImagePath is
            // removed, so the image must then come from a download.
            DetailActivity detail = start(intent);
            detail.findViewById(R.id.original_content_image).performClick();
            Intent view = shadowOf(detail).getNextStartedActivity();
            // Compares actions so that a missing start fails the assertion instead of throwing.
            assertEquals(Intent.ACTION_VIEW, view == null ? null : view.getAction());
            intent.removeExtra("localImagePath");
        }
    }

    @Test
    public void recycledRowsShowTheSecondItemOnceLateAnswersArrive() throws Exception {
        // Item 1 of each list is dufu's, with an http image URL as its summary and an image that
        // the assertions expect to be missing; item 0 is libai's.
        ArrayList<Original> originals = new ArrayList<Original>(Arrays.asList(article(new Original(), "libai", "旧文", "original_moon.png"),
                article(new Original(), "dufu", "http://a.cn/b.png", "missing.png")));
        ArrayList<Topic> topics = new ArrayList<Topic>(Arrays.asList(article(new Topic(), "libai", "旧文", "topic_river.png"),
                article(new Topic(), "dufu", "http://a.cn/b.png", "missing.png")));
        ArrayList<Square> squares = new ArrayList<Square>();
        for (String name : Arrays.asList("libai", "dufu")) {
            Square square = new Square();
            square.setComment(new Comment());
            square.setUser(user(name));
            squares.add(square);
        }
        bindTwice(new OriginalAdapter(originals, app), R.id.tv_original_content);
        bindTwice(new TopicAdapter(topics, app), R.id.tv_content);
        // Square rows carry empty comments, and 0 tells bindTwice to skip the content checks.
        bindTwice(new SquareAdapter(squares, app), 0);
    }

    /** Binds item 0 then item 1 to one row; the row keeps item 1's text, image (none: its download fails) and face. */
    private void bindTwice(BaseAdapter adapter, int contentId) {
        for (int i = 0; i < 2; i++) {
            // libai is unknown and dufu is known, so row 0's face has to be looked up while row
            // 1's can be shown at once.
            AppContext.getUserMap().remove("libai");
            AppContext.getUserMap().put("dufu", new User());
            ListView parent = new ListView(app);
            // The view built for item 0 is reused for item 1, as a list recycles rows.
            View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
            ImageView face = (ImageView) row.findViewById(R.id.square_user_image);
            Drawable shown = face.getDrawable();
            // Lets the late answers for item 0 arrive; the face must stay as it was bound for item
            // 1.
            idle();
            assertSame(shown, face.getDrawable());
            if (contentId != 0) {
                assertEquals("", ((TextView) row.findViewById(contentId)).getText().toString());
                assertNull(((ImageView) row.findViewById(R.id.original_image)).getDrawable());
            }
        }
    }

    @Test
    public void aFailedServerQueryEndsThePullDownAndPullUpOfEachCommunityList() throws Exception {
        String[] tables = {"Square", "Original", "Topic"};
        // Reflection on the private state field puts each list into refreshing before a pull.
        Field state = PullToRefreshBase.class.getDeclaredField("mState");
        state.setAccessible(true);
        for (int tab = 1; tab <= 3; tab++) {
            PullToRefreshListView list = openTab(tab);
            // Writes unparsable content so that the server query fails.
            TestSupport.writeTable(tables[tab - 1], "x");
            for (boolean up : new boolean[] {false, true}) {
                state.set(list, PullToRefreshBase.State.REFRESHING);
                TestSupport.pull(list, up);
                // The pull must leave refreshing mode even though the query failed; the message
                // names the table and the direction.
                assertFalse(tables[tab - 1] + (up ? " pull-up" : " pull-down"), list.isRefreshing());
            }
        }
    }

    private static <T extends Article> T article(T article, String name, String summary, String image) throws Exception {
        // summaryContent is set through reflection.
        Field field = Article.class.getDeclaredField("summaryContent");
        field.setAccessible(true);
        field.set(article, summary);
        article.setServerImagePath(image);
        article.setUser(user(name));
        return article;
    }

    private static User user(String name) {
        User user = new User();
        user.setUsername(name);
        return user;
    }

    @Test
    public void anOlderOriginalsPageFromTheServerIsCachedUnderItsUpdateTime() throws Exception {
        // Seven newer originals plus the fixtures fill a page, so the pull-up must fetch an older
        // page from the server.
        for (int i = 0; i < 7; i++) {
            Original original = new Original();
            original.setTitle("新作" + i);
            original.setUser(pointer(new User(), "usrDuFu002"));
            original.save(app);
        }
        TestSupport.pull(openTab(2), true);
        List<String> keys = AppContext.getCacheKeyListMap().get(2);
        // The last cache key for tab 2 must be original_fragment_ followed by the update time of
        // that older page.
        assertEquals("original_fragment_2026-11-25 16:45:00", keys.get(keys.size() - 1));
    }

    private void favouriteTwice(DetailActivity detail, int tabType, String id, Map<String, List<String>> map) {
        detail.findViewById(R.id.tool_btn_favorite).performClick();
        idle();
        // Both the server row and the in-memory favourites map of the user must change after each
        // tap.
        assertEquals(1, count(Collection.class, "articleId", id, "userId", "usrDuFu002", "tabType", tabType));
        assertTrue(map.get("usrDuFu002").contains(id));
        detail.findViewById(R.id.tool_btn_favorite).performClick();
        idle();
        assertEquals(0, count(Collection.class, "articleId", id, "userId", "usrDuFu002"));
        assertFalse(map.get("usrDuFu002").contains(id));
    }

    private void collect(int tabType, String articleId) {
        Collection collection = new Collection();
        collection.setTabType(tabType);
        collection.setArticleId(articleId);
        // Owned by the logged-in user, as given by app.getLoginUid().
        collection.setUserId(app.getLoginUid());
        collection.save(app);
    }

    private static void confirmDelete(DetailActivity detail, int deleteId) {
        detail.findViewById(deleteId).performClick();
        // Confirms the latest alert dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the activity is gone before the cleanup lookups answer
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time and stops as soon as the activity is finishing,
        // leaving later callbacks queued.
        while (!detail.isFinishing() && !looper.isIdle())
            looper.runOneTask();
        // Destroys the activity, then idle delivers the remaining callbacks to it after it is
        // destroyed.
        shown.destroy();
        idle();
    }

    private static DetailActivity start(Intent intent) {
        shown = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        idle();
        return shown.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only sets objectId, so the object serves as a reference to an existing row.
     */
    private static <T extends BmobObject> T pointer(T object, String objectId) {
        object.setObjectId(objectId);
        return object;
    }

    private static List<String> ids(PullToRefreshListView list) {
        ListAdapter adapter = list.getRefreshableView().getAdapter();
        List<String> ids = new ArrayList<String>();
        // Adapter entries that are not BmobObject are skipped.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof BmobObject)
                ids.add(((BmobObject) adapter.getItem(i)).getObjectId());
        return ids;
    }
}
