/*
 * Robolectric tests that drive DetailActivity through its comment editor and comment list, then
 * check what reached the backend tables. Each test builds the activity with poem() or from a
 * tapped list row, types and sends with send(), and reads the results back with stored(), shown()
 * or TestSupport.count. setUp makes background tasks run in place, and idle() after each step lets
 * queued callbacks finish before the assertions.
 */
package com.telnevex.libai;

import static com.telnevex.libai.TestSupport.count;
import static com.telnevex.libai.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telnevex.libai.activity.DetailActivity;
import com.telnevex.libai.bean.Comment;
import com.telnevex.libai.bean.Original;
import com.telnevex.libai.bean.Square;
import com.telnevex.libai.mode.MyComment;
import com.telnevex.libai.mode.Poem;
import com.telnevex.libai.ui.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

/** Jobs 7 and 8: sending comments on poems and originals, the comments list of a poem, replying to a comment. */
@RunWith(RobolectricTestRunner.class)
public class CommentJobsTest {

    /** The stand-in's table of sent pushes, read by its class name. */
    static class BmobPush extends BmobObject {
        /**
         * count matches this against the installationId column of the push rows.
         */
        String installationId;
    }

    /**
     * Installation ids that the push counts look for on libai's and dufu's devices.
     */
    private static final String LIBAI_INSTALLATION = "AD942938834A3657D8DCF5279D749B8F";
    private static final String DUFU_INSTALLATION = "2AC517B9EC7DA5E8188F650374AD9998";

    @Before
    public void setUp() {
        // Runs before any activity starts, so loading done in onCreate completes during setup and
        // idle.
        TestSupport.runTasksInPlace();
    }

    @Test
    public void commentsOfAPoemShowNewestFirst() {
        // detailType 1 is the value a row's comment area passes; poem 1 has two comments, and the
        // later one must come first.
        List<Comment> shown = shown(poem(1, 1));
        assertEquals(2, shown.size());
        assertEquals("cmtPoem002", shown.get(0).getObjectId());
        assertEquals("cmtPoem001", shown.get(1).getObjectId());
    }

    @Test
    public void commentOnAPoemFromTheEditorIsSavedPutOnTheSquareAndCounted() {
        TestSupport.login("dufu");
        DetailActivity detail = poem(2, 0);
        // Poem 2 starts with two comments, so a counted send must raise the label to three.
        assertEquals("评论(2)", text(detail, R.id.tool_btn_view_comment));
        detail.findViewById(R.id.tool_btn_write_comment).performClick();
        // Lets the editor open before text is set.
        idle();
        send(detail, "好诗");
        Comment comment = stored("好诗");
        assertEquals(2, comment.getPoemId());
        // Exactly one square row must link the new comment with tab type 1.
        assertEquals(1, count(Square.class, "comment", comment.getObjectId(), "tabType", 1));
        assertEquals("评论(3)", text(detail, R.id.tool_btn_view_comment));
    }

    @Test
    public void sendingNeedsALoginAndSomeContent() {
        DetailActivity detail = poem(2, 1);
        // Not logged in, so the send opens LoginActivity instead of saving.
        send(detail, "好诗");
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        TestSupport.login("dufu");
        send(detail, "");
        assertEquals(detail.getString(R.string.tip_comment_content_empty), ShadowToast.getTextOfLatestToast());
        // Neither the logged-out send nor the empty one was saved; poem 2 still has its two
        // comments.
        assertEquals(2, count(Comment.class, "poemId", 2));
    }

