/* Stand-in for the Bmob SDK and its cloud, working on a local store (see cn.bmob.v3.LocalStore). */
package cn.bmob.v3.listener;

/** What save, update, delete and login answer: success, or failure with a code and a message. */
public abstract class ResultListener {

	public abstract void onSuccess();

	public abstract void onFailure(int code, String msg);
}
