/* Stand-in for the Bmob SDK and its cloud, working on a local store (see LocalStore). */
package cn.bmob.v3;

import android.content.Context;

import cn.bmob.v3.listener.SaveListener;

/** A row of table "_User" (also for subclasses). Queries never return the password. */
public class BmobUser extends BmobObject {

	private String username;
	private String password;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	String getPassword() {
		return password;
	}

	/** Checks username and password against the stored users; on success fills this object and remembers it. */
	public void login(Context context, SaveListener listener) {
		String error = LocalStore.login(context, this);
		LocalStore.answer(listener, LocalStore.NOT_FOUND, error);
	}

	public static <T> T getCurrentUser(Context context, Class<T> userClass) {
		return LocalStore.currentUser(context, userClass);
	}

	public static void logOut(Context context) {
		LocalStore.logOut(context);
	}
}
