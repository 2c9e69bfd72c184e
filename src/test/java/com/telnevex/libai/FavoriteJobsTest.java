/*
 * Drives the favourites page of SimpleBackActivity under Robolectric. Each test seeds Collection
 * rows through collect(), opens the page for a catalog (2 for originals, 3 for topics), then
 * pulls, taps and checks adapter rows, refresh mode, toasts and the intent sent to DetailActivity.
 * setUp logs in as libai before each test, so rows saved for dufu show that only the logged-in
 * user's favourites are listed. Seeding comes before open() because the first assertions read the
 * list exactly as open() leaves it after idling.
 */
package com.telnevex.libai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telnevex.libai.activity.DetailActivity;
import com.telnevex.libai.base.BaseListFragment;
import com.telnevex.libai.bean.Collection;
import com.telnevex.libai.bean.Favorite;
import com.telnevex.libai.bean.Original;
import com.telnevex.libai.bean.Topic;
import com.telnevex.libai.ui.SimpleBackActivity;
import com.telnevex.libai.widget.EmptyLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 14, my favourite originals / topics: UserFavoriteFragment in SimpleBackActivity, catalog 2 and 3. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteJobsTest {

    private static final String LIBAI = "usrLiBai01";
    private static final String DUFU = "usrDuFu002";

    @Before
    public void setUp() {
        // Loads started by open() and by pulls must be finished by the time the asserts right
        // after them run.
        TestSupport.runTasksInPlace();
        TestSupport.login("libai");
    }

    /**
     * Saves one favourite row. tabType 2 attaches an Original whose objectId is articleId, and any
     * other value attaches a Topic, so one helper seeds both catalogs.
     */
    private static void collect(String userId, int tabType, String articleId, int collectedTime) {
        Collection collection = new Collection();
        collection.setUserId(userId);
        collection.setTabType(tabType);
        collection.setArticleId(articleId);
        collection.setCollectedTime(collectedTime);
        if (tabType == 2) {
            Original original = new Original();
            original.setObjectId(articleId);
            collection.setOriginal(original);
        } else {
            Topic topic = new Topic();
            topic.setObjectId(articleId);
            collection.setTopic(topic);
        }
        collection.save(AppContext.getInstance());
    }

    /** The intent SimpleBackActivity.show(context, PAGE_USER_FAVORITE, catalog) starts. */
    private static SimpleBackActivity open(int catalog) {
        Intent intent = new Intent(AppContext.getInstance(), SimpleBackActivity.class)
                .putExtra(SimpleBackActivity.BUNDLE_KEY_PAGE, SimpleBackActivity.PAGE_USER_FAVORITE)
                .putExtra(BaseListFragment.BUNDLE_KEY_CATALOG, catalog);
        // setup() runs the create, start and resume lifecycle, and idle() then drains the looper
        // so the first page is in the adapter before the caller reads it.
        SimpleBackActivity activity = Robolectric.buildActivity(SimpleBackActivity.class, intent).setup().get();
        TestSupport.idle();
        return activity;
    }

    private static Favorite item(ListView list, int position) {
        return (Favorite) list.getAdapter().getItem(position);
    }

    /**
     * Clicks the row through the list's item-click path using a freshly built row view, then
     * returns the intent the activity started, or null if it started none.
     */
    private static Intent tap(SimpleBackActivity activity, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void originalsOfTheUserOnly_pullDownKeepsOlderReachable_pullUpLoadsOlder_tapOpensTheOriginal() throws Exception {
        String[] originals = {"orgMoon001", "orgMount03", "orgWine004"};
        for (int i = 0; i < 9; i++)
            collect(LIBAI, 2, originals[i % 3], 1795700000 + i * 1000);
        collect(DUFU, 2, "orgWine004", 1799000000);
        SimpleBackActivity activity = open(2);
        PullToRefreshListView ptr = (PullToRefreshListView) activity.findViewById(R.id.listview);
        ListView list = ptr.getRefreshableView();
        // libai has nine rows and dufu has one newer row. The first page holds 8, so the other
        // user's row is filtered out even though it is newest, and one of libai's rows is left for
        // later.
        assertEquals(8, list.getAdapter().getCount());
        // Rows are newest first: i = 8 gives 1795700000 + 8 * 1000 = 1795708000.
        assertEquals(1795708000, item(list, 0).getIsCollected());
        assertEquals("山居随笔", item(list, 7).getTitle());

        // This favourite is newer than everything listed. Pull-down (up = false) must put it on
        // top without dropping the eight rows already shown, so 8 + 1 = 9.
        collect(LIBAI, 2, "orgMoon001", 1799500000);
        TestSupport.pull(ptr, false);
        assertEquals(9, list.getAdapter().getCount());
        assertEquals(1799500000, item(list, 0).getIsCollected());
        // Mode BOTH means pulling up for older rows still works after the refresh.
        assertEquals(PullToRefreshBase.Mode.BOTH, ptr.getMode());
        // Pull-up appends two older rows, so 9 + 2 = 11.
        TestSupport.pull(ptr, true);
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("江边春望", item(list, 10).getTitle());
        // Nothing older remains, so the count stays 11 and the mode narrows to PULL_FROM_START,
        // which turns off further pull-ups.
        TestSupport.pull(ptr, true);
        assertEquals(11, list.getAdapter().getCount());
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ptr.getMode());

        // The oldest row, orgRiver02 collected at 1795651200, opens DetailActivity with its tab
        // type, object id and collected time as extras.
        Intent detail = tap(activity, list, 10);
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("tabType", 0));
        assertEquals("orgRiver02", detail.getStringExtra("objectId"));
        assertEquals(1795651200, detail.getIntExtra("isCollected", 0));
    }

    @Test
    public void topicsTab_pullDownPutsNewerTopicsOnTopOnce_tapOpensTheTopic() throws Exception {
        collect(LIBAI, 3, "tpcNote003", 1795900000);
        collect(DUFU, 3, "tpcRead002", 1799000000);
        SimpleBackActivity activity = open(3);
        PullToRefreshListView ptr = (PullToRefreshListView) activity.findViewById(R.id.listview);
        ListView list = ptr.getRefreshableView();
        // libai has two topic rows although only one is collected here, and dufu's topic is not
        // among them.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("最喜欢李白的哪一首诗？", item(list, 0).getTitle());
        assertEquals("分享一个背诗的好方法", item(list, 1).getTitle());

        // libai now also collects the topic dufu had. The second pull-down checks that the new row
        // is added only once.
        collect(LIBAI, 3, "tpcRead002", 1796000000);
        TestSupport.pull(ptr, false);
        TestSupport.pull(ptr, false);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("读诗时你会大声朗读吗？", item(list, 0).getTitle());

        Intent detail = tap(activity, list, 0);
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(3, detail.getIntExtra("tabType", 0));
        assertEquals("tpcRead002", detail.getStringExtra("objectId"));
    }

    @Test
    public void queryErrorsEndTheLoadWithAMessage_pullUpOnAnEmptyListEnds() throws Exception {
        collect(LIBAI, 2, "orgMoon001", 1795700000);
        PullToRefreshListView ptr = (PullToRefreshListView) open(2).findViewById(R.id.listview);
        assertEquals(2, ptr.getRefreshableView().getAdapter().getCount());
        // writeTable puts the Collection table into a state where the queries below fail.
        TestSupport.writeTable("Collection", "x");
        for (boolean up : new boolean[] {false, true}) {
            // Reset on each pass so the toast checked is the one from this pull.
            ShadowToast.reset();
            // setRefreshing(false) enters the refreshing state without scrolling. isRefreshing
            // being false afterwards shows that the failed load ended it.
            ptr.setRefreshing(false);
            TestSupport.pull(ptr, up);
            assertFalse(ptr.isRefreshing());
            assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        // The topics page also fails its first load: it shows the NODATA state and exactly one
        // toast.
        SimpleBackActivity topics = open(3);
        assertEquals(EmptyLayout.NODATA, ((EmptyLayout) topics.findViewById(R.id.error_layout)).getErrorState());
        assertEquals(1, ShadowToast.shownToastCount());
        ptr = (PullToRefreshListView) topics.findViewById(R.id.listview);
        ptr.setRefreshing(false);
        // A pull-up on the empty list still has to end the refreshing state.
        TestSupport.pull(ptr, true);
        assertFalse(ptr.isRefreshing());
    }
}
