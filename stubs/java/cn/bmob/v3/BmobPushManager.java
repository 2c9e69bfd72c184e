/* Stand-in for the Bmob SDK and its cloud, working on a local store (see LocalStore). */
package cn.bmob.v3;

import android.content.Context;

/** Pushing records the message in table "BmobPush" once per installation the query matches. */
public class BmobPushManager<T> {

	private final Context context;
	private BmobQuery<T> query;

	public BmobPushManager(Context context) {
		this.context = context;
	}

	public void setQuery(BmobQuery<T> query) {
		this.query = query;
	}

	public void pushMessage(String message) {
		LocalStore.push(context, query, message);
	}
}
