/*
 * Exercises the options menu of MainActivity: opening the favourite lists, opening the replies
 * page (which first requires a login), and logging in and out. menu() builds the menu the way the
 * window does, and the tests check titles and visibility after each state change.
 * MainActivity.actives and NoticeViewPagerFragment.sShowCount are static and outlive a test, so
 * setUp clears them before each test. The login state lives in the shared AppContext.
 */
package com.telnevex.libai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import com.telnevex.libai.base.BaseListFragment;
import com.telnevex.libai.fragment.NoticeViewPagerFragment;
import com.telnevex.libai.fragment.QuanjiFavoriteFragment;
import com.telnevex.libai.ui.LoginActivity;
import com.telnevex.libai.ui.SimpleBackActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** Job 16 and the menu of MainActivity: favourites, replies to me (login first), log in, log out. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    private final AppContext app = AppContext.getInstance();

    @Before
    public void setUp() {
        TestSupport.runTasksInPlace();
        // Clears the static replies list so that counts asserted in one test are not inflated by
        // an earlier one.
        MainActivity.actives.clear();
        NoticeViewPagerFragment.sShowCount[1] = 0;
    }

    private static MainActivity main() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        TestSupport.idle();
        return main;
    }

    /** The options menu as the window builds it: created, then prepared. */
    private static Menu menu(MainActivity main) {
        // Created and then prepared, because titles and visibility may be set in the prepare step,
        // which a create-only menu would miss.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void collectedPoemsOpenSimpleBackWithTheFavouritePoemList() {
        MainActivity main = main();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_quanji_favorite));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SimpleBackActivity.class.getName(), intent.getComponent().getClassName());
        SimpleBackActivity back = Robolectric.buildActivity(SimpleBackActivity.class, intent).setup().get();
        TestSupport.idle();
        assertTrue(back.getSupportFragmentManager().findFragmentById(R.id.container) instanceof QuanjiFavoriteFragment);
    }

    @Test
    public void repliesLoggedOutLogInFirst_thenOpenRepliesWithTheUnreadCount() {
        // Seeds the stored last-read time of replies. The same key, spelled notice.lastReadTRime,
        // is read back below to see it move.
        app.setProperty("notice.lastReadTRime", "2026-11-01 00:00:00");
        MainActivity main = main();
        // Logged out, the replies item has no count in its title.
        assertEquals("回复我的", menu(main).findItem(R.id.menu_active).getTitle().toString());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_active));
        // Selecting replies while logged out starts LoginActivity for a result instead of the
        // replies page.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
        // The for-result start is also queued as a plain start. Taking it off and then peeking
        // null shows that nothing else was started.
        shadowOf(main).getNextStartedActivity();
        assertNull(shadowOf(main).peekNextStartedActivity());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText("libai");
        ((EditText) login.findViewById(R.id.et_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        TestSupport.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Hands the login's RESULT_OK back to MainActivity, which then opens the replies page.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        TestSupport.idle();

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SimpleBackActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(SimpleBackActivity.PAGE_ACTIVE, intent.getIntExtra(SimpleBackActivity.BUNDLE_KEY_PAGE, 0));
        // Two replies were loaded for libai, and the stored last-read time moved forward once the
        // page opened.
        assertEquals(2, MainActivity.actives.size());
        assertEquals("回复我：说得好，我最爱其中的山水之景。", MainActivity.actives.get(0).getMessage());
        assertEquals("2026-11-10 09:30:00", MainActivity.actives.get(1).getPubDate());
        assertEquals("2026-11-20 14:22:00", app.getProperty("notice.lastReadTRime"));
        Menu menu = menu(main);
        // Logged in, the title carries the reply count, and the logout item is visible.
        assertEquals("回复我的（2）", menu.findItem(R.id.menu_active).getTitle().toString());
        assertTrue(menu.findItem(R.id.menu_logout).isVisible());
    }

    @Test
    public void loggedInFavouritesOpenDirectly_logoutClearsTheLoginAndBroadcasts() {
        // Logged in before MainActivity starts, so its startup load fills actives, here with three
        // replies.
        TestSupport.login("libai");
        MainActivity main = main();
        assertEquals(3, MainActivity.actives.size());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_topic_favorite));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The topic favourites item opens the same favourites page that FavoriteJobsTest drives,
        // with catalog 3.
        assertEquals(SimpleBackActivity.PAGE_USER_FAVORITE, intent.getIntExtra(SimpleBackActivity.BUNDLE_KEY_PAGE, 0));
        assertEquals(3, intent.getIntExtra(BaseListFragment.BUNDLE_KEY_CATALOG, 0));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_logout));
        TestSupport.idle();
        // Logout clears the login and the replies, and the last broadcast sent is ACTION_LOGOUT.
        assertFalse(app.isLogin());
        assertTrue(MainActivity.actives.isEmpty());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(MainActivity.ACTION_LOGOUT, broadcasts.get(broadcasts.size() - 1).getAction());
        Menu menu = menu(main);
        // After logout, the menu offers login again, hides logout and drops the reply count from
        // the title.
        assertTrue(menu.findItem(R.id.menu_login).isVisible());
        assertFalse(menu.findItem(R.id.menu_logout).isVisible());
        assertEquals("回复我的", menu.findItem(R.id.menu_active).getTitle().toString());
    }
}
