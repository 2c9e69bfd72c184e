/*
 * Drives the poem screens end to end under Robolectric: MainActivity's pull-to-refresh poem list,
 * the DetailActivity a row tap starts, its tool fragment's favourite and share buttons, and the
 * collected-poems page opened from the menu. The helpers build MainActivity, tap a row and then
 * build DetailActivity from the intent that tap started, so each detail test sees the extras the
 * list really sends. Collection state is checked on two sides: the server's Collection records,
 * read back through a Bmob query, and the isCollected column of the local poem table.
 */
package com.telnevex.libai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telnevex.libai.activity.DetailActivity;
import com.telnevex.libai.bean.Collection;
import com.telnevex.libai.mode.Poem;
import com.telnevex.libai.ui.LoginActivity;
import com.telnevex.libai.ui.ShareDialog;
import com.telnevex.libai.ui.SimpleBackActivity;
import com.telnevex.libai.widget.EmptyLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

/** Jobs 2-6: browse poems, poem detail, collect / uncollect, collected poems, share. */
@RunWith(RobolectricTestRunner.class)
public class PoemJobsTest {

    @Before
    public void setUp() {
        TestSupport.runTasksInPlace();
    }

    /**
     * The ListView sits inside the pull-to-refresh wrapper, and its adapter positions begin with a
     * row that is not a poem, so the first poem is at position 1.
     */
    private static ListView poemList(MainActivity main) {
        return ((PullToRefreshListView) main.findViewById(R.id.listviewPullToRefresh)).getRefreshableView();
    }

