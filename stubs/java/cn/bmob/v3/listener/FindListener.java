/* Stand-in for the Bmob SDK and its cloud, working on a local store (see cn.bmob.v3.LocalStore). */
package cn.bmob.v3.listener;

import java.util.List;

/** The query's class is this listener's type argument: subclass it as new FindListener<Original>() { .. }. */
public abstract class FindListener<T> {

	public abstract void onSuccess(List<T> list);

	public abstract void onError(int code, String msg);
}
