/* Stand-in for the Bmob SDK and its cloud, working on a local store (see LocalStore). */
package cn.bmob.v3;

import android.content.Context;

import java.io.Serializable;

import cn.bmob.v3.listener.DeleteListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

/**
 * A row of the table named after the class. Fields left null are not written; fields whose type is
 * a BmobObject are stored as pointers (objectId only) and filled by BmobQuery.include.
 */
public class BmobObject implements Serializable {

	private String objectId;
	private String createdAt;
	private String updatedAt;

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	void setTimes(String createdAt, String updatedAt) {
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
	}

	public void save(Context context) {
		save(context, null);
	}

	/** Adds this object as a new row; objectId, createdAt and updatedAt are set before the callback. */
	public void save(Context context, SaveListener listener) {
		String error = LocalStore.insert(context, this);
		LocalStore.answer(listener, LocalStore.ERROR, error);
	}

	/** Writes the fields set on this object into the stored row objectId. */
	public void update(Context context, String objectId, UpdateListener listener) {
		String error = LocalStore.update(context, this, objectId);
		LocalStore.answer(listener, LocalStore.NOT_FOUND, error);
	}

	public void delete(Context context) {
		delete(context, null);
	}

	public void delete(Context context, DeleteListener listener) {
		String error = LocalStore.delete(context, this);
		LocalStore.answer(listener, LocalStore.NOT_FOUND, error);
	}
}
