package com.telnevex.libai;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telnevex.libai.bean.User;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.concurrent.Executor;

/** Shared test steps: run AsyncTasks in place, deliver posted callbacks, pull a list, log in a seeded user. */
public final class TestSupport {

    private TestSupport() {
    }

    /** AsyncTasks run on the calling thread; their results are posted to the main looper. */
    public static void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    /** Delivers everything posted to the main looper (store callbacks, AsyncTask results, transactions). */
    public static void idle() {
        for (int i = 0; i < 5; i++)
            shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires the list's pull-down (up = false) or pull-up (up = true) listener as a finger would. */
    @SuppressWarnings("unchecked")
    public static void pull(PullToRefreshListView list, boolean up) throws Exception {
        Field field = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        field.setAccessible(true);
        PullToRefreshBase.OnRefreshListener2<ListView> listener = (PullToRefreshBase.OnRefreshListener2<ListView>) field.get(list);
        if (up)
            listener.onPullUpToRefresh(list);
        else
            listener.onPullDownToRefresh(list);
        idle();
    }

    /** Logs a seeded user in through the stand-in and saves the login as LoginActivity does. */
    public static User login(String name) {
        User user = new User();
        user.setUsername(name);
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
        idle();
        if (!ok[0])
            throw new IllegalStateException("login failed: " + name);
        AppContext.getInstance().saveLoginInfo(user);
        return user;
    }
}
