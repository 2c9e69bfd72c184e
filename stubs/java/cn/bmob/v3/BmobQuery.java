/* Stand-in for the Bmob SDK and its cloud, working on a local store (see LocalStore). */
package cn.bmob.v3;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import cn.bmob.v3.listener.CountListener;
import cn.bmob.v3.listener.FindListener;

/**
 * Conditions on the fields of the class given by the FindListener's type argument (or by count's
 * class). Values: numbers, strings, booleans, BmobDate, BmobObject (compared by objectId). A field
 * the class does not declare gives onError / onFailure. At most 10 results unless setLimit says otherwise.
 */
public class BmobQuery<T> {

	final List<Object[]> where = new ArrayList<Object[]>();
	String include;
	String order;
	int limit = 10;
	private final Class<T> type;

	public BmobQuery() {
		this(null);
	}

	BmobQuery(Class<T> type) {
		this.type = type;
	}

	public BmobQuery<T> addWhereEqualTo(String key, Object value) {
		where.add(new Object[] {key, 0, value});
		return this;
	}

	public BmobQuery<T> addWhereLessThan(String key, Object value) {
		where.add(new Object[] {key, -1, value});
		return this;
	}

	public BmobQuery<T> addWhereGreaterThan(String key, Object value) {
		where.add(new Object[] {key, 1, value});
		return this;
	}

	/** Comma-separated pointer fields to fill with their objects. */
	public BmobQuery<T> include(String fields) {
		include = fields;
		return this;
	}

	/** "field" ascending or "-field" descending. */
	public BmobQuery<T> order(String order) {
		this.order = order;
		return this;
	}

	public BmobQuery<T> setLimit(int limit) {
		this.limit = limit;
		return this;
	}

	public void findObjects(Context context, final FindListener<T> listener) {
		if (listener == null) {
			return;
		}
		List<T> found = null;
		String error = null;
		try {
			found = LocalStore.find(context, this, type != null ? type : LocalStore.<T>typeArgument(listener));
		} catch (Exception e) {
			error = String.valueOf(e.getMessage());
		}
		final List<T> list = found;
		final String message = error;
		LocalStore.post(new Runnable() {
			@Override
			public void run() {
				if (message == null) {
					listener.onSuccess(list);
				} else {
					listener.onError(LocalStore.ERROR, message);
				}
			}
		});
	}

	public void count(Context context, Class<T> type, final CountListener listener) {
		if (listener == null) {
			return;
		}
		int found = -1;
		String error = null;
		try {
			found = LocalStore.match(context, this, type).size();
		} catch (Exception e) {
			error = String.valueOf(e.getMessage());
		}
		final int count = found;
		final String message = error;
		LocalStore.post(new Runnable() {
			@Override
			public void run() {
				if (message == null) {
					listener.onSuccess(count);
				} else {
					listener.onFailure(LocalStore.ERROR, message);
				}
			}
		});
	}
}