    /** Taps the poem list's row (position 1 = first poem) and opens the detail the tap starts. */
    private static DetailActivity openPoem(int position) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        TestSupport.idle();
        ListView list = poemList(main);
        // No row view is passed, and the position doubles as the row id.
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The detail is built from the intent the tap actually started rather than from a
        // hand-made one.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        TestSupport.idle();
        return detail;
    }

    private static View tool(DetailActivity detail, int id) {
        // The tool buttons are looked up in the view of the detail's toolFragment, not from the
        // activity's root view.
        return detail.toolFragment.getView().findViewById(id);
    }

    private static int isCollected(int id) {
        // The poem row must exist, because the cursor is read straight after moveToNext. The
        // cursor is closed before returning, so repeated calls within one test leave no cursors
        // open.
        Cursor c = AppContext.getDataBase().rawQuery("select isCollected from poem where _id=" + id, null);
        c.moveToNext();
        int value = c.getInt(0);
        c.close();
        return value;
    }

    private static List<Collection> poemCollections() {
        final List<Collection> found = new ArrayList<Collection>();
        BmobQuery<Collection> query = new BmobQuery<Collection>();
        // Only records with tabType 1 are counted, which is the tabType value the poem list puts
        // in its detail intents.
        query.addWhereEqualTo("tabType", 1);
        query.findObjects(AppContext.getInstance(), new FindListener<Collection>() {
            @Override
            public void onSuccess(List<Collection> list) {
                found.addAll(list);
            }

            // An error leaves found empty, which callers read as zero collections.
            @Override
            public void onError(int code, String msg) {
            }
        });
        // Results arrive through the listener, so the list is returned only after TestSupport.idle
        // and not straight after findObjects.
        TestSupport.idle();
        return found;
    }

    @Test
    public void poemListPagesUpRandomDownAndOpensTheTappedPoem() throws Exception {
        // Ids 1 to 16 are already present, since the checks below expect ids 1 to 60 in order.
        // Seeding 17 to 60 gives 60 poems: a first page of 50 and a second page of 10.
        for (int id = 17; id <= 60; id++)
            AppContext.getDataBase().execSQL("insert into poem (_id, title, content, description, isCollected) values (?, ?, ?, ?, 0)",
                    new Object[]{id, "李白《第" + id + "首》", "诗" + id, "译" + id});
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        TestSupport.idle();
        PullToRefreshListView pull = (PullToRefreshListView) main.findViewById(R.id.listviewPullToRefresh);
        ListView list = pull.getRefreshableView();
        // The adapter holds two rows besides the poems, hence the minus two. The first load shows
        // 50 of the 60 poems.
        assertEquals(50, list.getAdapter().getCount() - 2);

        // Paging with true appends the remaining 10 poems. The loop then checks that positions 1
        // to 60 hold ids 1 to 60 in order.
        TestSupport.pull(pull, true);
        assertEquals(60, list.getAdapter().getCount() - 2);
        for (int i = 1; i <= 60; i++)
            assertEquals(i, ((Poem) list.getAdapter().getItem(i)).getId());

        // Paging with false puts 8 poems, picked from ids 1 to 60, on top: 60 + 8 = 68. Since 68
        // rows come from 60 ids, some poems now appear twice, and the old top poem, id 1, moves
        // from position 1 to position 9.
        TestSupport.pull(pull, false);
        assertEquals(68, list.getAdapter().getCount() - 2);
        for (int i = 1; i <= 8; i++) {
            int id = ((Poem) list.getAdapter().getItem(i)).getId();
            assertTrue(id >= 1 && id <= 60);
        }
        assertEquals(1, ((Poem) list.getAdapter().getItem(9)).getId());

        // After the random page the top row could be any poem, so the tapped poem is read from the
        // adapter instead of being assumed.
        Poem tapped = (Poem) list.getAdapter().getItem(1);
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The tap copies every poem field into the intent extras, together with tabType 1.
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(tapped.getId(), intent.getIntExtra("id", -1));
        assertEquals(tapped.getTitle(), intent.getStringExtra("title"));
        assertEquals(tapped.getContent(), intent.getStringExtra("content"));
        assertEquals(tapped.getDescription(), intent.getStringExtra("description"));
        assertEquals(1, intent.getIntExtra("tabType", -1));
    }

    @Test
    public void poemDetailShowsThePoemAndItsServerCommentCount() {
        // The title shown is the formatted one, starting at the book-title marks. The content and
        // description must start with the first poem's opening text.
        DetailActivity detail = openPoem(1);
        assertEquals("《静夜思》", ((TextView) detail.findViewById(R.id.textViewTitle)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.textViewContent)).getText().toString().startsWith("床前明月光"));
        assertTrue(((TextView) detail.findViewById(R.id.textViewDescription)).getText().toString().startsWith("诗人在异乡"));
        assertEquals("全集", detail.getActionBar().getTitle().toString());
        // The comment button carries the comment count stored on the server for this poem, which
        // is two for the first poem.
        assertEquals("评论(2)", ((Button) tool(detail, R.id.tool_btn_view_comment)).getText().toString());
    }

    @Test
    public void favouriteCollectsThenUncollectsThePoem() {
        // The login happens before the detail opens, and its object id is what the saved
        // Collection must carry as userId.
        String userId = TestSupport.login("libai").getObjectId();
        DetailActivity detail = openPoem(1);
        // One click saves exactly one poem Collection on the server, with the poem id as a string.
        // It also raises the local isCollected above zero and selects the button; any positive
        // value passes the check, not just 1.
        tool(detail, R.id.tool_btn_favorite).performClick();
        TestSupport.idle();
        List<Collection> saved = poemCollections();
        assertEquals(1, saved.size());
        assertEquals("1", saved.get(0).getArticleId());
        assertEquals(userId, saved.get(0).getUserId());
        assertTrue(isCollected(1) > 0);
        assertTrue(tool(detail, R.id.tool_btn_favorite).isSelected());

        // A second click undoes all three effects: the server record is gone, the column is back
        // to 0 and the button is deselected.
        tool(detail, R.id.tool_btn_favorite).performClick();
        TestSupport.idle();
        assertEquals(0, poemCollections().size());
        assertEquals(0, isCollected(1));
        assertTrue(!tool(detail, R.id.tool_btn_favorite).isSelected());
    }

    @Test
    public void favouriteWithoutLoginStartsLogin() {
        // No login is set up here, so the favourite click must start LoginActivity for a result
        // with request code 10001 and save nothing on the server.
        DetailActivity detail = openPoem(1);
        tool(detail, R.id.tool_btn_favorite).performClick();
        TestSupport.idle();
        ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(10001, started.requestCode);
        assertEquals(0, poemCollections().size());
    }

    @Test
    public void shareSendsThePoemTextAndHandleShareShowsTheDialog() {
        DetailActivity detail = openPoem(1);
        // Sharing wraps an ACTION_SEND intent in a chooser. Its text must contain the formatted
        // title and the poem's opening line.
        tool(detail, R.id.tool_btn_share).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("《静夜思》") && text.contains("床前明月光"));

        // handleShare is called directly. It is a separate path from the share button and shows a
        // ShareDialog instead of a chooser.
        detail.handleShare();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void collectedPoemsListsOnlyCollectedOnesAndOpensTheTappedOne() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The menu opens collected poems through SimpleBackActivity, and the page extra selects
        // which page it shows.
        shadowOf(main).clickMenuItem(R.id.menu_quanji_favorite);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SimpleBackActivity.PAGE_QUANJI_FAVORITE, intent.getIntExtra(SimpleBackActivity.BUNDLE_KEY_PAGE, 0));
        SimpleBackActivity empty = Robolectric.buildActivity(SimpleBackActivity.class, intent).setup().get();
        TestSupport.idle();
        // With no poem collected, the page shows EmptyLayout's NODATA state.
        assertEquals(EmptyLayout.NODATA, ((EmptyLayout) empty.findViewById(R.id.error_layout)).getErrorState());

        // Any non-zero isCollected marks a poem as collected, so 100 and 200 both count. The two
        // values differ so the intent check below can tell which row's value was passed on.
        AppContext.getDataBase().execSQL("update poem set isCollected=100 where _id=2");
        AppContext.getDataBase().execSQL("update poem set isCollected=200 where _id=5");
        // A new activity built from the same intent reloads the page. This list has no extra rows,
        // so positions 0 and 1 hold ids 2 and 5.
        SimpleBackActivity back = Robolectric.buildActivity(SimpleBackActivity.class, intent).setup().get();
        TestSupport.idle();
        ListView list = ((PullToRefreshListView) back.findViewById(R.id.listview)).getRefreshableView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, ((Poem) list.getAdapter().getItem(0)).getId());
        assertEquals(5, ((Poem) list.getAdapter().getItem(1)).getId());

        // The tap passes the row's isCollected value through unchanged, which is 200 for id 5.
        list.performItemClick(null, 1, 1);
        Intent detail = shadowOf(back).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(5, detail.getIntExtra("id", -1));
        assertEquals(200, detail.getIntExtra("isCollected", 0));
        assertEquals(1, detail.getIntExtra("tabType", -1));

        // the view is made again while the fragment stays: still the two poems, once each
        Fragment favorites = back.getSupportFragmentManager().findFragmentById(R.id.container);
        // Detaching and then attaching destroys and rebuilds the fragment's view. A reload that
        // appended to the data the fragment kept would show 4 rows here instead of 2.
        back.getSupportFragmentManager().beginTransaction().detach(favorites).commit();
        TestSupport.idle();
        back.getSupportFragmentManager().beginTransaction().attach(favorites).commit();
        TestSupport.idle();
        list = ((PullToRefreshListView) back.findViewById(R.id.listview)).getRefreshableView();
        assertEquals(2, list.getAdapter().getCount());
    }
}
