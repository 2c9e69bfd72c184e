/*
 * Exercises the replies-to-me list, which is ActiveFragment hosted by SimpleBackActivity, against
 * three sources: the server's Comment records, the local cache saved under the key active_cache,
 * and the static MainActivity.actives list of unread replies. Tests open the page with the same
 * intent the menu starts, then drive pull-to-refresh paging, taps, long presses, the emoji
 * editor's send button and the logout broadcast. Where the paging rules matter, the tests reach
 * the fragment's private cacheActives, actives, saveCacheActives and loadCache by reflection, so
 * renaming any of these members breaks these tests.
 */
package com.telnevex.libai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telnevex.libai.activity.DetailActivity;
import com.telnevex.libai.base.BaseListFragment;
import com.telnevex.libai.bean.Active;
import com.telnevex.libai.bean.Comment;
import com.telnevex.libai.cache.CacheManager;
import com.telnevex.libai.emoji.KJEmojiFragment;
import com.telnevex.libai.fragment.ActiveFragment;
import com.telnevex.libai.ui.SimpleBackActivity;
import com.telnevex.libai.widget.EmptyLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

/** Job 15, replies to me: ActiveFragment inside SimpleBackActivity as MainActivity's menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class ReplyJobsTest {

    /**
     * The application instance is the context for the cache, the Bmob calls and the system
     * services.
     */
    private final AppContext app = AppContext.getInstance();

    @Before
    public void setUp() {
        TestSupport.runTasksInPlace();
        // MainActivity.actives is static, so it is emptied here to keep one test's unread replies
        // out of the next test.
        MainActivity.actives.clear();
        TestSupport.login("libai");
    }

    /** The intent SimpleBackActivity.show(context, PAGE_ACTIVE, 0) starts. */
    private SimpleBackActivity open() {
        // Building the intent directly lets tests open the page without starting MainActivity
        // first.
        return open(new Intent(app, SimpleBackActivity.class).putExtra(SimpleBackActivity.BUNDLE_KEY_PAGE,
                SimpleBackActivity.PAGE_ACTIVE).putExtra(BaseListFragment.BUNDLE_KEY_CATALOG, 0));
    }

    private SimpleBackActivity open(Intent intent) {
        // Each call builds a new activity and fragment, so each call reloads from the cache and
        // the server as they stand at that moment.
        SimpleBackActivity activity = Robolectric.buildActivity(SimpleBackActivity.class, intent).setup().get();
        TestSupport.idle();
        return activity;
    }

    private static ListView list(SimpleBackActivity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.listview)).getRefreshableView();
    }

    /**
     * Unlike the poem list, this adapter has no leading row: position 0 is the newest reply.
     */
    private static Active item(ListView list, int position) {
        return (Active) list.getAdapter().getItem(position);
    }

    private static Active active(int id, String author, String date, String message) {
        Active active = new Active();
        active.setId(id);
        active.setAuthor(author);
        active.setPubDate(date);
        active.setMessage(message);
        return active;
    }

    /** Cached replies, newest first: one a day in December 2026 (after all the seeded replies). */
    private static ArrayList<Active> cached(int count) {
        ArrayList<Active> list = new ArrayList<Active>();
        // The day field starts at 30 and drops by one per index, so index 0 is the newest. count
        // must not exceed 30 for the day to stay valid, and every item has id 1.
        for (int i = 0; i < count; i++)
            list.add(active(1, "dufu", String.format("2026-12-%02d 10:00:00", 30 - i), "回复我：缓存" + i));
        return list;
    }

    @Test
    public void repliesFromTheServerNewestFirst_pullDownAddsNewer_tapOpensThePoem_sendSavesTheReply() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        TestSupport.idle();
        // The menu item is passed straight to onOptionsItemSelected, and the page is opened from
        // the intent this starts, so the menu's extras are checked too.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_active));
        SimpleBackActivity activity = open(shadowOf(main).getNextStartedActivity());
        ListView list = list(activity);
        // With no cache yet, the three replies come from the server, newest first, with the oldest
        // last.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("回复我：说得好，我最爱其中的山水之景。", item(list, 0).getMessage());
        assertEquals("wangwei", item(list, 0).getAuthor());
        assertEquals("回复我：清冷中见豪情，好作品！", item(list, 1).getMessage());
        assertEquals("2026-10-05 08:40:00", item(list, 2).getPubDate());

        // The new reply is saved on the server only after the page has loaded, so only the pull
        // below can bring it into the list.
        Comment fresh = new Comment();
        fresh.setUserName("dufu");
        fresh.setReviewedName("libai");
        fresh.setContent("再读一遍");
        fresh.setTabType(1);
        fresh.setPoemId(1);
        fresh.setIsNewArticle(false);
        fresh.save(app);
        // Pulling with false adds the newer reply on top: 3 + 1 = 4. Its message is the fixed
        // reply prefix followed by the comment content.
        TestSupport.pull((PullToRefreshListView) activity.findViewById(R.id.listview), false);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("回复我：再读一遍", item(list, 0).getMessage());
        // The stored last-read time becomes the creation time of the newest reply fetched.
        assertEquals(fresh.getCreatedAt(), app.getProperty("notice.lastReadTRime"));

        Active reply = item(list, 1);
        // Position 1 now holds the reply that was newest before the pull, and that reply belongs
        // to poem 2.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("id", 0));
        assertEquals(1, detail.getIntExtra("tabType", 0));
        // Besides opening the poem, the tap prepares the emoji editor for a reply: the tapped
        // Active becomes the editor's tag, and the hint names that reply's author.
        KJEmojiFragment emoji = activity.getEmojiFragment();
        EditText editor = emoji.getEditText();
        assertSame(reply, editor.getTag());
        assertEquals("回复：wangwei", editor.getHint().toString());

        editor.setText("多谢指教");
        // Send clears the editor and saves a Comment from the logged-in user to the reply's author
        // on poem 2, with tabType 1. The comment has one refer quoting the replied message, and
        // the query below finds it by those fields.
        emoji.getView().findViewById(R.id.emoji_btn_send).performClick();
        TestSupport.idle();
        assertEquals("", editor.getText().toString());
        final List<Comment> saved = new ArrayList<Comment>();
        BmobQuery<Comment> query = new BmobQuery<Comment>();
        query.addWhereEqualTo("userName", "libai");
        query.addWhereEqualTo("reviewedName", "wangwei");
        query.addWhereEqualTo("poemId", 2);
        query.findObjects(app, new FindListener<Comment>() {
            @Override
            public void onSuccess(List<Comment> list) {
                saved.addAll(list);
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
        TestSupport.idle();
        assertEquals(1, saved.size());
        assertEquals("多谢指教", saved.get(0).getContent());
        assertEquals(1, saved.get(0).getTabType());
        assertEquals(1, saved.get(0).getRefers().size());
        assertEquals(reply.getMessage(), saved.get(0).getRefers().get(0).getReferbody());
    }

    @Test
    public void cacheShowsEightWithUnreadOnTop_pullUpPagesFromCacheThenServer() throws Exception {
        // The cache holds 17 replies, and one unread reply newer than all of them is added to the
        // static list.
        CacheManager.saveObject(app, cached(17), "active_cache");
        MainActivity.actives.add(active(1, "wangwei", "2026-12-31 08:00:00", "回复我：新的"));
        SimpleBackActivity activity = open();
        ListView list = list(activity);
        // The first page is the unread reply on top plus cached indices 0 to 7, so 1 + 8 = 9.
        // Opening the page also drains the unread list.
        assertEquals(9, list.getAdapter().getCount());
        assertEquals("回复我：新的", item(list, 0).getMessage());
        assertEquals("回复我：缓存7", item(list, 8).getMessage());
        assertTrue(MainActivity.actives.isEmpty());

        PullToRefreshListView ptr = (PullToRefreshListView) activity.findViewById(R.id.listview);
        // Each pull with true takes the next 8 replies from the cache, here indices 8 to 15: 9 + 8
        // = 17.
        TestSupport.pull(ptr, true);
        assertEquals(17, list.getAdapter().getCount());
        assertEquals("回复我：缓存15", item(list, 16).getMessage());

        // Only cached index 16 is left, so this page is that one reply followed by the 3 server
        // replies: 17 + 1 + 3 = 21, with the oldest last.
        TestSupport.pull(ptr, true);
        assertEquals(21, list.getAdapter().getCount());
        assertEquals("回复我：缓存16", item(list, 17).getMessage());
        assertEquals("2026-11-20 14:22:00", item(list, 18).getPubDate());
        assertEquals("2026-10-05 08:40:00", item(list, 20).getPubDate());
    }

    @Test
    public void longPressCopiesWithoutHtmlOrOpensTheComments_logoutShowsTheLoginTip() {
        ArrayList<Active> cache = new ArrayList<Active>();
        // The message carries HTML tags, so the copy action can be checked for removing them.
        cache.add(active(3, "dufu", "2026-12-20 10:00:00", "回复我：<b>意境</b>悠远<br/>"));
        CacheManager.saveObject(app, cache, "active_cache");
        SimpleBackActivity activity = open();
        ListView list = list(activity);

        // The long-press handler returns true, which consumes the press, and shows a dialog with
        // two actions: copy, and open the comments.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("复制", shadowOf(dialog).getItems()[0].toString());
        assertEquals("查看评论", shadowOf(dialog).getItems()[1].toString());
        // Copying puts the message on the clipboard with its tags removed.
        shadowOf(dialog).clickOnItem(0);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("回复我：意境悠远", clip.getPrimaryClip().getItemAt(0).getText().toString());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // The second action opens DetailActivity for the reply's poem id 3, with detailType 1 and
        // tabType 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(3, detail.getIntExtra("id", 0));
        assertEquals(1, detail.getIntExtra("detailType", 0));
        assertEquals(1, detail.getIntExtra("tabType", 0));

        // After the logout broadcast, the page switches to EmptyLayout's NETWORK_ERROR state and
        // shows the not-logged-in tip. The tip's TextView is the second child of the layout's
        // first child.
        activity.sendBroadcast(new Intent(MainActivity.ACTION_LOGOUT));
        TestSupport.idle();
        EmptyLayout error = (EmptyLayout) activity.findViewById(R.id.error_layout);
        assertEquals(EmptyLayout.NETWORK_ERROR, error.getErrorState());
        TextView tip = (TextView) ((ViewGroup) error.getChildAt(0)).getChildAt(1);
        assertEquals(app.getString(R.string.unlogin_tip), tip.getText().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cacheIsTrimmedToTheNewest100_loadCacheReportsAFullPage() throws Exception {
        // One cached reply is enough to open the page; after that, the test drives the fragment's
        // cache methods directly.
        CacheManager.saveObject(app, cached(1), "active_cache");
        SimpleBackActivity activity = open();
        ActiveFragment fragment = (ActiveFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        Field cacheField = ActiveFragment.class.getDeclaredField("cacheActives");
        Field activesField = ActiveFragment.class.getDeclaredField("actives");
        cacheField.setAccessible(true);
        activesField.setAccessible(true);

        ArrayList<Active> many = new ArrayList<Active>();
        for (int i = 0; i < 103; i++)
            many.add(active(1, "dufu", "2026-12-20 10:00:00", "回复我：" + i));
        cacheField.set(fragment, many);
        Method save = ActiveFragment.class.getDeclaredMethod("saveCacheActives");
        save.setAccessible(true);
        // Saving 103 replies stores the first 100, indices 0 to 99, and drops the last three.
        save.invoke(fragment);
        List<Active> stored = (List<Active>) CacheManager.readObject(app, "active_cache");
        assertEquals(100, stored.size());
        assertEquals("回复我：0", stored.get(0).getMessage());
        assertEquals("回复我：99", stored.get(99).getMessage());

        Method loadCache = ActiveFragment.class.getDeclaredMethod("loadCache", String.class);
        loadCache.setAccessible(true);
        List<Active> actives = (List<Active>) activesField.get(fragment);
        // The 12 cached replies run from newest at index 0 to oldest. loadCache adds up to 8 items
        // older than the given time; from the time of index 5 that gives indices 6 to 11. These
        // six items are fewer than a full page, so it returns false.
        cacheField.set(fragment, cached(12));
        actives.clear();
        assertFalse((Boolean) loadCache.invoke(fragment, "2026-12-25 10:00:00"));
        assertEquals(6, actives.size());
        assertEquals("回复我：缓存6", actives.get(0).getMessage());
        actives.clear();
        // From the time of index 0, indices 1 to 8 fill a whole page of 8, so it returns true.
        // With an empty time string nothing is added.
        assertTrue((Boolean) loadCache.invoke(fragment, "2026-12-30 10:00:00"));
        assertEquals(8, actives.size());
        assertEquals("回复我：缓存1", actives.get(0).getMessage());
        actives.clear();
        assertFalse((Boolean) loadCache.invoke(fragment, ""));
        assertTrue(actives.isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pullUpAsksTheServerBelowTheCachedItemsItAdded_pullsOnAnEmptyListEnd() throws Exception {
        // A first open with no cache stores the 3 server replies in it.
        open();
        List<Active> cache = (List<Active>) CacheManager.readObject(app, "active_cache");
        assertEquals(3, cache.size());
        // Putting 8 newer replies in front makes 11. The reopened page shows those 8, and pulling
        // up adds the 3 older ones from the cache. The list and the cache both still holding 11
        // shows that the server request for replies below them added no duplicates.
        cache.addAll(0, cached(8));
        CacheManager.saveObject(app, (Serializable) cache, "active_cache");
        SimpleBackActivity activity = open();
        TestSupport.pull((PullToRefreshListView) activity.findViewById(R.id.listview), true);
        assertEquals(11, list(activity).getAdapter().getCount());
        assertEquals(11, ((List<Active>) CacheManager.readObject(app, "active_cache")).size());

        // With an empty cache and nothing on the list, each pull direction starts from the
        // refreshing state set below and must end with the view no longer refreshing.
        CacheManager.saveObject(app, new ArrayList<Active>(), "active_cache");
        PullToRefreshListView ptr = (PullToRefreshListView) open().findViewById(R.id.listview);
        for (boolean up : new boolean[] {false, true}) {
            ptr.setRefreshing(false);
            TestSupport.pull(ptr, up);
            assertFalse(ptr.isRefreshing());
        }
    }
}
