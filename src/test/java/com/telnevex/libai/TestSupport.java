package com.telnevex.libai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telnevex.libai.bean.User;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.CountListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Executor;

/** Shared test steps: run AsyncTasks in place, deliver posted callbacks, pull a list, log in a seeded user. */
public final class TestSupport {

    private TestSupport() {
    }

    /** AsyncTasks run on the calling thread; their results are posted to the main looper. */
    public static void runTasksInPlace() {
        // Runs doInBackground synchronously on the caller, so it must be set before the code under
        // test starts its task; onPostExecute still waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    /** Delivers everything posted to the main looper (store callbacks, AsyncTask results, transactions). */
    public static void idle() {
        // Five rounds, so callbacks that post further work are delivered too; anything still
        // queued after the fifth round is not.
        for (int i = 0; i < 5; i++)
            shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires the list's pull-down (up = false) or pull-up (up = true) listener as a finger would. */
    @SuppressWarnings("unchecked")
    public static void pull(PullToRefreshListView list, boolean up) throws Exception {
        // The private field name must match the library. Only an OnRefreshListener2 is read; a
        // list with none set gives null here, and the call below throws.
        Field field = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        field.setAccessible(true);
        PullToRefreshBase.OnRefreshListener2<ListView> listener = (PullToRefreshBase.OnRefreshListener2<ListView>) field.get(list);
        if (up)
            listener.onPullUpToRefresh(list);
        else
            listener.onPullDownToRefresh(list);
        // Delivers the queries the refresh started before the caller inspects the list.
        idle();
    }

    /** Logs a seeded user in through the stand-in and saves the login as LoginActivity does. */
    public static User login(String name) {
        User user = new User();
        user.setUsername(name);
        // Seeded users must have this password, or login throws.
        user.setPassword("123456");
        final boolean[] ok = new boolean[1];
        user.login(AppContext.getInstance(), new cn.bmob.v3.listener.SaveListener() {
            @Override
            public void onSuccess() {
                ok[0] = true;
            }

            @Override
            public void onFailure(int code, String msg) {
            }
        });
        // The login answer is posted, so ok stays false without this.
        idle();
        if (!ok[0])
            throw new IllegalStateException("login failed: " + name);
        AppContext.getInstance().saveLoginInfo(user);
        return user;
    }

    /** Starts MainActivity, checks tab index (0 全集 .. 3 讨论) and answers that tab's pull list. */
    public static PullToRefreshListView openTab(int index) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.main_tabs);
        // The radio group's child order must match the tab index.
        tabs.check(tabs.getChildAt(index).getId());
        idle();
        // Tabs 2 and 3 share a list id in different fragments, so the "tab" + index tag picks
        // which one.
        int[] lists = {R.id.listviewPullToRefresh, R.id.listviewSquare, R.id.listviewYuanChuang, R.id.listviewYuanChuang};
        return (PullToRefreshListView) main.getSupportFragmentManager().findFragmentByTag("tab" + index).getView().findViewById(lists[index]);
    }

    /** Taps a row of a pull list (row 1 = first item, after the pull header); answers the intent it started. */
    public static Intent tap(PullToRefreshListView list, int row) {
        // Position 0 is the pull header, so row 1 is the first item.
        list.getRefreshableView().performItemClick(null, row, 0);
        return shadowOf((Activity) list.getContext()).getNextStartedActivity();
    }

    /** How many stored objects of class c match the field / value pairs (pointers by objectId). */
    public static <T> int count(Class<T> c, Object... where) {
        BmobQuery<T> query = new BmobQuery<T>();
        // where must hold String key / value pairs; an odd length throws.
        for (int i = 0; i < where.length; i += 2)
            query.addWhereEqualTo((String) where[i], where[i + 1]);
        // Stays -1 when the query fails, for example on an unknown field.
        final int[] n = {-1};
        query.count(AppContext.getInstance(), c, new CountListener() {
            @Override
            public void onSuccess(int count) {
                n[0] = count;
            }

            @Override
            public void onFailure(int code, String msg) {
            }
        });
        idle();
        return n[0];
    }

    /** Overwrites the stand-in store's table file; text that is not JSON makes its queries fail. */
    public static void writeTable(String table, String text) throws IOException {
        // Writes into "bmob" under the files dir, which must already exist.
        FileOutputStream out = new FileOutputStream(new File(AppContext.getInstance().getFilesDir(), "bmob/" + table + ".json"));
        out.write(text.getBytes());
        out.close();
    }
}
