/*
 * Tests LoginActivity end to end. submit() starts the activity, types a user name and password,
 * clicks the login button and idles the looper. Each test then checks the result code, whether the
 * activity is finishing, the toast text and the login state held by AppContext.
 */
package com.telnevex.libai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.telnevex.libai.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 16: logging in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static LoginActivity submit(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(AppContext.getInstance(), LoginActivity.class)).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(username);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // Lets the login work queued by the click finish before the caller asserts on it.
        TestSupport.idle();
        return login;
    }

    @Test
    public void rightPasswordLogsInAndReturnsOk() {
        // Correct credentials for dufu: the activity returns RESULT_OK and finishes, and
        // AppContext then holds the user with objectId usrDuFu002.
        LoginActivity login = submit("dufu", "123456");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
        assertTrue(AppContext.getInstance().isLogin());
        assertEquals("usrDuFu002", AppContext.getInstance().getLoginUser().getObjectId());
    }

    @Test
    public void wrongPasswordOrEmptyFieldTellsAndStaysLoggedOut() {
        // A wrong password shows the error toast, leaves the user logged out and keeps the screen
        // open.
        LoginActivity login = submit("dufu", "654321");
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(AppContext.getInstance().isLogin());
        assertFalse(login.isFinishing());

        // Reset after the first attempt so the null check below only sees dialogs from the
        // empty-password attempt.
        ShadowDialog.reset();
        ShadowToast.reset();
        login = submit("dufu", "");
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
        // An empty field is rejected with the prompt toast before any dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(AppContext.getInstance().isLogin());
        assertFalse(login.isFinishing());
    }
}