    @Test
    public void replyQuotesTheCommentAfterItsQuotesAndPushesToItsAuthor() {
        TestSupport.login("wangwei");
        // Opens poem 1's comment list, then taps row 0 to answer the newest comment, cmtPoem002 by
        // dufu.
        DetailActivity detail = poem(1, 1);
        ((PullToRefreshListView) detail.findViewById(R.id.listview)).getRefreshableView().performItemClick(null, 0, 0);
        EditText editor = detail.emojiFragment.getEditText();
        assertEquals("cmtPoem002", ((Comment) editor.getTag()).getObjectId());
        assertEquals("回复：dufu", editor.getHint().toString());
        send(detail, "月光乡愁");

        Comment reply = stored("月光乡愁");
        assertEquals("dufu", reply.getReviewedName());
        List<Comment.Refer> refers = reply.getRefers();
        // The answered comment already quotes libai; its quotes come first and the quote of the
        // answered comment itself is appended last.
        assertEquals(2, refers.size());
        assertEquals("引用 [libai] 的评论", refers.get(0).getRefertitle());
        assertEquals("引用 [dufu] 的评论", refers.get(1).getRefertitle());
        assertEquals("同感，月光最能勾起乡愁。", refers.get(1).getReferbody());
        // Exactly one push goes to the answered comment's author.
        assertEquals(1, count(BmobPush.class, "installationId", DUFU_INSTALLATION));
        // The reply shows at the top of the list without reopening the screen.
        assertEquals(reply.getObjectId(), shown(detail).get(0).getObjectId());
    }

    @Test
    public void commentOnAnOriginalCountsPushesToItsAuthorGoesOnTheSquareAndLinksTheOriginal() {
        TestSupport.login("dufu");
        // Opens the original tapped at position 3 of the originals tab, orgMoon001 by libai, as
        // the assertions below expect.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                TestSupport.tap(TestSupport.openTab(2), 3)).setup().get();
        idle();
        detail.findViewById(R.id.tool_btn_write_comment).performClick();
        idle();
        send(detail, "月色真好");

        Comment comment = stored("月色真好");
        assertEquals("orgMoon001", comment.getArticleId());
        assertEquals("libai", comment.getReviewedName());
        assertEquals("orgMoon001", comment.getOriginal().getObjectId());
        // The original's comment count on the server must now be 2.
        assertEquals(1, count(Original.class, "objectId", "orgMoon001", "commentCount", 2));
        assertEquals(1, count(BmobPush.class, "installationId", LIBAI_INSTALLATION));
        assertEquals(1, count(Square.class, "original", "orgMoon001", "tabType", 2, "comment", comment.getObjectId()));
    }

    /** DetailActivity on a poem with the extras the square and poem lists give it. */
    private static DetailActivity poem(int id, int detailType) {
        Poem poem = AppContext.getDbManager().getPoemById(id);
        // Extras mirror those a poem row passes, with tabType 1 marking a poem and detailType
        // chosen by the caller.
        Intent intent = new Intent(AppContext.getInstance(), DetailActivity.class)
                .putExtra("id", id).putExtra("isCollected", poem.getIsCollected()).putExtra("title", poem.getTitle())
                .putExtra("content", poem.getContent()).putExtra("description", poem.getDescription())
                .putExtra("detailType", detailType).putExtra("tabType", 1);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        idle();
        return detail;
    }

    private static void send(DetailActivity detail, String text) {
        detail.emojiFragment.getEditText().setText(text);
        // Clicks send the way a user would, so every check in the send handler runs.
        detail.findViewById(R.id.emoji_btn_send).performClick();
        idle();
    }

    private static List<Comment> shown(DetailActivity detail) {
        // Each adapter item is a MyComment that wraps the Comment shown in that row.
        ListAdapter adapter = ((PullToRefreshListView) detail.findViewById(R.id.listview)).getRefreshableView().getAdapter();
        List<Comment> comments = new ArrayList<Comment>();
        for (int i = 0; i < adapter.getCount(); i++)
            comments.add(((MyComment) adapter.getItem(i)).getComment());
        return comments;
    }

    private static Comment stored(String content) {
        final List<Comment> found = new ArrayList<Comment>();
        BmobQuery<Comment> query = new BmobQuery<Comment>();
        // Queries by content, so each test must use text that no other comment has.
        query.addWhereEqualTo("content", content);
        query.findObjects(AppContext.getInstance(), new FindListener<Comment>() {
            @Override
            public void onSuccess(List<Comment> list) {
                found.addAll(list);
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
        idle();
        // Fails both when the save did not arrive and when two comments share the text.
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static String text(DetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }
}
