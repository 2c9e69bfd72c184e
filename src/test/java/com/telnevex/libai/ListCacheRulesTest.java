/*
 * Checks the page cache of the three paged community tabs of MainActivity by reaching into each
 * tab fragment with reflection. Each test walks LISTS, pointing the fields fragment, keys, items,
 * prefix and itemClass at one tab's private key list and loaded item list, so the helpers act on
 * that tab until the next row. Cache pages are saved through CacheManager under prefix_age keys.
 * The private readCacheData and isReadCacheData methods are then invoked directly to check which
 * pages are read and when the cache is used instead of the network.
 */
package com.telnevex.libai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telnevex.libai.bean.Original;
import com.telnevex.libai.bean.Square;
import com.telnevex.libai.bean.Topic;
import com.telnevex.libai.cache.CacheManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import cn.bmob.v3.BmobObject;

/** The cache rules of the paged community lists (SquareFragment, OriginalFragment, TopicFragment), each inside MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ListCacheRulesTest {

    /** tab, key list field, loaded items field, key prefix, item class */
    private static final Object[][] LISTS = {
            {1, "squareKeyList", "squares", "square_fragment", Square.class},
            {2, "originalKeyList", "originals", "original_fragment", Original.class},
            {3, "topicKeyList", "topics", "topic_fragment", Topic.class},
    };
    /**
     * Six page timestamps, newest first, matching the order in which keys are added. key() turns
     * each into a cache key.
     */
    private static final String[] AGES = {"2026-12-03 22:05:00", "2026-11-20 14:22:00", "2026-10-05 08:40:00",
            "2026-09-01 09:00:00", "2026-08-01 09:00:00", "2026-07-01 09:00:00"};

    /**
     * These fields are rebound for each LISTS row and carry the current tab's objects between
     * helper calls.
     */
    private Fragment fragment;
    private List<String> keys;
    private List<Object> items;
    private String prefix;
    private Class<?> itemClass;

    @Before
    public void setUp() {
        // Tab loads started while opening each tab must be finished before the test touches the
        // fragment's lists.
        TestSupport.runTasksInPlace();
    }

    @Test
    public void readCacheDataGathersPagesOlderThanTheKeyTheEqualKeyOnlyFirstUntilAPageIsFull() throws Exception {
        for (Object[] list : LISTS) {
            open(list);
            for (String age : AGES)
                keys.add(cachePage(age));
            // pages of 3: the equal key (not first) is skipped, then 3 older pages make the 8 of a page
            assertEquals(Arrays.asList(AGES[2], AGES[3], AGES[4]), pagesOf(readCacheData(key(AGES[1]))));
            // With the first key, its own page is included: AGES[0], AGES[1] and AGES[2] give 9
            // items, passing 8 on the third page.
            assertEquals(Arrays.asList(AGES[0], AGES[1], AGES[2]), pagesOf(readCacheData(key(AGES[0]))));
        }
    }

    @Test
    public void isReadCacheDataNeedsKeysMoreThanOneItemAndAnExistingFreshPageOrNoNetwork() throws Exception {
        for (Object[] list : LISTS) {
            open(list);
            // With no keys at all, the cache is not used even for the empty age.
            assertFalse(list[0] + " no keys", isReadCacheData(""));
            keys.add(cachePage(AGES[0]));
            keys.add(cachePage(AGES[1]));
            items.add(item("a"));
            // One loaded item is not enough; adding the second item on the next line makes the
            // newest-page case pass.
            assertFalse(list[0] + " one loaded item", isReadCacheData(""));
            items.add(item("b"));
            assertTrue(list[0] + " newest page", isReadCacheData(""));
            // An age that is in the key list and whose page is still fresh is read from the cache.
            assertTrue(list[0] + " fresh page", isReadCacheData(AGES[1]));
            assertFalse(list[0] + " page not cached", isReadCacheData(AGES[2]));
            // Ageing both files by 13 hours makes the age-specific lookup fail, while the empty
            // age still only checks that the newest page exists.
            expire(key(AGES[0]));
            expire(key(AGES[1]));
            assertFalse(list[0] + " expired page", isReadCacheData(AGES[1]));
            assertTrue(list[0] + " newest page only needs to exist", isReadCacheData(""));
            // Removing the newest page makes the empty-age case false.
            CacheManager.deleteCacheData(fragment.getActivity(), key(AGES[0]));
            assertFalse(list[0] + " newest page gone", isReadCacheData(""));
            ConnectivityManager cm = (ConnectivityManager) AppContext.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm.getActiveNetworkInfo();
            // With no active network, the cache is chosen even when the key list is empty.
            shadowOf(cm).setActiveNetworkInfo(null);
            keys.clear();
            assertTrue(list[0] + " offline", isReadCacheData(""));
            // Restores the network so the next LISTS row starts online.
            shadowOf(cm).setActiveNetworkInfo(network);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aPullUpServedFromTheCacheAddsItsItemsOnTheMainThreadOnly() throws Exception {
        for (Object[] list : LISTS) {
            // Opens the tab through the normal UI and keeps its loaded first page, unlike open(),
            // which clears keys and items.
            PullToRefreshListView view = TestSupport.openTab((Integer) list[0]);
            fragment = ((FragmentActivity) view.getContext()).getSupportFragmentManager().findFragmentByTag("tab" + list[0]);
            keys = (List<String>) field((String) list[1]);
            items = (List<Object>) field((String) list[2]);
            prefix = (String) list[3];
            // the last item goes to an older cached page; the page of the one before it only exists
            int n = items.size();
            // Removes the last loaded item and caches two older pages. One is empty and keyed by
            // the time of the item before it; the other holds only the removed item and is keyed
            // by its own time.
            Object last = items.remove(n - 1);
            keys.add(key(time(items.get(n - 2), list)));
            // keys.get(1) and keys.get(2) name the keys just added only if the tab's own load left
            // exactly one key.
            CacheManager.saveObject(fragment.getActivity(), new ArrayList<Object>(), keys.get(1));
            keys.add(key(time(last, list)));
            CacheManager.saveObject(fragment.getActivity(), new ArrayList<Object>(Arrays.asList(last)), keys.get(2));
            final List<Integer> sizes = new ArrayList<Integer>();
            // Runs each AsyncTask body on a real worker thread and waits for it, then records the
            // item count before any main-thread completion step runs.
            ShadowPausedAsyncTask.overrideExecutor(new Executor() {
                @Override
                public void execute(Runnable command) {
                    Thread worker = new Thread(command);
                    worker.start();
                    try {
                        worker.join();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    sizes.add(items.size());
                }
            });
            TestSupport.pull(view, true);
            TestSupport.runTasksInPlace();
            // The worker left the list at n - 1 items, so the cached item was not added off the
            // main thread.
            assertEquals(list[0] + " after the worker", n - 1, (int) sizes.get(0));
            // Once the main thread has run, the removed item is back at the end of the list.
            assertEquals(list[0] + " on the main thread", last, items.get(n - 1));
        }
    }

    private static String time(Object item, Object[] list) {
        // Square keys use the creation time and the other tabs the update time; in LISTS, tab 1 is
        // squares.
        return list[0].equals(1) ? ((BmobObject) item).getCreatedAt() : ((BmobObject) item).getUpdatedAt();
    }

    @SuppressWarnings("unchecked")
    private void open(Object[] list) throws Exception {
        FragmentActivity main = (FragmentActivity) TestSupport.openTab((Integer) list[0]).getContext();
        fragment = main.getSupportFragmentManager().findFragmentByTag("tab" + list[0]);
        keys = (List<String>) field((String) list[1]);
        items = (List<Object>) field((String) list[2]);
        prefix = (String) list[3];
        itemClass = (Class<?>) list[4];
        keys.clear();
        items.clear();
    }

    /**
     * getDeclaredField sees only fields declared on the fragment's own class, not inherited ones.
     * The value returned is the live list the fragment holds, so edits made here reach the
     * fragment.
     */
    private Object field(String name) throws Exception {
        Field field = fragment.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(fragment);
    }

    /**
     * Joins prefix and age with an underscore, the format every cache page in this test is saved
     * under.
     */
    private String key(String age) {
        return prefix + "_" + age;
    }

    /** Saves a page of three items with ids age#0..2 under the age's key; answers the key. */
    private String cachePage(String age) throws Exception {
        ArrayList<Object> page = new ArrayList<Object>();
        for (int i = 0; i < 3; i++)
            page.add(item(age + "#" + i));
        CacheManager.saveObject(fragment.getActivity(), page, key(age));
        return key(age);
    }

    private Object item(String objectId) throws Exception {
        // Needs a public no-argument constructor on the item class. Only the object id is set, and
        // pagesOf later parses it.
        BmobObject item = (BmobObject) itemClass.newInstance();
        item.setObjectId(objectId);
        return item;
    }

    private static void expire(String key) {
        // Back-dates the cache file named by the key by 13 hours (13 * 3600 * 1000 = 46,800,000
        // ms), so the page counts as expired in the checks that follow.
        new File(AppContext.getInstance().getCacheDir(), key).setLastModified(System.currentTimeMillis() - 13 * 3600 * 1000L);
    }

    /** The ages of the pages the items came from, each once, in order. */
    private static List<String> pagesOf(List<?> items) {
        List<String> pages = new ArrayList<String>();
        for (Object item : items) {
            // Ids have the form age#index, so the part before # names the page the item came from.
            String page = ((BmobObject) item).getObjectId().split("#")[0];
            if (!pages.contains(page))
                pages.add(page);
        }
        // Each page from cachePage holds 3 items, so this fails if a page was read partly or
        // twice.
        assertEquals(3 * pages.size(), items.size());
        return pages;
    }

    private List<?> readCacheData(String key) throws Exception {
        Method method = fragment.getClass().getDeclaredMethod("readCacheData", String.class);
        method.setAccessible(true);
        return (List<?>) method.invoke(fragment, key);
    }

    private boolean isReadCacheData(String age) throws Exception {
        Method method = fragment.getClass().getDeclaredMethod("isReadCacheData", boolean.class, String.class);
        method.setAccessible(true);
        // The boolean argument is false in every call. The age string chooses the page, and the
        // empty string stands for the newest page in these tests.
        return (Boolean) method.invoke(fragment, false, age);
    }
}
